/*
 * Exchanges a signed request from an archive caller for a bearer access token from the configured
 * remote system. getToken(Map) checks the request fields, loads an enabled app configuration,
 * verifies an MD5 signature and a five-minute timestamp window, then calls the private
 * getToken(config). That method chains getAppToken and login against the configured base URL.
 * Validation failures come back as errcode and description entries in the returned map, and HTTP
 * failures surface as KDBizException, which the entry point turns into errcode 1009.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.eafc.common.util.HttpClientUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class ArchiveAuthTokenService {

    private static final Log log = LogFactory.getLog(ArchiveAuthTokenService.class);

    public static final String getAppTokenUrl = "/api/getAppToken.do";

    public static final String loginUrl = "/api/login.do";

    /** 时间戳有效期(毫秒)：与当前时间相差更久的请求不再受理，旧请求重放无法换取token */
    private static final long timestampValidMillis = 5 * 60 * 1000L;

    /**
     * Checks run in a fixed order (fields, app lookup, signature, timestamp), so the first failing
     * check decides the code: 1000, 1001, 1002 or 1003. Success returns errcode 0000 with the
     * token fields.
     */
    public Map<String, Object> getToken(Map<String, Object> paramMap) {

        JSONObject result = new JSONObject();

        // Serializing the map and parsing it back lets fastjson convert values, so the timestamp
        // can be read with getLong whether it arrived as a number or as a numeric string.
        JSONObject requestJson = JSONObject.parseObject(JSONObject.toJSONString(paramMap));
        String archivesCode = requestJson.getString("archivesCode");
        Long timestamp = requestJson.getLong("timestamp");
        String sign = requestJson.getString("sign");

        log.info("aws入参：{}", archivesCode + "&" + timestamp + "&" + sign);
        //关键字判断
        if (StringUtils.isEmpty(archivesCode) || Objects.equals(timestamp, null)
                || StringUtils.isEmpty(sign)) {
            result.put("errcode", "1000");
            result.put("description", ResManager.loadKDString("参数错误", "ArchiveAuthTokenService_0", "eafc-collect"));
            return result;
        }

        //验证，没有则返回参数错误提示
        //查应用
        QFilter filter1 = new QFilter("fpy_appid", "=", archivesCode);
        // 状态启用可用
        QFilter filter2 = new QFilter("fpy_status", "=", "1");
        // A row matches only when its fpy_appid equals archivesCode and its fpy_status is "1".
        // Otherwise queryOne gives null and the request fails with 1001.
        DynamicObject config = QueryServiceHelper.queryOne("fpy_eafc_collect_app", "fpy_appid, fpy_app_secret, fpy_accountid, fpy_tenantid, fpy_user, " +
                        "fpy_usertype, fpy_status," + " fpy_baseurl",
                new QFilter[] {filter1, filter2});
        if(config == null){
            result.put("errcode", "1001");
            result.put("description", ResManager.loadKDString("archivesCode参数不合法", "ArchiveAuthTokenService_1", "eafc-collect"));
            return result;
        }
        // 日志中不输出应用密钥
        Map<String, String> dbData = getDataFromDb(config);
        // getDataFromDb builds a new map, so removing the secret here keeps it out of the log
        // while config still holds it for the signature check.
        dbData.remove("appSecret");
        log.info("数据库返回数据：{}", dbData);

        //验签
        String signStr = DigestUtils.md5Hex(archivesCode + config.getString("fpy_app_secret") + timestamp);
        // The byte comparison is case-sensitive, so an uppercase hex sign fails with 1002.
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing byte.
        if (!MessageDigest.isEqual(signStr.getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8))) {
            result.put("errcode", "1002");
            result.put("description", ResManager.loadKDString("sign参数错误", "ArchiveAuthTokenService_2", "eafc-collect"));
            return result;
        }
        //时间戳校验
        if (Math.abs(System.currentTimeMillis() - timestamp) > timestampValidMillis) {
            result.put("errcode", "1003");
            result.put("description", ResManager.loadKDString("timestamp参数已过期", "ArchiveAuthTokenService_8", "eafc-collect"));
            return result;
        }

        try {
            String token = getToken(config);
            result.put("accessToken", token);
            result.put("tokenType", "bearer");
            // expiresTime is a fixed value and is not read from the login response.
            result.put("expiresTime", 43200);
            result.put("errcode", "0000");
        } catch (Exception e) {
           result.put("errcode", "1009");
           // The exception message is appended to the description; getAppToken and login always
           // rethrow with their own generic localized text.
           result.put("description", ResManager.loadKDString("获取token失败", "ArchiveAuthTokenService_3", "eafc-collect") + e.getMessage());
        }
        return result;
    }

    /**
     * 获取KD的token
     * @param config 配置数据
     * @return token
     */
    private String getToken(DynamicObject config) {
        String apptoken = getAppToken(config);
        // The app token must be fetched first because login sends it in its request body.
        return login(config, apptoken);
    }

    /**
     * 获取appToken
     * @param config 配置数据
     * @return appToken
     */
    public String getAppToken(DynamicObject config){
        JSONObject map = new JSONObject();
        map.put("appId", config.getString("fpy_appid"));
        map.put("appSecret", config.getString("fpy_app_secret"));
        map.put("tenantid", config.getString("fpy_tenantid"));
        map.put("accountId", config.getString("fpy_accountid"));
        String url = config.getString("fpy_baseurl") + getAppTokenUrl;
        try {
            String data = HttpClientUtil.doPost(url, map.toJSONString(), "UTF-8");
            if(StringUtils.isBlank(data)){
                throw new KDBizException(ResManager.loadKDString("获取AppToken失败：返回结果为空", "ArchiveAuthTokenService_4", "eafc-collect"));
            }
            JSONObject json = JSON.parseObject(data);
            // Only a state of exactly "success" is accepted. A response without a data object
            // makes the next lines throw, which the catch below also handles.
            if(!"success".equals(json.getString("state"))){
                throw new KDBizException(ResManager.loadKDString("获取AppToken失败", "ArchiveAuthTokenService_5", "eafc-collect"));
            }
            JSONObject respData = json.getJSONObject("data");
            log.info("获取apptoken成功");
            return respData.getString("app_token");
        } catch (Exception e) {
            // This catch also wraps the KDBizException thrown inside the try, so the
            // blank-response message (ArchiveAuthTokenService_4) is replaced by the generic one.
            throw new KDBizException(ResManager.loadKDString("获取AppToken失败", "ArchiveAuthTokenService_5", "eafc-collect"));
        }

    }

    /**
     * 登录获取access_token
     * @param config 配置数据
     * @param apptoken appToken
     * @return access_token
     */
    public String login(DynamicObject config, String apptoken) {

        JSONObject params = new JSONObject();
        params.put("user", config.getString("fpy_user"));
        params.put("usertype", config.getString("fpy_usertype"));
        params.put("apptoken", apptoken);
        params.put("accountId", config.getString("fpy_accountid"));
        String url = config.getString("fpy_baseurl") + loginUrl;
        try {
            String data = HttpClientUtil.doPost(url, params.toJSONString(), "UTF-8");
            if(StringUtils.isBlank(data)){
                throw new KDBizException(ResManager.loadKDString("获取AccessToken失败：返回结果为空", "ArchiveAuthTokenService_6", "eafc-collect"));
            }
            JSONObject json = JSON.parseObject(data);
            // As with the app token, state must equal "success". The access_token is taken from
            // the nested data object.
            if(!"success".equals(json.getString("state"))){
                throw new KDBizException(ResManager.loadKDString("获取AccessToken失败", "ArchiveAuthTokenService_7", "eafc-collect"));
            }
            JSONObject respData = json.getJSONObject("data");
            String token = respData.getString("access_token");
            log.info("获取token成功");
            return token;
        } catch (Exception e) {
            // Every failure in the try block, including the blank-response exception above, ends
            // here with the generic AccessToken message.
            throw new KDBizException(ResManager.loadKDString("获取AccessToken失败", "ArchiveAuthTokenService_7", "eafc-collect"));
        }
    }

    /**
     * 获取数据
     */
    public Map<String, String> getDataFromDb(DynamicObject dynamicObject) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", dynamicObject.getString("fpy_appid"));
        map.put("appSecret", dynamicObject.getString("fpy_app_secret"));
        map.put("tenantid", dynamicObject.getString("fpy_tenantid"));
        map.put("accountId", dynamicObject.getString("fpy_accountid"));
        map.put("user", dynamicObject.getString("fpy_user"));
        map.put("usertype", dynamicObject.getString("fpy_usertype"));
        map.put("fpy_baseurl", dynamicObject.getString("fpy_baseurl"));
        map.put("fpy_status", dynamicObject.getString("fpy_status"));

        return map;
    }

}
