// Stand-in of the XingHan invoice cloud (outside server), on loopback: app token and login, the receiving
// side (invoices of a bill through queryCover, invoice query messages by serial numbers or by code and
// number) and the issuing side (open API INVOICE.QUERY / BILL.INVOICE.QUERY with Base64 JSON data). It
// answers from its own records.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class XingHanCloudServer extends LoopbackServer {
    private static XingHanCloudServer instance;

    /** appId -> appSecret. */
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Receiving side: the invoices of a bill, key billType + "_" + billId, value the data of queryCover. */
    public final Map<String, JSONObject> bills = new ConcurrentHashMap<>();
    /** Receiving side: invoices (serialNo, invoiceCode, invoiceNo, invoiceType, ...). */
    public final List<JSONObject> invoices = new CopyOnWriteArrayList<>();
    /** Issuing side: issued invoices (serialNo of the bill, sellerTaxpayerId, invoiceCode, invoiceNumber, goods, ...). */
    public final List<JSONObject> issued = new CopyOnWriteArrayList<>();
    /** Paths of the requests served (for tests that check what was asked). */
    public final List<String> served = new CopyOnWriteArrayList<>();

    private XingHanCloudServer() {
    }

    public static synchronized XingHanCloudServer get() {
        if (instance == null) {
            instance = new XingHanCloudServer();
        }
        return instance;
    }

    public void clear() {
        bills.clear();
        invoices.clear();
        issued.clear();
        served.clear();
    }

    public void app(String appId, String appSecret) {
        apps.put(appId, appSecret);
    }

    @Override
    protected Object answer(Request r) {
        served.add(r.path);
        switch (r.path) {
            case "/api/getAppToken.do": {
                JSONObject body = r.json();
                String secret = apps.get(String.valueOf(body.get("appId")));
                if (secret == null || !secret.equals(body.getString("appSecret")) || body.getString("accountId") == null) {
                    return new JSONObject().fluentPut("state", "error").fluentPut("errorCode", "401");
                }
                String token = UUID.randomUUID().toString();
                appTokens.put(token, body.getString("appId"));
                return success(new JSONObject().fluentPut("app_token", token));
            }
            case "/api/login.do": {
                JSONObject body = r.json();
                if (!appTokens.containsKey(String.valueOf(body.get("apptoken"))) || body.getString("user") == null) {
                    return new JSONObject().fluentPut("state", "error").fluentPut("errorCode", "401");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                accessTokens.put(token, body.getString("user"));
                return success(new JSONObject().fluentPut("access_token", token));
            }
            default:
                break;
        }
        if (!accessTokens.containsKey(String.valueOf(r.query.get("access_token")))) {
            return new JSONObject().fluentPut("errcode", "1003").fluentPut("errorCode", "1003").fluentPut("description", "invalid access token");
        }
        JSONObject body = r.json();
        switch (r.path) {
            case "/kapi/app/rim/queryCover": {
                JSONObject data = bills.get(body.getString("billType") + "_" + body.getString("billId"));
                return data == null ? rim("1004", null) : rim("0000", data);
            }
            case "/kapi/app/rim/message": {
                JSONObject ask = body.getJSONObject("data");
                JSONArray serialNos = ask.getJSONArray("serialNos");
                JSONArray found = new JSONArray();
                for (JSONObject invoice : invoices) {
                    if (serialNos != null ? serialNos.contains(invoice.getString("serialNo"))
                            : ask.getString("invoiceNo") != null && ask.getString("invoiceNo").equals(invoice.getString("invoiceNo"))
                            && String.valueOf(ask.get("invoiceCode")).equals(String.valueOf(invoice.get("invoiceCode")))) {
                        found.add(invoice.clone());
                    }
                }
                return rim("0000", found);
            }
            case "/kapi/app/sim/openApi":
                return openApi(body);
            default:
                return null;
        }
    }

    private Object openApi(JSONObject body) {
        JSONObject ask = JSON.parseObject(new String(Base64.getDecoder().decode(body.getString("data")), StandardCharsets.UTF_8));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject invoice : issued) {
            boolean match = String.valueOf(ask.get("sellerTaxpayerId")).equals(invoice.getString("sellerTaxpayerId"))
                    && (ask.get("serialNo") == null || ask.get("serialNo").equals(invoice.get("serialNo")))
                    && (ask.get("invoiceCode") == null || ask.get("invoiceCode").equals(invoice.get("invoiceCode")))
                    && (ask.get("invoiceNumberS") == null || invoice.getString("invoiceNumber").compareTo(ask.getString("invoiceNumberS")) >= 0
                    && invoice.getString("invoiceNumber").compareTo(ask.getString("invoiceNumberE")) <= 0);
            if (match) {
                found.add(invoice.clone());
            }
        }
        JSONArray data = new JSONArray();
        if ("BILL.INVOICE.QUERY".equals(body.getString("interfaceCode"))) {
            if (!found.isEmpty()) {
                data.add(new JSONObject().fluentPut("serialNo", ask.get("serialNo")).fluentPut("invoiceList", new JSONArray(new ArrayList<>(found))));
            }
        } else {
            // the single-invoice query names the number invoiceNum and the lines invoiceDetail
            for (JSONObject invoice : found) {
                invoice.put("invoiceNum", invoice.remove("invoiceNumber"));
                invoice.put("invoiceDetail", invoice.remove("goods"));
                data.add(invoice);
            }
        }
        if (data.isEmpty()) {
            return new JSONObject().fluentPut("errorCode", "1004").fluentPut("message", "no invoice");
        }
        return new JSONObject().fluentPut("errorCode", "0")
                .fluentPut("data", Base64.getEncoder().encodeToString(data.toJSONString().getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject success(JSONObject data) {
        return new JSONObject().fluentPut("state", "success").fluentPut("errorCode", "0").fluentPut("data", data);
    }

    private static JSONObject rim(String code, Object data) {
        return new JSONObject(true).fluentPut("errcode", code).fluentPut("description", "0000".equals(code) ? "success" : "not found")
                .fluentPut("data", data);
    }
}
