/*
 * Queries a remote invoicing service for issued invoices and renames the returned fields to local
 * names. getInvoiceXingHanFpy is the entry point. It first gets an access token through
 * getXingHanToken, which in turn needs an app token; getToken fetches each one and caches it per
 * configured user. It then posts a Base64-encoded JSON query, decodes the Base64 reply and passes
 * the invoice array through changeJsonArr and changeJsonObj using one of two static rename maps.
 * The request URL (with the token masked), the parameters, the status code and the result are
 * written to the caller's InvoiceLogDto as the call proceeds.
 */
package kd.eafc.collect.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.InvoiceLogService;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

//星瀚开票数据查询
public class XingHanInvoiceUtil {
    private static Log logger = LogFactory.getLog(XingHanInvoiceUtil.class);
    private static final String APP_ID               = "appId";
    private static final String APP_SECRET           = "appSecret";
    private static final String TENANTID             = "tenantid";
    private static final String ACCOUNT_ID           = "accountId";
    private static final String CHARSET              = "utf-8";
    private static final String STATE_SUCCESS        = "success";
    private static final String USER                 = "user";
    private static final String STATE                = "state";
    private static final String DATA                 = "data";
    private static final String APP_TOKEN            = "app_token";
    private static final String ACCESS_TOKEN         = "access_token";
    private static final String APPTOKEN             = "apptoken";
    /**
     * Key under which markJson stores the source label on each invoice object.
     */
    public static final String FP_SOURCE_TYPE       = "eafc_fp_source_type";
    /**
     * 10 * 60 = 600, the lifetime passed to CacheHelper.put for both cached tokens.
     */
    private static int CACHE_TIME_OUT        = 10 * 60;
    private static final String APPTOKENURL          = "/api/getAppToken.do";
    private static final String ACCESSTOKENURL       = "/api/login.do";
    /**
     * The access token is appended to this path as a query parameter, so the full URL carries the
     * token; the log record gets a masked copy instead.
     */
    private static String XINGHAN_OUTPUT_INVOICE_URL = "/kapi/app/sim/openApi?access_token=";
    private static String INPUT_INVOICE_URL = "/kapi/app/rim/message?access_token=";
    /**
     * Cache-key prefixes; the configured user value is appended, so every caller configured with
     * the same user shares one cached token.
     */
    private static final String ERP_CANGQIONG_APP_TOKEN_KEY     =  "ERP_CANGQIONG_APP_TOKEN_KEY:";
    private static final String ERP_CANGQIONG_ACCESS_TOKEN_KEY  =  "ERP_CANGQIONG_ACCESS_TOKEN_KEY:";
    //接口返回字段到本地字段的映射
    private static Map<String, String> keyMap = Maps.newHashMap();
    /**
     * Rename map for the plain invoice query, whose rows use invoiceNum and invoiceDetail; keyMap
     * serves the serial-number query, whose rows use invoiceNumber and goods.
     */
    private static Map<String, String> keyMapSingle = Maps.newHashMap();
    private static final String INVOICE_QUERY = "INVOICE.QUERY";
    private static final String BILL_INVOICE_QUERY = "BILL.INVOICE.QUERY";
    private static final String BUSINESS_SYSTEM_CODE = "EAFC_ARCHIVE";
    static {
        // Keys are remote field names and values are local names. changeJsonObj applies the map at
        // every nesting depth, so line-item keys such as amount and price sit in the same map as
        // header keys.
        keyMap.put("buyerAddressAndTel", "buyerAddressPhone");
        keyMap.put("buyerBankAndAccount", "buyerAccount");
        keyMap.put("buyerRecipientMail", "buyerEmail");
        keyMap.put("buyerRecipientPhone", "buyerMobilePhone");
        keyMap.put("buyerTaxpayerId", "buyerTaxNo");
        keyMap.put("skm", "fwm");
        keyMap.put("contractNo", "orderNo");
        keyMap.put("deviceNo", "machineNo");
        keyMap.put("goods", "items");
        keyMap.put("amount", "detailAmount");
        keyMap.put("lineProperty", "discountType");
        keyMap.put("price", "unitPrice");
        keyMap.put("privilegeContent", "preferentialPolicy");
        keyMap.put("quantity", "num");
        keyMap.put("revenueCode", "goodsCode");
        keyMap.put("specification", "specModel");
        keyMap.put("taxAmount", "taxAmount");
        keyMap.put("units", "unit");
        keyMap.put("invoiceFileUrl", "pdfurl");
        keyMap.put("invoiceImageUrl", "snapshotUrl");
        keyMap.put("invoiceNumber", "invoiceNo");
        keyMap.put("invoiceProperty", "type");
        keyMap.put("originalInvoiceNumber", "originalInvoiceNo");
        keyMap.put("sellerAddressAndTel", "salerAddressPhone");
        keyMap.put("sellerBankAndAccount", "salerAccount");
        keyMap.put("sellerName", "salerName");
        keyMap.put("sellerTaxpayerId", "salerTaxNo");
        keyMap.put("invoicePdfFileUrl", "taxPdfUrl");
        keyMap.put("invoiceXmlFileUrl", "taxXmlUrl");
        // serialNo and orderNo map to each other, so their values trade places: {serialNo:A,
        // orderNo:B} becomes {orderNo:A, serialNo:B}. contractNo also maps to orderNo, and when
        // both it and serialNo are present, whichever key is visited later decides orderNo.
        keyMap.put("serialNo","orderNo");
        keyMap.put("orderNo","serialNo");
        // The remote includeTaxAmount becomes totalAmount while the remote totalAmount becomes
        // invoiceAmount; they do not collide because each key is looked up by its remote name
        // only.
        keyMap.put("includeTaxAmount","totalAmount");
        keyMap.put("totalTaxAmount","totalTaxAmount");
        keyMap.put("totalAmount","invoiceAmount");

        keyMapSingle.put("buyerAddressAndTel", "buyerAddressPhone");
        keyMapSingle.put("buyerBankAndAccount", "buyerAccount");
        keyMapSingle.put("buyerRecipientMail", "buyerEmail");
        keyMapSingle.put("buyerRecipientPhone", "buyerMobilePhone");
        keyMapSingle.put("buyerTaxpayerId", "buyerTaxNo");
        keyMapSingle.put("skm", "fwm");
        keyMapSingle.put("deviceNo", "machineNo");
        keyMapSingle.put("invoiceDetail", "items");
        keyMapSingle.put("amount", "detailAmount");
        keyMapSingle.put("lineProperty", "discountType");
        keyMapSingle.put("price", "unitPrice");
        keyMapSingle.put("privilegeContent", "preferentialPolicy");
        keyMapSingle.put("quantity", "num");
        keyMapSingle.put("revenueCode", "goodsCode");
        keyMapSingle.put("specification", "specModel");
        keyMapSingle.put("taxAmount", "taxAmount");
        keyMapSingle.put("totalAmount", "invoiceAmount");
        keyMapSingle.put("units", "unit");
        keyMapSingle.put("invoiceFileUrl", "pdfurl");
        keyMapSingle.put("invoiceImageUrl", "snapshotUrl");
        keyMapSingle.put("includeTaxAmount","totalAmount");
        keyMapSingle.put("invoiceNum", "invoiceNo");
        keyMapSingle.put("invoiceProperty", "type");
        keyMapSingle.put("totalTaxAmount","totalTaxAmount");
        keyMapSingle.put("originalInvoiceNumber", "originalInvoiceNo");
        keyMapSingle.put("sellerAddressAndTel", "salerAddressPhone");
        keyMapSingle.put("sellerBankAndAccount", "salerAccount");
        keyMapSingle.put("sellerName", "salerName");
        keyMapSingle.put("sellerTaxpayerId", "salerTaxNo");
        keyMapSingle.put("invoicePdfFileUrl", "taxPdfUrl");
        keyMapSingle.put("invoiceXmlFileUrl", "taxXmlUrl");
        // Same two-way swap as in keyMap.
        keyMapSingle.put("serialNo", "orderNo");
        keyMapSingle.put("orderNo", "serialNo");
    }

    /**
     * Returns a cached or freshly fetched access token, or null if accountId is not configured or
     * either token request fails. The app token must come first because it is sent as the apptoken
     * parameter of the login call. Only accountId is checked up front; other empty settings are
     * passed through to the requests as they are.
     */
    public static String getXingHanToken() {
        String noticeUrl = ConfigHelper.getValue("eafc_iss_url");
        String accountId = ConfigHelper.getValue("eafc_iss_accountid");
        String appId = ConfigHelper.getValue("eafc_iss_appid");
        String appSecret = ConfigHelper.getValue("eafc_iss_appsecret");
        String tenantid =  ConfigHelper.getValue("eafc_iss_tenantid");
        String user =  ConfigHelper.getValue("eafc_iss_phonenum");
        if(!StringUtils.isNotEmpty(accountId)){
            logger.info("NoticeErpService Notify ERP system that required parameters are missing!");
            return null;
        }
        // A cache hit here skips the app-token request entirely.
        String appTokenKey = ERP_CANGQIONG_APP_TOKEN_KEY + user;
        String appToken = CacheHelper.get(CacheDbEnum.EAFC, appTokenKey);
        if (StringUtils.isEmpty(appToken)) {
            appToken = getToken(noticeUrl, accountId, appId, appSecret, tenantid, APP_ID, APP_SECRET,
                    APPTOKENURL, "NoticeErpService appTokenUrlAppend :{}, getappTokenResult :{}",
                    "NoticeErpService getAppToken error! state :{}", APP_TOKEN,
                    "NoticeErpService getAppToken error! appToken is null!",appTokenKey);
            if (appToken == null)
                return null;
        }
        String accessTokenKey = ERP_CANGQIONG_ACCESS_TOKEN_KEY + user;
        String accessToken = CacheHelper.get(CacheDbEnum.EAFC, accessTokenKey);
        // The two cache entries are written at different times and expire independently, so either
        // token may be fetched while the other comes from cache.
        if (StringUtils.isEmpty(accessToken)) {
            accessToken =getToken(noticeUrl, accountId,user, appToken, tenantid, USER, APPTOKEN,
                    ACCESSTOKENURL, "NoticeErpService accessTokenUrlAppend :{}, getaccessTokenResult :{}",
                    "NoticeErpService getAccessToken error! state :{}", ACCESS_TOKEN,
                    "NoticeErpService getAccessToken error! accessToken is null!",accessTokenKey);
            if (accessToken == null)
                return null;
        }
        return accessToken;
    }

    /**
     * Posts {param1: paramVal1, param2: paramVal2, tenantid if non-empty, accountId} to noticeUrl
     * + tokenUrl and reads data[token_key] from the reply. For the app token the body carries
     * appId and appSecret; for the access token it carries user and apptoken. Returns null after
     * logging logMsg2 or logMsg3 when the state is not success or the token is empty; only a
     * non-empty token is cached under token_redis_key.
     */
    public static String getToken(String noticeUrl, String accountId, String paramVal1,String paramVal2, String tenantid, String param1, String param2,
                           String tokenUrl, String logMsg1, String logMsg2, String token_key, String logMsg3,String token_redis_key) {
        JSONObject getTokenParams = new JSONObject();
        getTokenParams.put(param1, paramVal1);
        getTokenParams.put(param2, paramVal2);
        String usertype = "";
        if (StringUtils.isNotEmpty(usertype))
            getTokenParams.put("usertype", usertype);
        if (StringUtils.isNotEmpty(tenantid))
            getTokenParams.put("tenantid", tenantid);
        getTokenParams.put("accountId", accountId);
        String tokenUrlAppend = noticeUrl + tokenUrl;
        String getTokenResult = HttpClientUtil.doPost(tokenUrlAppend, getTokenParams.toJSONString(), "utf-8");
        //转为JsonObject
        JSONObject getTokenResultJsonObejct = JSONObject.parseObject(getTokenResult);
        //获取token处理
        String state = getTokenResultJsonObejct.getString(STATE);
        // Exact, case-sensitive match on the state string; any other value, including a missing
        // state, yields null and nothing is cached.
        if (!"success".equals(state)) {
            logger.info(logMsg2, state);
            return null;
        }
        JSONObject getTokenResultDataJsonObejct = getTokenResultJsonObejct.getJSONObject("data");
        String token = getTokenResultDataJsonObejct.getString(token_key);
        if (StringUtils.isEmpty(token)) {
            logger.info(logMsg3);
            return null;
        }
        CacheHelper.put(CacheDbEnum.EAFC, token_redis_key, token,
                CACHE_TIME_OUT);
        return token;
    }

    /**
     * Writes sourceType under FP_SOURCE_TYPE on each element that is a JSONObject, changing the
     * array's objects in place; other elements are skipped.
     */
    private static void markJson(JSONArray jsonArr,String sourceType) {
        for (int i = 0; i < jsonArr.size(); i++) {
            if (jsonArr.get(i) instanceof JSONObject) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                jsonObj.put(FP_SOURCE_TYPE, sourceType);
            }
        }
        return;
    }
    /**
     * Looks up issued invoices by seller tax number, invoice code and invoice number, adding the
     * serial number when one is given. Returns the renamed invoice array, or null on a missing
     * setting, transport error, non-zero errorCode or empty reply. logDto must be non-null, since
     * it is written before any request is sent.
     */
    public static JSONArray getInvoiceXingHanFpy(String serialNo, String salerTaxNo,String invoiceCode,String invoiceNo, InvoiceLogDto logDto) {
        InvoiceLogService logService = new InvoiceLogService();
        try {
            // Checked before the token so that a missing tax number costs no token request.
            if (StringUtils.isEmpty(salerTaxNo)) {
                logger.error("无法获取星瀚开票数据，归档组织未配置税号！");
                return null;
            }
            String accessToken = getXingHanToken();
            if (accessToken == null) {
                logger.error("无法获取星瀚开票数据，请检查星瀚接口配置！");
                return null;
            }
            String noticeUrl = ConfigHelper.getValue("eafc_iss_url");
            String url = noticeUrl + XINGHAN_OUTPUT_INVOICE_URL + accessToken;
            // Only the masked URL goes into the log record; url keeps the full token for the
            // actual request.
            String maskedToken = maskToken(accessToken);
            String maskedUrl = noticeUrl + XINGHAN_OUTPUT_INVOICE_URL + maskedToken;
            logDto.setRequestUrl(maskedUrl);
            Map<String,String> headerMap = Maps.newLinkedHashMapWithExpectedSize(1);
            // Identity header value comes from configuration and is sent with both query types.
            headerMap.put("x-acgw-identity", ConfigHelper.getValue("eafc_iss_x_acgw_identity"));
            // Without a serial number the INVOICE.QUERY interface is used; otherwise
            // BILL.INVOICE.QUERY, whose reply nests the invoices one level deeper.
            if (StringUtil.isEmpty(serialNo)) {
                JSONObject params = new JSONObject();
                // The current time in milliseconds serves as the request id, so two calls in the
                // same millisecond share one id.
                params.put("requestId", System.currentTimeMillis());
                params.put("businessSystemCode", BUSINESS_SYSTEM_CODE);
                params.put("interfaceCode", INVOICE_QUERY);
                Map<String, String> dataObject = new HashMap<>();
                dataObject.put("sellerTaxpayerId", salerTaxNo);
                dataObject.put("invoiceCode", invoiceCode);
                // Start and end numbers are both invoiceNo, so the range covers exactly one
                // invoice number.
                dataObject.put("invoiceNumberS",invoiceNo);
                dataObject.put("invoiceNumberE",invoiceNo);
                // Query fields travel as Base64 of their UTF-8 JSON text inside data; getBytes may
                // throw UnsupportedEncodingException, which is caught at the end of the method.
                params.put("data", Base64.getEncoder().encodeToString(JSON.toJSONString(dataObject).getBytes(CHARSET)));
                logDto.setRequestParams(params.toJSONString());
                String erpResult = null;
                try {
                    // On IOException erpResult stays null and success is not set; the null then
                    // leads to the early return below.
                    erpResult = HttpClientUtil.doPostException(url, params.toJSONString(), headerMap, CHARSET);
                    logDto.setResult(erpResult);
                    logDto.setSuccess(true);
                } catch (IOException e) {
                    logger.error("星瀚开票查询接口调用异常",e);
                }
                JSONObject resultObject = JSON.parseObject(erpResult);
                // 接口调用失败时没有返回内容
                if (resultObject == null) {
                    return null;
                }
                logDto.setStatusCode(resultObject.getString("errorCode"));
                // Only an errorCode equal to the string 0 counts as success; the reply's data is
                // itself Base64 of a UTF-8 JSON array.
                if ("0".equals(resultObject.get("errorCode"))) {
                    byte[] data = Base64.getDecoder().decode(resultObject.getString("data"));
                    JSONArray jsonArray = JSONArray.parseArray(new String(data, "utf-8"));
                    // Rows are renamed with keyMapSingle before logging, so the log record holds
                    // local field names; changeJsonArr drops any row that is not an object.
                    jsonArray = changeJsonArr(jsonArray,keyMapSingle);
                    logDto.setResult(jsonArray.toJSONString());
                    // Each returned row is tagged with a localized source label under
                    // FP_SOURCE_TYPE.
                    markJson(jsonArray, ResManager.loadKDString("档案开票查询","XingHanInvoiceUtil_0","eafc-collect", new Object[0]));
                    return jsonArray;
                } else {
                    logger.info("星瀚开票查询接口返回发票数据异常,{}", erpResult);
                    logger.error("无法获取到发票,星瀚接口返回结果"+ erpResult);
                    return null;
                }
            } else {
                //当有流水号传递
                JSONObject params = new JSONObject();
                params.put("requestId", System.currentTimeMillis());
                params.put("businessSystemCode", BUSINESS_SYSTEM_CODE);
                params.put("interfaceCode", BILL_INVOICE_QUERY);
                Map<String, String> object = new HashMap<>();
                object.put("sellerTaxpayerId", salerTaxNo);
                object.put("serialNo",serialNo);
                object.put("invoiceCode",invoiceCode);
                object.put("invoiceNumberS",invoiceNo);
                object.put("invoiceNumberE",invoiceNo);
                params.put("data", Base64.getEncoder().encodeToString(JSON.toJSONString(object).getBytes(CHARSET)));
                logDto.setRequestParams(params.toJSONString());
                String erpResult = null;
                try {
                    erpResult = HttpClientUtil.doPostException(url, params.toJSONString(), headerMap, CHARSET);
                    logDto.setResult(erpResult);
                    logDto.setSuccess(true);
                } catch (IOException e) {
                    logger.error("星瀚开票查询接口调用异常",e);
                }
                JSONObject jsonObject = JSON.parseObject(erpResult);
                // 接口调用失败时没有返回内容
                if (jsonObject == null) {
                    return null;
                }
                logDto.setStatusCode(jsonObject.getString("errorCode"));
                if ("0".equals(jsonObject.get("errorCode"))) {
                    byte[] data = Base64.getDecoder().decode(jsonObject.getString("data"));
                    JSONArray jsonArray = JSONArray.parseArray(new String(data, "utf-8"));
                    // The bill query returns a list of bills. Only the invoiceList of the first
                    // element is used, and an empty reply or a missing list returns null.
                    JSONArray invoiceList = (jsonArray == null || jsonArray.isEmpty() || jsonArray.getJSONObject(0) == null)
                            ? null : jsonArray.getJSONObject(0).getJSONArray("invoiceList");
                    if (invoiceList == null) {
                        logger.error("无法获取到发票,星瀚接口返回结果"+ erpResult);
                        return null;
                    }
                    // Renamed with keyMap, which expects invoiceNumber and goods rather than the
                    // plain query's invoiceNum and invoiceDetail.
                    invoiceList = changeJsonArr(invoiceList,keyMap);
                    logDto.setResult(invoiceList.toJSONString());
                    invoiceList.forEach(obj -> {
                        JSONObject objJson = (JSONObject) JSON.toJSON(obj);
                        // invoiceDate is read as epoch milliseconds and rewritten as a yyyy-MM-dd
                        // string; a missing or zero value is left untouched.
                        Long invoiceDate = objJson.getLong("invoiceDate");
                        if (null == invoiceDate || 0 == invoiceDate) {
                            return;
                        }
                        String invoiceDateStr = DateUtils.format(new Date(invoiceDate), "yyyy-MM-dd");
                        objJson.put("invoiceDate", invoiceDateStr);
                    });
                    return invoiceList ;
            } else {
                logDto.setSuccess(false);
                logger.info("星瀚开票查询接口返回发票数据异常,{}", erpResult);
                logger.error("无法获取到发票,星瀚接口返回结果"+ erpResult);
                return null;
            }
            }
        } catch (UnsupportedEncodingException e) {
            // Reached only from the UTF-8 encode or decode steps; an IOException from the post is
            // handled inside each branch.
            logger.error("获取星瀚发票数据异常", e);
            logger.error("获取星瀚发票数据异常;");
            return null;
        }

    }

    //按映射表转换json字段名
    public static JSONArray changeJsonArr(JSONArray jsonArr,Map<String, String> keyMap) {
        // Builds a new array and leaves jsonArr unedited. Only JSONObject elements are converted
        // and kept, so with keyMapSingle ["x", {"price":1}] becomes [{"unitPrice":1}].
        JSONArray resJson = new JSONArray();
        for (int i = 0; i < jsonArr.size(); i++) {
            if (jsonArr.get(i) instanceof JSONObject) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                resJson.add(changeJsonObj(jsonObj,keyMap));
            }
        }
        return resJson;
    }

    //按映射表转换json字段名
    public static JSONObject changeJsonObj(JSONObject jsonObj,Map<String, String> map) {

        // A null input gives an empty object rather than null.
        JSONObject resJson = new JSONObject();
        if (null == jsonObj)
            return resJson;
        Set<String> keySet = jsonObj.keySet();
        for (String key : keySet) {
            // Keys absent from the map keep their name. Nested objects and arrays are converted
            // recursively with the same map, so names change at every depth.
            String resKey = map.get(key) == null?key:map.get(key);
            if (jsonObj.get(key) instanceof JSONObject) {
                JSONObject jsonobj1 = jsonObj.getJSONObject(key);
                resJson.put(resKey, changeJsonObj(jsonobj1,map));
            } else if (jsonObj.get(key) instanceof JSONArray) {
                //判断类型
                JSONArray jsonArr = jsonObj.getJSONArray(key);
                resJson.put(resKey, changeJsonArr(jsonArr,map));
            } else {
                // Plain values are stored unchanged under the new name; if two source keys map to
                // one name, the one later in keySet order wins.
                resJson.put(resKey, jsonObj.get(key));
            }
        }
        return resJson;
    }

    /**
     * 对token 脱敏显示，只保留前5位和后5位
     */
    private static String maskToken(String token) {
        // Example: the 12-character token abcdefghijkl becomes abcde...hijkl. A token of 10
        // characters or fewer would be shown almost whole, so it is replaced entirely by ***.
        if (token == null || token.length() <= 10) {
            return "***";
        }
        return token.substring(0, 5) + "..." + token.substring(token.length() - 5);
    }
}
