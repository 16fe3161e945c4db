/*
 * Wraps the EAS open API. getEasData reads every eas_ setting and gets a login token from
 * getToken. It then posts the request to the invoke endpoint and parses the reply. getToken looks
 * in the shared EAFC cache first and logs in only when no token is cached, storing a new one for
 * TOKEN_TIMEOUT seconds, so calls within that time reuse it. Missing settings, failed logins and
 * unparseable replies are logged and come back as null, not as exceptions.
 */
package kd.eafc.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;

/**
 * Calls to the EAS ERP's open API. The address and login come from the settings with prefix
 * "eas_": eas_url (base address), eas_user, eas_password, eas_isEncodePwd, eas_dcName,
 * eas_language, eas_authPattern and eas_appid.
 * <p>
 * POST {eas_url}/login with those values answers {"errCode":0,"data":{"token":...}}; the token
 * is kept for ten minutes. POST {eas_url}/invoke?token=... with {"api":..., "data":...} answers
 * the API's reply as it is (errCode and data).
 */
public class EasApiUtil {

    private static final Log logger = LogFactory.getLog(EasApiUtil.class);

    /**
     * One fixed key, so every call through this class shares the same cached token.
     */
    private static final String TOKEN_CACHE_KEY = "eas_api_token";

    /**
     * Seconds the token stays cached: ten minutes.
     */
    private static final int TOKEN_TIMEOUT = 600;

    private EasApiUtil() {
    }

    /** The reply to the request {api, data}, or null when the settings are missing or the call fails. */
    public static JSONObject getEasData(JSONObject request) {
        // Settings are read on every call, so changed values apply at once, but a token already
        // cached is still used until it expires.
        Map<String, String> settings = ConfigHelper.getValueMap("eas_");
        String baseUrl = settings.get("eas_url");
        if (StringUtil.isBlank(baseUrl)) {
            logger.error("EAS address eas_url is not set");
            return null;
        }
        String token = getToken(baseUrl, settings);
        if (token == null) {
            return null;
        }
        // request must not be null; the reply is returned without looking at its errCode, so
        // callers have to check errCode themselves.
        String result = HttpClientUtil.doPost(baseUrl + "/invoke?token=" + token, request.toJSONString(), "UTF-8");
        if (StringUtil.isBlank(result)) {
            return null;
        }
        try {
            return JSON.parseObject(result);
        } catch (RuntimeException e) {
            logger.error("bad EAS answer: " + result, e);
            return null;
        }
    }

    private static String getToken(String baseUrl, Map<String, String> settings) {
        String token = CacheHelper.get(CacheDbEnum.EAFC, TOKEN_CACHE_KEY);
        if (StringUtil.isNotBlank(token)) {
            return token;
        }
        String password = settings.get("eas_password");
        JSONObject login = new JSONObject();
        login.put("user", settings.get("eas_user"));
        // With eas_isEncodePwd set to "1" the password goes through MD5.md5crypt; any other value
        // sends it as stored, and the flag itself is sent as well.
        login.put("password", "1".equals(settings.get("eas_isEncodePwd")) ? MD5.md5crypt(password) : password);
        login.put("isEncodePwd", settings.get("eas_isEncodePwd"));
        login.put("dcName", settings.get("eas_dcName"));
        login.put("language", settings.get("eas_language"));
        login.put("authPattern", settings.get("eas_authPattern"));
        login.put("appId", settings.get("eas_appid"));
        String result = HttpClientUtil.doPost(baseUrl + "/login", login.toJSONString(), "UTF-8");
        try {
            JSONObject json = StringUtil.isBlank(result) ? null : JSON.parseObject(result);
            // A login succeeds only with errCode 0 and a data object holding a token; getIntValue
            // reads a missing errCode as 0 too.
            JSONObject data = json == null || json.getIntValue("errCode") != 0 ? null : json.getJSONObject("data");
            token = data == null ? null : data.getString("token");
        } catch (RuntimeException e) {
            // An unparseable login reply is treated like a refused login.
            token = null;
        }
        if (StringUtil.isBlank(token)) {
            logger.error("EAS login failed: " + result);
            return null;
        }
        // Only a non-blank token reaches the cache, so a failed login is retried on the next call.
        CacheHelper.put(CacheDbEnum.EAFC, TOKEN_CACHE_KEY, token, TOKEN_TIMEOUT);
        return token;
    }
}
