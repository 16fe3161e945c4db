// Stand-in of another tenant's platform whose file server the module downloads from (outside server), on
// loopback: an app signs in at /api/getAppToken.do and a user logs in at /api/login.do (the platform's token
// calls), then GET /attachment/download.do?path=...&access_token=... gives the bytes of a file it holds. Tests
// point the eafc_im_fs (type "3") entry's erpurl at url().
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

public final class TenantFileServer extends LoopbackServer {
    private final String appId;
    private final String appSecret;
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /** path -> content */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public TenantFileServer(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    protected Object answer(Request r) {
        switch (r.path) {
            case "/api/getAppToken.do": {
                JSONObject body = r.json();
                if (!appId.equals(body.getString("appId")) || !appSecret.equals(body.getString("appSecret"))) {
                    return new JSONObject().fluentPut("state", "error");
                }
                return issue(appTokens, "app_token");
            }
            case "/api/login.do": {
                if (!appTokens.contains(r.json().getString("apptoken"))) {
                    return new JSONObject().fluentPut("state", "error");
                }
                return issue(accessTokens, "access_token");
            }
            case "/attachment/download.do": {
                // the path a file URL of that platform names, without the query marking its tenant and account
                String path = String.valueOf(r.query.get("path")).split("\\?")[0];
                return accessTokens.contains(r.query.get("access_token")) ? files.get(path) : null;
            }
            default:
                return null;
        }
    }
}
