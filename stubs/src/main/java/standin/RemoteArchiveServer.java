// Stand-in of the remote archive system (outside server), on loopback: an app signs in at
// /api/getAppToken.do with its appId, appSecret, tenantid and accountId and gets an app token; a user of the
// app logs in at /api/login.do with that app token and gets an access token. Apps and users are the ones a
// test registers. Tests point fpy_eafc_collect_app.fpy_baseurl at url().
package standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

public final class RemoteArchiveServer extends LoopbackServer {
    /** appId -> {appSecret, tenantid, accountId} */
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    /** app token -> appId */
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    /** appId -> users */
    private final Map<String, Set<String>> users = new ConcurrentHashMap<>();
    /** access token -> user */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public void addApp(String appId, String appSecret, String tenantId, String accountId, String... appUsers) {
        apps.put(appId, new JSONObject().fluentPut("appSecret", appSecret).fluentPut("tenantid", tenantId)
                .fluentPut("accountId", accountId));
        users.computeIfAbsent(appId, k -> ConcurrentHashMap.newKeySet()).addAll(java.util.Arrays.asList(appUsers));
    }

    @Override
    protected Object answer(Request request) {
        JSONObject body = request.body.length == 0 ? new JSONObject() : request.json();
        switch (request.path) {
            case "/api/getAppToken.do": {
                JSONObject app = apps.get(body.getString("appId"));
                if (app == null || !app.getString("appSecret").equals(body.getString("appSecret"))
                        || !app.getString("tenantid").equals(body.getString("tenantid"))
                        || !app.getString("accountId").equals(body.getString("accountId"))) {
                    return failure("bad app");
                }
                String token = UUID.randomUUID().toString();
                appTokens.put(token, body.getString("appId"));
                return success("app_token", token);
            }
            case "/api/login.do": {
                String appId = appTokens.get(body.getString("apptoken") == null ? "" : body.getString("apptoken"));
                if (appId == null || !users.getOrDefault(appId, Set.of()).contains(body.getString("user"))) {
                    return failure("bad app token or user");
                }
                String token = UUID.randomUUID().toString();
                accessTokens.put(token, body.getString("user"));
                return success("access_token", token);
            }
            default:
                return null;
        }
    }

    private static JSONObject success(String name, String token) {
        return new JSONObject().fluentPut("state", "success").fluentPut("data", new JSONObject().fluentPut(name, token));
    }

    private static JSONObject failure(String message) {
        return new JSONObject().fluentPut("state", "error").fluentPut("message", message);
    }
}
