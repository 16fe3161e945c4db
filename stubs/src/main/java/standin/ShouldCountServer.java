// Stand-in of the two systems that tell which vouchers are due for archiving (the "should" count), on loopback:
// the source accounting system's open API (app token, login, then the paged voucher total at
// /kapi/v2/aef/totalCount/docType/voucher with the "access_token" header) and the EAS open API (/login, then
// /invoke?token= with api "ElrecOpenAPIFacade-getVoucherByOrgAndPorid", and "ElrecOpenAPIFacade-getArchiveCompleteStatue"
// from the open periods a test puts in). Both answer from the vouchers a test
// puts in, each {id, fileSign, fileCode, orgNumber, bookNo, period ("yyyy-MM")}; the accounting system lists the
// vouchers of the book asked for, EAS those of the org and period. Tests point the should_api_* and eas_*
// settings at url().
package standin;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class ShouldCountServer extends LoopbackServer {
    public final List<JSONObject> vouchers = new CopyOnWriteArrayList<>();
    /** Each request received: "path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    public void addVoucher(String id, String orgNumber, String bookNo, String period) {
        vouchers.add(new JSONObject().fluentPut("id", id).fluentPut("fileSign", "voucher " + id)
                .fluentPut("fileCode", "PZ-" + id).fluentPut("orgNumber", orgNumber).fluentPut("bookNo", bookNo)
                .fluentPut("period", period));
    }

    @Override
    protected Object answer(Request request) {
        JSONObject body = request.body.length == 0 ? new JSONObject() : request.json();
        requests.add(request.path + " " + body);
        switch (request.path) {
            case "/api/getAppToken.do":
                return issue(appTokens, "app_token");
            case "/api/login.do":
                return appTokens.contains(body.getString("apptoken")) ? issue(accessTokens, "access_token")
                        : new JSONObject().fluentPut("state", "error").fluentPut("message", "bad app token");
            case "/kapi/v2/aef/totalCount/docType/voucher":
                return voucherTotal(request.header("access_token"), body);
            case "/login":
                String token = UUID.randomUUID().toString();
                accessTokens.add(token);
                return new JSONObject().fluentPut("errCode", 0).fluentPut("data", new JSONObject().fluentPut("token", token));
            case "/invoke":
                return invoke(request.query.get("token"), body);
            default:
                return null;
        }
    }

    private JSONObject voucherTotal(String accessToken, JSONObject body) {
        if (!accessTokens.contains(accessToken)) {
            return new JSONObject().fluentPut("status", "false").fluentPut("message", "invalid access token");
        }
        List<JSONObject> due = vouchers.stream()
                .filter(v -> v.getString("orgNumber").equals(body.getString("orgNumber"))
                        && v.getString("bookNo").equals(body.getString("bookNo"))
                        && v.getString("period").equals(body.getString("period")))
                .collect(Collectors.toList());
        int size = body.getIntValue("pageSize");
        int from = Math.min(due.size(), (body.getIntValue("pageNum") - 1) * size);
        JSONArray page = new JSONArray();
        page.addAll(due.subList(from, Math.min(due.size(), from + size)));
        return new JSONObject().fluentPut("status", "true").fluentPut("data", new JSONObject().fluentPut("item", page));
    }

    /** EAS: "orgNo-period" (period "yyyyMM") of the periods whose archiving is not complete in EAS. */
    public final Set<String> openPeriods = ConcurrentHashMap.newKeySet();

    /**
     * EAS api "ElrecOpenAPIFacade-getArchiveCompleteStatue": each item asked ({seq, orgNo, period}) is complete
     * (status "0") unless its org and period are open (then status "1" with the reason in "errorMsg", which the
     * volume list shows); the result status is "0" when all are complete, else "2".
     */
    private JSONObject archiveCompleteStatus(JSONObject body) {
        JSONArray items = new JSONArray();
        for (Object asked : body.getJSONArray("data").getJSONArray(0)) {
            JSONObject item = (JSONObject) asked;
            boolean open = openPeriods.contains(item.getString("orgNo") + "-" + item.getString("period"));
            items.add(new JSONObject().fluentPut("seq", item.getString("seq")).fluentPut("orgNo", item.getString("orgNo"))
                    .fluentPut("period", item.getString("period")).fluentPut("status", open ? "1" : "0")
                    .fluentPut("errorMsg", open ? "not archived in EAS" : ""));
        }
        boolean complete = items.stream().allMatch(i -> "0".equals(((JSONObject) i).getString("status")));
        String result = new JSONObject().fluentPut("status", complete ? "0" : "2").fluentPut("data", items.toJSONString()).toJSONString();
        return new JSONObject().fluentPut("errCode", 0).fluentPut("data", new JSONObject().fluentPut("result", result).toJSONString());
    }

    private JSONObject invoke(String token, JSONObject body) {
        if (accessTokens.contains(token) && "ElrecOpenAPIFacade-getArchiveCompleteStatue".equals(body.getString("api"))) {
            return archiveCompleteStatus(body);
        }
        if (!accessTokens.contains(token) || !"ElrecOpenAPIFacade-getVoucherByOrgAndPorid".equals(body.getString("api"))) {
            return new JSONObject().fluentPut("errCode", 1).fluentPut("message", "bad token or api");
        }
        JSONObject ask = body.getJSONArray("data").getJSONObject(0);
        JSONArray items = new JSONArray();
        vouchers.stream().filter(v -> v.getString("orgNumber").equals(ask.getString("orgNo"))
                && v.getString("period").replace("-", "").equals(ask.getString("period"))).forEach(items::add);
        String result = new JSONObject().fluentPut("data", items).toJSONString();
        return new JSONObject().fluentPut("errCode", 0)
                .fluentPut("data", new JSONObject().fluentPut("result", result).toJSONString());
    }
}
