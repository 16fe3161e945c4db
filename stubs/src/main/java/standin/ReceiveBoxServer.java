// Stand-in of the receiving machine (the box scanner that puts paper bills into boxes), on loopback: app token at
// /api/getAppToken.do, access token at /api/login.do (apptoken), and at any other path the boxes a bill was put
// in, asked for by "billid" (top level, or under "data") with a valid "access_token": {state, status,
// errorCode "0", data: [{billid, boxNo, type}]}. Tests put bills in with put(billid, boxNo) and point the
// receive_box_auth_url / receive_box_url settings at url().
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class ReceiveBoxServer extends LoopbackServer {
    private final Map<String, String> boxes = new ConcurrentHashMap<>();
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public void put(String billId, String boxNo) {
        boxes.put(billId, boxNo);
    }

    @Override
    protected Object answer(Request request) {
        JSONObject body = request.body.length == 0 ? new JSONObject() : request.json();
        switch (request.path) {
            case "/api/getAppToken.do":
                return issue(appTokens, "app_token");
            case "/api/login.do":
                return appTokens.contains(body.getString("apptoken")) ? issue(accessTokens, "access_token")
                        : new JSONObject().fluentPut("state", "error").fluentPut("message", "bad app token");
            default:
                if (!accessTokens.contains(body.getString("access_token"))) {
                    return new JSONObject().fluentPut("status", false).fluentPut("errorCode", "401");
                }
                JSONObject ask = body.getJSONObject("data") != null ? body.getJSONObject("data") : body;
                String billId = ask.getString("billid");
                JSONArray data = new JSONArray();
                if (boxes.containsKey(billId)) {
                    data.add(new JSONObject().fluentPut("billid", billId).fluentPut("boxNo", boxes.get(billId)).fluentPut("type", "1"));
                }
                return new JSONObject().fluentPut("state", "success").fluentPut("status", true).fluentPut("errorCode", "0")
                        .fluentPut("data", data);
        }
    }
}
