/*
 * Exchanges the app id and secret for an access token in two POST calls. The helper data parses
 * each answer and returns its data object only when state is "success". The app token from the
 * first answer is sent with the login call. A failure at either step is logged and gives null
 * instead of an exception.
 */
package kd.eafc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Access tokens of another instance of the host platform, got through its open API at the base
 * URL the caller reads from its settings: POST {baseUrl}/api/getAppToken.do with the app id and
 * secret gives an app token, then POST {baseUrl}/api/login.do with the user and that app token
 * gives the access token. Both answers carry state "success" and a data object.
 */
public class CQAuthUtil {

    private static final Log logger = LogFactory.getLog(CQAuthUtil.class);

    private static final String APP_TOKEN_URL = "/api/getAppToken.do";

    private static final String LOGIN_URL = "/api/login.do";

    private CQAuthUtil() {
    }

    /** The access token, or null when either call fails. */
    public static String getAccessToken(String tenantId, String accountId, String appId, String appSecret,
                                        String user, String userType, String baseUrl) {
        JSONObject appParams = new JSONObject();
        appParams.put("appId", appId);
        appParams.put("appSecret", appSecret);
        appParams.put("tenantid", tenantId);
        appParams.put("accountId", accountId);
        // Both requests send a JSON body encoded as UTF-8 through HttpClientUtil.doPost, and the
        // answer is read as text.
        JSONObject appData = data(HttpClientUtil.doPost(baseUrl + APP_TOKEN_URL, appParams.toJSONString(), "UTF-8"));
        // A missing or blank app token stops before the login call is made.
        if (appData == null || StringUtil.isBlank(appData.getString("app_token"))) {
            logger.error("getAppToken failed at " + baseUrl);
            return null;
        }
        JSONObject loginParams = new JSONObject();
        loginParams.put("user", user);
        loginParams.put("usertype", userType);
        loginParams.put("apptoken", appData.getString("app_token"));
        loginParams.put("tenantid", tenantId);
        loginParams.put("accountId", accountId);
        JSONObject loginData = data(HttpClientUtil.doPost(baseUrl + LOGIN_URL, loginParams.toJSONString(), "UTF-8"));
        if (loginData == null) {
            logger.error("login failed at " + baseUrl);
            return null;
        }
        // A login answer whose data has no access_token also yields null.
        return loginData.getString("access_token");
    }

    private static JSONObject data(String response) {
        if (StringUtil.isBlank(response)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(response);
            // A state other than "success", or a missing data object, gives null just as a parse
            // failure does.
            return json != null && "success".equals(json.getString("state")) ? json.getJSONObject("data") : null;
        } catch (RuntimeException e) {
            // The whole answer text is written to the log together with the exception.
            logger.error("bad auth answer: " + response, e);
            return null;
        }
    }
}
