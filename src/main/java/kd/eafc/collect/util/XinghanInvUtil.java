/*
 * Fetches invoice and bill-cover data from a remote invoice service over HTTP, and writes the
 * default global settings that choose how covers are fetched. getCacheToken loads connection
 * settings from ConfigHelper into static fields and returns a cached access token. When the cache
 * is empty, it gets a new token through a two-step app-token and login exchange. Each HTTP query
 * path calls getCacheToken first, so the static baseUrl it fills is set before any URL is built.
 * Each query posts a JSON body to baseUrl plus a path with the token appended, adds an optional
 * gateway header, and, where an InvoiceLogDto is passed, records a masked URL, the request body
 * and the raw reply on it.
 */
package kd.eafc.collect.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class XinghanInvUtil {

    private static Log logger = LogFactory.getLog(XinghanInvUtil.class);

    /**
     * getCacheToken overwrites these from config on every call. The URL-building methods read
     * baseUrl afterwards, which is why each of them gets the token before building its URL.
     */
    private static String baseUrl;
    private static String proxy = "";

    private static String appId;
    private static String appSecret;
    private static String appToken;
    private static String phoneNum;
    private static String accessToken;
    private static String encryptKey;
    private static String accountId;
    private static String tenantId;

    /**
     * This and DyAttachUrl hold the same cover-query path, and invoiceQueryUrl is the message
     * endpoint used by the serial-number and code/number queries. Each path ends with
     * access_token= so the raw token can be appended directly.
     */
    private static String XingHanInvUrl = "/kapi/app/rim/queryCover?access_token=";
    private static String invoiceQueryUrl = "/kapi/app/rim/message?access_token=";
    private static String DyAttachUrl = "/kapi/app/rim/queryCover?access_token=";

    /**
     * Cache key under CacheDbEnum.EAFC. A fetched token is stored with the timeout of 600 passed
     * to CacheHelper.put, and once it lapses the next call logs in again.
     */
    private static String CACHE_TOKEN_CACHE = "cache_access_token";
    private static final int CACHE_TIME_OUT = 600;

    /**
     * MESSAGE_TAPE is sent as messageType in every message-endpoint body, USER_TYPE and LANGUAGE
     * go into the login request, and PAGE_NO and PAGE_SIZE are used only by the invoice
     * code/number query.
     */
    private static final String MESSAGE_TAPE = "invoiceQuery";
    private static final int PAGE_NO = 1;
    private static final int PAGE_SIZE = 0;
    private static final String USER_TYPE = "Mobile";
    private static final String LANGUAGE = "zh_CN";

    /**
     * Config is re-read on every call, even on a cache hit, so a config change reaches URL
     * building at once while a cached token stays in use until it expires. A null or empty token
     * from login is not cached, so the next call tries again.
     */
    public static String getCacheToken() {
        baseUrl = ConfigHelper.getValue("eafc_inv_url");
        appId = ConfigHelper.getValue("eafc_inv_appid");
        appSecret = ConfigHelper.getValue("eafc_inv_appsecret");
        phoneNum = ConfigHelper.getValue("eafc_inv_phonenum");
        accountId = ConfigHelper.getValue("eafc_inv_accountid");
        tenantId = ConfigHelper.getValue("eafc_inv_tenentid");
        String token = CacheHelper.get(CacheDbEnum.EAFC, CACHE_TOKEN_CACHE);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        String accessToken = getAccessToken(baseUrl, appId, appSecret, phoneNum, accountId, tenantId);
        if (StringUtils.isNotEmpty(accessToken)) {
            CacheHelper.put(CacheDbEnum.EAFC, CACHE_TOKEN_CACHE, accessToken, CACHE_TIME_OUT);
        }
        return accessToken;
    }

    /**
     * Makes two POSTs in sequence. The first exchanges appId, appSecret, accountId and tenantid
     * for data.app_token. The second logs in with phoneNum as user plus that app token and returns
     * data.access_token. A reply that does not parse to an object, or has no data object, ends the
     * exchange with null after logging the raw reply, and a failed first step skips the login
     * call.
     */
    private static String getAccessToken(String baseurl, String appId, String appSecret, String phoneNum,String accountId,String tenantId) {
        // 获取apptoken
        JSONObject appParams = new JSONObject();
        String appUrl = baseurl + "/api/getAppToken.do";
        appParams.put("appId", appId);
        appParams.put("appSecret", appSecret);
        appParams.put("accountId", accountId);
        appParams.put("tenantid",tenantId );
        String appTokenResult = HttpClientUtil.doPost(appUrl, appParams.toJSONString(), StandardCharsets.UTF_8.name());// 注意编码方式
        JSONObject appTokenJson = JSONObject.parseObject(appTokenResult);
        JSONObject appTokenData = appTokenJson == null ? null : appTokenJson.getJSONObject("data");
        if (appTokenData == null) {
            logger.info("获取apptoken异常：{}", appTokenResult);
            return null;
        }
        String appToken = appTokenData.getString("app_token");
        // 获取accesstoken
        JSONObject accessParams = new JSONObject();
        String accessUrl = baseurl + "/api/login.do";
        accessParams.put("user", phoneNum);
        accessParams.put("apptoken", appToken);
        accessParams.put("accountId", accountId);
        accessParams.put("tenantid",tenantId );
        accessParams.put("usertype", USER_TYPE);
        accessParams.put("language", LANGUAGE);
        String accessTokenResult = HttpClientUtil.doPost(accessUrl, accessParams.toJSONString(), StandardCharsets.UTF_8.name());// 注意编码方式
        JSONObject accessTokenJson = JSONObject.parseObject(accessTokenResult);
        JSONObject accessTokenData = accessTokenJson == null ? null : accessTokenJson.getJSONObject("data");
        if (accessTokenData == null) {
            logger.info("获取accesstoken异常：{}", accessTokenResult);
            return null;
        }
        return accessTokenData.getString("access_token");
    }

    /**
     * param must carry billId and entityId as Strings, since the casts throw otherwise, and
     * entityId is sent on as billType. A blank ID, or a blank url, appid, appsecret or phonenum in
     * config, returns null before any network call. Only the blank-ID cases are logged.
     */
    public static JSONObject getXinghanInvOuter(Map<String, Object> param,InvoiceLogDto logDto) {

        String billId = (String) param.get("billId");
        String billType = (String) param.get("entityId");
        if (StringUtils.isBlank(billId)) {
            logger.info("无法获取星瀚收票数据,ID异常");
            return null;
        }
        if (StringUtils.isBlank(billType)) {
            logger.info("无法获取星瀚收票数据,发票类型异常");
            return null;
        }
        if (StringUtils.isBlank(ConfigHelper.getValue("eafc_inv_url"))) {
            return null;
        }
        if (StringUtils.isBlank(ConfigHelper.getValue("eafc_inv_appid"))) {
            return null;
        }
        if (StringUtils.isBlank(ConfigHelper.getValue("eafc_inv_appsecret"))) {
            return null;
        }
        if (StringUtils.isBlank(ConfigHelper.getValue("eafc_inv_phonenum"))) {
            return null;
        }
        java.lang.String accessToken = getCacheToken();
        return getInvoice(billId, billType,accessToken,logDto);
    }


    /**
     * Posts billType and billId to the cover-query path. If the POST throws IOException, the error
     * is logged, result stays null and success is not set on logDto. Either way the log gets the
     * request body, a URL with the masked token and the raw result before it is parsed. A blank
     * token is reported through logDto's error message instead.
     */
    private static JSONObject getInvoice(String billId, String billType, String accessToken,InvoiceLogDto logDto) {
        if (StringUtils.isBlank(accessToken)) {
            logger.info("获取token异常，请重试");
            logDto.setErrorMsg("获取token异常，请重试");
            return null;
        }
        String url = baseUrl + XingHanInvUrl + accessToken;
        JSONObject params = new JSONObject();
        params.put("billType", billType);
        params.put("billId", billId);
        String result = null;

        Map<String, String> headerMap = buildGatewayHeader();
        try {
            result = HttpClientUtil.doPostException(url, params.toJSONString(), headerMap,"utf-8");
            logDto.setResult(result);
            logDto.setSuccess(true);
        } catch (IOException e) {
            logger.error("星瀚开票查询接口调用异常", e);
        }
        // The stored URL carries the masked token; the unmasked URL built above is the one
        // actually sent.
        String maskedAccessToken = maskToken(accessToken);
        String maskedUrl = baseUrl + XingHanInvUrl+maskedAccessToken;
        logDto.setRequestParams(params.toJSONString());
        logDto.setRequestUrl(maskedUrl);
        logDto.setResult(result);
        return JSON.parseObject(result);
    }

    /**
     * 脱敏accessToken，只显示前5位和后5位
     *
     * @param token 要脱敏的token
     * @return 脱敏后的token
     */
    private static String maskToken(String token) {
        // Tokens of ten characters or fewer are hidden entirely, because showing five plus five
        // would expose all of them. For example, the 12-character token abcdefghijkl becomes
        // abcde...hijkl.
        if (token == null || token.length() <= 10) {
            return "***";
        }
        return token.substring(0, 5) + "..." + token.substring(token.length() - 5);
    }

    /**
     * Queries the message endpoint for the given serial numbers with queryAttach set to 1. The
     * list becomes a JSONArray by serializing and reparsing it. The masked URL and body are logged
     * before the call and the raw reply after it. When the POST throws, no result is logged and
     * the method parses result, which still holds the empty string.
     */
    public static JSONObject getInvoiceBySerialNos(List<String> serialNos,InvoiceLogDto logDto) {
        String accessToken = getCacheToken();
        if (StringUtils.isBlank(accessToken)) {
            logger.info("获取token异常，请重试");
            return null;
        }
        JSONObject params1 = new JSONObject();
        params1.put("baseUrl", baseUrl);
        params1.put("appId", appId);
        params1.put("appSecret", appSecret);
        params1.put("phoneNum", phoneNum);
        String url = baseUrl + invoiceQueryUrl + accessToken;
        logDto.setRequestUrl(baseUrl + invoiceQueryUrl + maskToken(accessToken));
        JSONObject data = new JSONObject();
        JSONArray serialNosArray = JSONArray.parseArray(JSON.toJSONString(serialNos));
        data.put("serialNos", serialNosArray);
        data.put("queryAttach", "1");
        JSONObject params = new JSONObject();
        params.put("messageType", MESSAGE_TAPE);
        // Each request gets a fresh random UUID as its messageId.
        params.put("messageId", generateUUID());
        params.put("data", data);
        String result = "";
        logDto.setRequestParams(params.toJSONString());

        Map<String, String> headerMap = buildGatewayHeader();
        try {
            result = HttpClientUtil.doPostException(url, params.toJSONString(), headerMap,StandardCharsets.UTF_8.name());
            logDto.setResult(result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            logger.info("查询发票异常，请重试");
            return JSON.parseObject(result);
        }
    }

    /**
     * Same query as the list overload, but serialNos must already be JSON array text such as
     * ["A1","B2"], which JSONArray.parseArray reads. No queryAttach flag is sent and nothing is
     * written to an InvoiceLogDto.
     */
    public static JSONObject getInvoiceBySerialNos(String serialNos) {
        String accessToken = getCacheToken();
        if (StringUtils.isBlank(accessToken)) {
            logger.info("获取token异常，请重试");
            return null;
        }
        String url = baseUrl + invoiceQueryUrl + accessToken;
        JSONObject data = new JSONObject();
        JSONArray serialNosArray = JSONArray.parseArray(serialNos);
        data.put("serialNos", serialNosArray);
        JSONObject params = new JSONObject();
        params.put("messageType", MESSAGE_TAPE);
        params.put("messageId", generateUUID());
        params.put("data", data);
        String result = "";
        Map<String, String> headerMap = buildGatewayHeader();
        try {
            result = HttpClientUtil.doPostException(url, params.toJSONString(), headerMap,StandardCharsets.UTF_8.name());
            return JSON.parseObject(result);
        } catch (Exception e) {
            logger.info("查询发票异常，请重试");
            return JSON.parseObject(result);
        }
    }

    /**
     * Looks up one invoice by its code and number through the message endpoint, sending pageNo 1,
     * pageSize 0 and queryAttach 1 in the data object. Logging and failure handling match the
     * serial-number list query.
     */
    public static JSONObject getInvoiceByInvocieCodeNo(String invoiceCode, String invoiceNo,InvoiceLogDto logDto) {
        String accessToken = getCacheToken();
        if (StringUtils.isBlank(accessToken)) {
            logger.info("获取token异常，请重试");
            return null;
        }
        String url = baseUrl + invoiceQueryUrl + accessToken;
        logDto.setRequestUrl(baseUrl + invoiceQueryUrl + maskToken(accessToken));
        JSONObject data = new JSONObject();
        data.put("pageNo", PAGE_NO);
        data.put("pageSize", PAGE_SIZE);
        data.put("invoiceCode", invoiceCode);
        data.put("invoiceNo", invoiceNo);
        data.put("queryAttach", "1");
        JSONObject params = new JSONObject();
        params.put("messageType", MESSAGE_TAPE);
        params.put("messageId", generateUUID());
        params.put("data", data);
        String result = "";
        logDto.setRequestParams(params.toJSONString());
        Map<String, String> headerMap = buildGatewayHeader();
        try {
            result = HttpClientUtil.doPostException(url, params.toJSONString(), headerMap,StandardCharsets.UTF_8.name());
            logDto.setResult(result);
            return JSON.parseObject(result);
        } catch (Exception e) {
            logger.info("查询发票异常，请重试");
            return JSON.parseObject(result);
        }
    }

    /***
     * @Description 获取影像单据文件
     * @param paramMap 入参：billId、entityId
     * @return 单据文件信息，未启用或异常时返回null
     */
    public static JSONObject getRimDYAttach(Map<String, Object> paramMap) {
        // eafc_inv_config picks the route, and eafc_inv_status must be exactly the text true. For
        // example, invOuter with true posts over HTTP and invInner with true calls the
        // ImageFileService queryCover in process. Any other pair returns null, including the
        // invAws value that defaultSetting can write.
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) {
            String accessToken = getCacheToken();
            if (StringUtils.isBlank(accessToken)) {
                logger.info("获取token异常，请重试");
                return null;
            }
            // Because DyAttachUrl equals XingHanInvUrl, this is the same cover query that
            // getInvoice makes, but without an InvoiceLogDto; only the masked URL is logged.
            String url = baseUrl + DyAttachUrl + accessToken;
            String maskedUrl = baseUrl + DyAttachUrl + maskToken(accessToken);
            JSONObject params = new JSONObject();
            params.put("billType", paramMap.get("entityId"));
            params.put("billId", paramMap.get("billId"));
            logger.info("invOuter.queryCover.params：{},url: {}", params, maskedUrl);
            Map<String, String> headerMap = buildGatewayHeader();
            try {
                String result = HttpClientUtil.doPostException(url, params.toJSONString(), headerMap,StandardCharsets.UTF_8.name());
                logger.info("invOuter.queryCover.result：{}", result);
                // An empty reply gives null. Any exception, including a parse failure, is logged
                // without its cause and also gives null.
                if (StringUtil.isEmpty(result)) {
                    return null;
                }
                return JSON.parseObject(result);
            } catch (Exception e) {
                logger.info("独立部署收票获取单据文件信息异常");
                return null;
            }

        } else if ("invInner".equals(invConfig) && "true".equals(invConfigStatus)) {
            JSONObject params = new JSONObject();
            params.put("billType", paramMap.get("entityId"));
            params.put("billId", paramMap.get("billId"));
            logger.info("invInner.queryCover.params：{}", params);
            try {
                // queryCover receives the params object as its only argument, and its reply is
                // cast to a map. A reply of another type fails the cast, and the catch turns that
                // into null.
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "ImageFileService", "queryCover", new Object[]{params});
                logger.info("invInner.queryCover.result：{}", result);
                if (StringUtil.isEmpty(result)) {
                    return null;
                }
                // The map entries are copied into a new JSONObject so both routes return the same
                // type.
                JSONObject json = new JSONObject();
                json.putAll(result);
                return json;
            } catch (Exception e) {
                logger.info("共同部署收票获取单据文件信息异常");
                return null;
            }
        }
        return null;
    }

    public static String generateUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Saves two eafc_global_params records, and only when settings are missing. If the AWS input
     * system is on and eafc_inv_config is empty, it saves status true with config invAws.
     * Otherwise, if both eafc_inv_status and eafc_iss_status are empty, it saves status true with
     * config invInner. When AWS is on but eafc_inv_config is already set, that second check still
     * runs. In every other case nothing is saved.
     */
    public static void defaultSetting() {
        boolean awsInputSys = AwsInvoiceUtil.isAwsInputSys();
        logger.info("初始化星瀚收票配置开始,AWS配置：{}",awsInputSys);
        List<DynamicObject> list = new ArrayList<>();
        if (awsInputSys && StringUtil.isEmpty(ConfigHelper.getValue("eafc_inv_config"))) {
            logger.info("初始化Aws配置");
            DynamicObject globalParam1 = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
            globalParam1.set("eafc_configkey", "eafc_inv_status");
            globalParam1.set("eafc_configvalue", "true");
            DynamicObject globalParam2 = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
            globalParam2.set("eafc_configkey", "eafc_inv_config");
            globalParam2.set("eafc_configvalue", "invAws");
            list.add(globalParam1);
            list.add(globalParam2);
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        } else if (StringUtil.isEmpty(ConfigHelper.getValue("eafc_inv_status")) && StringUtil.isEmpty(ConfigHelper.getValue("eafc_iss_status"))) {
            logger.info("初始化星瀚收票配置（共同部署）");
            DynamicObject globalParam1 = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
            globalParam1.set("eafc_configkey", "eafc_inv_status");
            globalParam1.set("eafc_configvalue", "true");
            DynamicObject globalParam2 = BusinessDataServiceHelper.newDynamicObject("eafc_global_params");
            globalParam2.set("eafc_configkey", "eafc_inv_config");
            globalParam2.set("eafc_configvalue", "invInner");
            list.add(globalParam1);
            list.add(globalParam2);
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }
    /**
     * 支持网关鉴权
     */
    private static Map<String, String> buildGatewayHeader() {
        // The header is added only when the gateway identity config is non-blank, so an empty map
        // means no extra header is sent. The logged value is masked with maskToken.
        Map<String, String> headerMap = Maps.newLinkedHashMapWithExpectedSize(1);
        String gateway = ConfigHelper.getValue("eafc_inv_x_acgw_identity");
        if (StringUtils.isNotBlank(gateway)) {
            headerMap.put("x-acgw-identity", gateway);
            logger.info("eafc_inv_x_acgw_identity：{}",maskToken(gateway));
        }
        return headerMap;
    }
}
