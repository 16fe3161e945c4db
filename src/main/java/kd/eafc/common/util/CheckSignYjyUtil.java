/*
 * Builds the authentication values that a caller sends to the receipt OCR gateway. getSign draws a
 * fresh timestamp and nonce and passes them, with the request URL, to stringToSign. sign then
 * signs that text. The same timestamp and nonce go into the returned object, so the receiver can
 * rebuild the identical text and compare signatures. Each call yields a new nonce and timestamp,
 * so one result belongs to one request.
 */
package kd.eafc.common.util;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

/**
 * Signature headers for the bank-receipt OCR gateway. The request carries the client id, a
 * timestamp (ms), a nonce and a signature over the signed headers X-Api-TimeStamp and X-Api-Nonce:
 * <pre>
 *   POST\n{path}\nx-api-nonce:{nonce}\nx-api-timestamp:{timestamp}\n
 * </pre>
 * signed with HMAC-SHA256 under the shared key and written as Base64.
 */
public class CheckSignYjyUtil {

    private CheckSignYjyUtil() {
    }

    /** Keys: checkClientId, xApiTimeStamp, xApiNonce, signature. */
    public static JSONObject getSign(String key, String url, String clientId) {
        // Milliseconds since the epoch as decimal text; this exact string is both signed and sent,
        // so it must not be reformatted between the two uses.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUuid();
        JSONObject sign = new JSONObject();
        sign.put("checkClientId", clientId);
        sign.put("xApiTimeStamp", timestamp);
        sign.put("xApiNonce", nonce);
        sign.put("signature", sign(key, stringToSign(url, timestamp, nonce)));
        return sign;
    }

    /**
     * Only the path of the URL is signed: for a full URL with a query, the scheme, host and query
     * are dropped, and the raw path keeps any percent-encoding. Text that URI cannot parse, or
     * that has an empty path, is signed as given.
     */
    static String stringToSign(String url, String timestamp, String nonce) {
        String path = url;
        try {
            String p = URI.create(url).getRawPath();
            if (p != null && !p.isEmpty()) {
                path = p;
            }
        } catch (IllegalArgumentException e) {
            // not a full URL: the text itself is the path
        }
        return "POST\n" + path + "\nx-api-nonce:" + nonce + "\nx-api-timestamp:" + timestamp + "\n";
    }

    static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Key and text are both taken as UTF-8 bytes; the 32-byte MAC becomes 44 Base64
            // characters with padding.
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Reached only when the MAC cannot be created or initialised; callers see an unchecked
            // exception instead of a checked one.
            throw new IllegalStateException("HmacSHA256 failed", e);
        }
    }
}
