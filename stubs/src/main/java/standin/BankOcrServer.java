// Stand-in of the bank-receipt OCR gateway (outside server), on loopback: takes one page as the multipart
// part "requestFile", checks the signed headers (HMAC-SHA256 under the client's key over
// "POST\n{path}\nx-api-nonce:{nonce}\nx-api-timestamp:{timestamp}\n", Base64) and answers the receipts it
// reads on the page, each as {"recongnizeDetail": {...}}.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class BankOcrServer extends LoopbackServer {
    private static BankOcrServer instance;

    /** clientId -> signing key. */
    private final Map<String, String> clients = new ConcurrentHashMap<>();

    private BankOcrServer() {
    }

    public static synchronized BankOcrServer get() {
        if (instance == null) {
            instance = new BankOcrServer();
        }
        return instance;
    }

    public void client(String clientId, String key) {
        clients.put(clientId, key);
    }

    @Override
    protected Object answer(Request r) throws Exception {
        String key = clients.get(String.valueOf(r.header("X-Api-ClientID")));
        String text = "POST\n" + r.path + "\nx-api-nonce:" + r.header("X-Api-Nonce") + "\nx-api-timestamp:" + r.header("X-Api-TimeStamp") + "\n";
        if (key == null || !sign(key, text).equals(r.header("X-Api-Signature"))) {
            return new JSONObject().fluentPut("errcode", 401).fluentPut("message", "signature check failed");
        }
        Part page = r.parts().get("requestFile");
        if (page == null) {
            return new JSONObject().fluentPut("errorCode", 400).fluentPut("message", "no file");
        }
        JSONArray data = new JSONArray();
        for (JSONObject receipt : Ocr.items(page.content)) {
            data.add(new JSONObject().fluentPut("recongnizeDetail", receipt));
        }
        return new JSONObject().fluentPut("errorCode", 0).fluentPut("data", data);
    }

    private static String sign(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
