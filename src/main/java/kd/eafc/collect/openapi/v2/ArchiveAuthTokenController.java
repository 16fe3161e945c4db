/*
 * Exchanges a signed request for a bearer access token from a remote archive service. doAction
 * parses the POST body as JSON, passes it to doBusiness and writes the returned JSON back.
 * doBusiness checks the three inputs and loads the active app record matching archivesCode. It
 * then verifies an MD5 sign and a five-minute timestamp window, and calls getToken, which chains
 * getAppToken and login as two POSTs against the record's base URL. Each outcome is a JSON object
 * whose errcode names the step that stopped the request, with "0000" only on success.
 */
package kd.eafc.collect.openapi.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.eafc.common.util.HttpClientUtil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 功能：通过传入archivesCode、时间戳和签名，返回token
 */
public class ArchiveAuthTokenController extends ArchiveServlet implements ICustomApiServlet {
    private static final Log log = LogFactory.getLog(ArchiveAuthTokenController.class);
    private String inputPara;
    private String outputPara;
    /**
     * Both paths are appended to the record's fpy_baseurl; getAppTokenUrl is called first, and the
     * app token it returns feeds the loginUrl call.
     */
    public static final String getAppTokenUrl = "/api/getAppToken.do";
    public static final String loginUrl = "/api/login.do";
    /** 时间戳有效期(毫秒)：与当前时间相差更久的请求不再受理，旧请求重放无法换取token */
    private static final long timestampValidMillis = 5 * 60 * 1000L;

    private void setInputPara(String inputPara) {this.inputPara = inputPara;}

    private void setOutputPara(String outputPara) {this.outputPara = outputPara;}

    public String getInputParameter() {return this.inputPara;}

    @Override
    public String getOutputParameter() {
        return this.outputPara;
    }

    @Override
    public void doAction(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // getPostData and writeData come from ArchiveServlet; error results from doBusiness are
        // written back the same way as successful ones.
        JSONObject requestJson = JSONObject.parseObject(getPostData(httpServletRequest));
        JSONObject result = doBusiness(requestJson);
        writeData(result.toJSONString(), httpServletResponse);
    }

    @Override
    public JSONObject doBusiness(JSONObject paramsJson) {
        JSONObject result = new JSONObject();
        String archivesCode = paramsJson.getString("archivesCode");
        // getLong gives null when the field is absent, and the check below turns that into errcode
        // 1000.
        Long timestamp = paramsJson.getLong("timestamp");
        String sign = paramsJson.getString("sign");
        log.info("aws入参：{}", archivesCode + "&" + timestamp + "&" + sign);
        // 校验入参
        if (StringUtils.isEmpty(archivesCode) || Objects.equals(timestamp, null) || StringUtils.isEmpty(sign)) {
            // A missing or empty input ends the request here, before any database lookup.
            result.put("errcode", "1000");
            result.put("description", ResManager.loadKDString("参数错误", "ArchiveAuthTokenController_0", "eafc-collect"));
            return result;
        }
        // 根据archivesCode查询基础资料
        QFilter qFilter1 = new QFilter("fpy_appid", "=", archivesCode);
        // Only records with fpy_status "1" match, so a disabled app gets the same 1001 answer as
        // an unknown archivesCode.
        QFilter qFilter2 = new QFilter("fpy_status", "=", "1");
        DynamicObject config = QueryServiceHelper.queryOne("fpy_eafc_collect_app", "fpy_appid, fpy_app_secret, fpy_accountid, fpy_tenantid, fpy_user, fpy_usertype, fpy_status, fpy_baseurl", new QFilter[]{qFilter1, qFilter2});
        if (config == null) {
            result.put("errcode", "1001");
            result.put("description", ResManager.loadKDString("archivesCode参数不合法", "ArchiveAuthTokenController_1", "eafc-collect"));
            return result;
        }
        // getDataFromDb builds a new map, so masking appSecret hides it from the log without
        // touching config, whose real secret is still used for the sign check.
        Map<String, String> dbData = getDataFromDb(config);
        dbData.put("appSecret", "******");
        log.info("数据库返回数据：{}", dbData);
        // 校验sign
        String signStr = DigestUtils.md5Hex(archivesCode + config.getString("fpy_app_secret") + timestamp);
        // The expected sign is the lowercase MD5 hex of archivesCode, stored secret and decimal
        // timestamp joined together; e.g. code A1, secret s and timestamp 1234 hash the string
        // "A1s1234". MessageDigest.isEqual compares the bytes in time that does not depend on
        // where they differ, and an uppercase hex sign does not match.
        if (!MessageDigest.isEqual(signStr.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8))) {
            result.put("errcode", "1002");
            result.put("description", ResManager.loadKDString("sign参数错误", "ArchiveAuthTokenController_2", "eafc-collect"));
            return result;
        }
        // 校验时间戳
        if (Math.abs(System.currentTimeMillis() - timestamp) > timestampValidMillis) {
            // The sign is checked first, so a stale request with a wrong sign reports 1002. The
            // window is 300000 ms on either side of server time: with now at 1000000, a timestamp
            // of 650000 differs by 350000 and is refused, as is one 350000 ahead.
            result.put("errcode", "1003");
            result.put("description", ResManager.loadKDString("timestamp参数已过期", "ArchiveAuthTokenController_8", "eafc-collect"));
            return result;
        }
        // 获取token
        try{
            // Both remote calls raise KDBizException on failure; it is caught below so the caller
            // still gets a JSON answer.
            String token = getToken(config);
            result.put("accessToken", token);
            result.put("tokenType", "bearer");
            // expiresTime is a fixed value set here, not read from the login response.
            result.put("expiresTime", 43200);
            result.put("errcode", "0000");
            return result;
        }catch (Exception e){
            // The exception message is appended to the localized text, so the caller sees whether
            // the app token step or the access token step failed.
            result.put("errcode", "1009");
            result.put("description", ResManager.loadKDString("获取token失败", "ArchiveAuthTokenController_3", "eafc-collect") + e.getMessage());
            return result;
        }
    }

    /**
     * 获取token
     */
    private String getToken(DynamicObject config) {
        // login needs the app token from the first call, and an exception in getAppToken stops the
        // chain before login is attempted.
        String apptoken = getAppToken(config);
        return login(config, apptoken);
    }

    /**
     * 获取appToken
     */
    public String getAppToken(DynamicObject config) {

        // The stored secret is sent as is, not hashed, together with the tenant and account ids.
        JSONObject map = new JSONObject();
        map.put("appId", config.getString("fpy_appid"));
        map.put("appSecret", config.getString("fpy_app_secret"));
        map.put("tenantid", config.getString("fpy_tenantid"));
        map.put("accountId", config.getString("fpy_accountid"));

        String url = config.getString("fpy_baseurl") + getAppTokenUrl;

        try {
            String data = HttpClientUtil.doPost(url, map.toJSONString(), "UTF-8");
            if (StringUtils.isBlank(data)) {
                throw new KDBizException(ResManager.loadKDString("获取AppToken失败：返回结果为空", "ArchiveAuthTokenController_4", "eafc-collect"));
            }
            JSONObject json = JSON.parseObject(data);
            // Success is signalled only by state equal to "success"; any other value, or a missing
            // state, counts as failure.
            if (!"success".equals(json.getString("state"))) {
                throw new KDBizException(ResManager.loadKDString("获取AppToken失败", "ArchiveAuthTokenController_5", "eafc-collect"));
            }
            JSONObject respData = json.getJSONObject("data");
            // Only whether an app token came back is logged, never its value.
            log.info("获取的apptoken:{}", respData.getString("app_token") != null ? "******" : null);
            return respData.getString("app_token");
        } catch (Exception e) {
            // Every exception in the try, including the blank-response one thrown above and a
            // missing data object, is replaced here by one exception carrying this generic
            // message.
            throw new KDBizException(ResManager.loadKDString("获取AppToken失败", "ArchiveAuthTokenController_5", "eafc-collect"));
        }
    }

    /**
     * 获取AccessToken
     *
     * @param apptoken apptoken
     */
    public String login(DynamicObject config, String apptoken) {

        // The user is named by fpy_user and fpy_usertype, and the app is proved by the app token
        // from getAppToken.
        JSONObject params = new JSONObject();
        params.put("user", config.getString("fpy_user"));
        params.put("usertype", config.getString("fpy_usertype"));
        params.put("apptoken", apptoken);
        params.put("accountId", config.getString("fpy_accountid"));

        String url = config.getString("fpy_baseurl") + loginUrl;

        try {
            String data = HttpClientUtil.doPost(url, params.toJSONString(), "UTF-8");
            if (StringUtils.isBlank(data)) {
                throw new KDBizException(ResManager.loadKDString("获取AccessToken失败：返回结果为空", "ArchiveAuthTokenController_6", "eafc-collect"));
            }
            JSONObject json = JSON.parseObject(data);
            if (!"success".equals(json.getString("state"))) {
                throw new KDBizException(ResManager.loadKDString("获取AccessToken失败", "ArchiveAuthTokenController_7", "eafc-collect"));
            }
            JSONObject respData = json.getJSONObject("data");
            // A success response that lacks access_token makes this method return null rather than
            // throw.
            String token = respData.getString("access_token");
            log.info("获取的token:{}", token != null ? "******" : null);
            return token;
        } catch (Exception e) {
            // As in getAppToken, every failure in the try is rethrown with this single message.
            throw new KDBizException(ResManager.loadKDString("获取AccessToken失败", "ArchiveAuthTokenController_7", "eafc-collect"));
        }
    }

    /**
     * 从数据库获取数据
     */
    public Map<String, String> getDataFromDb(DynamicObject dynamicObject) {
        // The keys mirror those sent to getAppToken and login; doBusiness uses this map only for
        // logging, after masking appSecret.
        Map<String, String> result = new HashMap<>();
        result.put("appId", dynamicObject.getString("fpy_appid"));
        result.put("appSecret", dynamicObject.getString("fpy_app_secret"));
        result.put("tenantid", dynamicObject.getString("fpy_tenantid"));
        result.put("accountId", dynamicObject.getString("fpy_accountid"));
        result.put("user", dynamicObject.getString("fpy_user"));
        result.put("usertype", dynamicObject.getString("fpy_usertype"));
        result.put("fpy_baseurl", dynamicObject.getString("fpy_baseurl"));
        result.put("fpy_status", dynamicObject.getString("fpy_status"));
        return result;
    }

}
