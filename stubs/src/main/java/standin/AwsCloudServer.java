// Stand-in of the AWS cloud the module talks to (outside servers), on loopback: the invoice cloud of the
// buyer side (invoices by serial numbers, expense messages) and of the seller side (invoice groups), the
// image system (scan bills and their files) and the document analyzer (bank receipts). Clients sign their
// token requests with MD5(clientId + secret + timestamp); bodies sent with header encType 2 are AES-128
// (ECB, PKCS5, the client's key cut or zero-padded to 16 bytes) in Base64. It answers from its own records.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

public final class AwsCloudServer extends LoopbackServer {
    private static AwsCloudServer instance;

    /** clientId -> {secret, encryptKey}. */
    private final Map<String, String[]> clients = new ConcurrentHashMap<>();
    /** Issued access token -> clientId. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Invoices of the buyer side (serialNo, invoiceCode, invoiceNo, ...). */
    public final List<JSONObject> buyerInvoices = new CopyOnWriteArrayList<>();
    /** Invoices of the seller side. */
    public final List<JSONObject> sellerInvoices = new CopyOnWriteArrayList<>();
    /** Expense messages by expense (bill) id. */
    public final Map<String, JSONObject> expenses = new ConcurrentHashMap<>();
    /** Scan bills of the image system: bill number -> file entries (fileId, fileName, ffileType, ...). */
    public final Map<String, List<JSONObject>> scanBills = new ConcurrentHashMap<>();
    /** File contents of the image system by fileId. */
    public final Map<String, byte[]> scanFiles = new ConcurrentHashMap<>();
    /** Requests served, as "path" (for tests that check what was asked). */
    public final List<String> served = new CopyOnWriteArrayList<>();

    private AwsCloudServer() {
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized AwsCloudServer get() {
        if (instance == null) {
            instance = new AwsCloudServer();
        }
        return instance;
    }

    /** Forgets the records (clients and tokens stay, as tokens cached by callers stay valid). */
    public void clear() {
        buyerInvoices.clear();
        sellerInvoices.clear();
        expenses.clear();
        scanBills.clear();
        scanFiles.clear();
        served.clear();
    }

    public void client(String clientId, String secret, String encryptKey) {
        clients.put(clientId, new String[] {secret, encryptKey});
    }

    @Override
    protected Object answer(Request r) throws Exception {
        served.add(r.path);
        switch (r.path) {
            case "/base/oauth/token": {
                JSONObject body = r.json();
                String token = issue(body.getString("client_id"), body.getString("sign"), body.getString("timestamp"));
                return token == null ? error("1001", "invalid client or sign") : new JSONObject().fluentPut("access_token", token);
            }
            case "/archivebase/scan/login/token": {
                JSONObject body = r.json();
                String token = issue(body.getString("clientId"), body.getString("sign"), body.getString("timestamp"));
                return token == null ? error("1001", "invalid client or sign")
                        : ok(new JSONObject().fluentPut("accessToken", token));
            }
            default:
                break;
        }
        String clientId = tokens.get(String.valueOf(r.query.get("access_token")));
        if (clientId == null) {
            return error("1003", "invalid access token");
        }
        switch (r.path) {
            case "/m6/bill/invoice/serialnos/query":
                return ok(find(buyerInvoices, body(r, clientId)));
            case "/m7/bill/invoice/group/query": {
                JSONArray found = find(sellerInvoices, body(r, clientId));
                return found.isEmpty() ? error("1004", "invoice not found") : ok(found.getJSONObject(0));
            }
            case "/m6/bill/expense/message/query/expenseId/thirdparty": {
                JSONObject expense = expenses.get(String.valueOf(body(r, clientId).get("expenseId")));
                return expense == null ? error("1004", "expense not found") : ok(expense);
            }
            case "/imgsys/bill/outside/scanbill/getInfo": {
                List<JSONObject> files = scanBills.get(String.valueOf(r.json().get("fscanBillNo")));
                return files == null ? error("1004", "scan bill not found")
                        : ok(new JSONObject().fluentPut("scanOutsideFileVoList", new JSONArray(new ArrayList<>(files))));
            }
            case "/imgsys/bill/outside/scanbill/getFile":
                return scanFiles.get(r.query.get("fileId"));
            case "/ai/knowledge/nlpService/document/analyze": {
                Part file = r.parts().get("file");
                return file == null ? error("1002", "no file") : ok(new JSONArray(new ArrayList<>(Ocr.items(file.content))));
            }
            default:
                return null;
        }
    }

    private String issue(String clientId, String sign, String timestamp) {
        String[] client = clientId == null ? null : clients.get(clientId);
        if (client == null || sign == null || !sign.equals(DigestUtils.md5Hex(clientId + client[0] + timestamp))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, clientId);
        return token;
    }

    /** The request body, decrypted with the client's key when sent with encType 2. */
    private JSONObject body(Request r, String clientId) throws Exception {
        String text = r.text();
        if ("2".equals(r.header("encType"))) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key = Arrays.copyOf(String.valueOf(clients.get(clientId)[1]).getBytes(StandardCharsets.UTF_8), 16);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            text = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        }
        return JSONObject.parseObject(text);
    }

    /** Invoices whose serialNo is among the asked ones, or whose code and number are the asked ones. */
    private static JSONArray find(List<JSONObject> invoices, JSONObject ask) {
        List<String> serialNos = ask.getString("serialNos") == null ? List.of()
                : Arrays.asList(ask.getString("serialNos").split(","));
        JSONArray found = new JSONArray();
        for (JSONObject invoice : invoices) {
            boolean bySerial = serialNos.contains(invoice.getString("serialNo"));
            boolean byNumber = ask.getString("invoiceNo") != null && ask.getString("invoiceNo").equals(invoice.getString("invoiceNo"))
                    && String.valueOf(ask.getString("invoiceCode")).equals(String.valueOf(invoice.getString("invoiceCode")));
            if (bySerial || byNumber) {
                found.add(invoice.clone());
            }
        }
        return found;
    }

    private static JSONObject ok(Object data) {
        return new JSONObject(true).fluentPut("errcode", "0000").fluentPut("description", "success").fluentPut("data", data);
    }

    private static JSONObject error(String code, String description) {
        return new JSONObject(true).fluentPut("errcode", code).fluentPut("description", description);
    }
}
