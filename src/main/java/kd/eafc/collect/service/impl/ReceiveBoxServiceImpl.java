/*
 * Fetches bill records from a receiving-box service over HTTP and files each one into a soft box
 * in the database. receiveBoxAttachment drives the flow: two config flags choose between a
 * single-step token call (getAuthInfo, then getReceiveBoxAttaInfo) and a two-step app-token and
 * login exchange (getXingHanAuthInfo, then xingHanGetReceiveBoxAttaInfo). Both fetch methods take
 * the token from the auth reply through checkTokenValid, which reads the reply's "data" object.
 * Each returned JSON object then goes to saveReceiveBoxAttaInfo. That method skips bill/box pairs
 * that are already linked, reuses or creates the box, marks the bill received and loads it into
 * the box inside one transaction.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.ReceiveBoxService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

public class ReceiveBoxServiceImpl implements ReceiveBoxService {

    /**
     * Comma-separated field lists passed to BusinessDataServiceHelper.load. Only these fields are
     * read from the bill-box link, soft box and base bill entities below.
     */
    private static final String filterSqlField = "eafc_billid,eafc_boxid";
    private static final String boxFiledSql = "id,eafc_box_source,eafc_box_status,eafc_box_num,fpy_storage_status,eafc_box_source,eafc_shelf_location_obj";
    private static final String fileFiledSql = "id,eafc_entity_status,eafc_shelf_location_obj,eafc_business";

    /**
     * The two url keys hold endpoints, and the two prefixes select request parameters from config.
     * Each url key itself starts with its prefix, so cutting the prefix turns it into a parameter
     * named "url", which the methods remove before sending.
     */
    private static final String AuthUrl = "receive_box_auth_url";
    private static final String AuthPrefix = "receive_box_auth_";
    private static final String receiveBoxUrl = "receive_box_url";
    private static final String receiveBoxPrefix = "receive_box_";

    private static final Log log = LogFactory.getLog(ReceiveBoxServiceImpl.class);

    /** 获取收单机授权信息 */
    @Override
    public JSONObject getAuthInfo() {
        try {
            String url = ConfigHelper.getValue(AuthUrl);
            Map<String, String> authParamsMap = ConfigHelper.getValueMap(AuthPrefix);
            JSONObject authParams = new JSONObject();
            // Builds the request body from each config entry whose key carries the prefix and
            // whose value is non-empty. For example, key "receive_box_auth_user" with value " abc
            // " becomes "user":"abc" once the 17-character prefix is cut and the value is trimmed.
            for (Map.Entry<String, String> entry : authParamsMap.entrySet()) {
                String fullKey = entry.getKey();
                String value = entry.getValue();
                if (StringUtil.isEmpty(value) || !fullKey.startsWith(AuthPrefix)) {
                    continue;
                }
                String realKey = fullKey.substring(AuthPrefix.length());
                authParams.put(realKey, value.trim());
            }
            // "receive_box_auth_url" also matches the prefix and would otherwise be sent as "url",
            // so it is dropped here.
            authParams.remove("url");
            // Only the parameter names are logged, not their values.
            log.info("收单机授权信息：{},url:{}", authParams.keySet(), url);
            String result =
                HttpClientUtil.doPost(
                    url,
                    authParams.toJSONString(),
                    "UTF-8");
            log.info("收单机授权结果：{}", result);
            // An empty reply yields null, while any exception yields an empty object.
            // receiveBoxAttachment treats both as failure through its null and "state" checks.
            if (StringUtil.isEmpty(result)) {
                return null;
            }
            return JSONObject.parseObject(result);
        } catch (Exception e) {
            log.error("收单机授权异常", e);
            return new JSONObject();
        }
    }

    /** 星瀚获取收单机授权信息 */
    @Override
    public JSONObject getXingHanAuthInfo() {
        try {
            // Both endpoints are built by appending fixed paths to the same configured base
            // address.
            String appUrl = ConfigHelper.getValue(AuthUrl) + "/api/getAppToken.do";
            // 获取配置文件中请求参数
            Map<String, String> authParamsMap = ConfigHelper.getValueMap(AuthPrefix);
            JSONObject authParams = new JSONObject();
            for (Map.Entry<String, String> entry : authParamsMap.entrySet()) {
                String fullKey = entry.getKey();
                String value = entry.getValue();
                if (StringUtil.isEmpty(value) || !fullKey.startsWith(AuthPrefix)) {
                    continue;
                }
                String realKey = fullKey.substring(AuthPrefix.length());
                authParams.put(realKey, value.trim());
            }
            authParams.remove("url");

            log.info("getAppToken params:{},url:{}", JSON.toJSONString(authParams.keySet(), true), appUrl);
            String appResult = HttpClientUtil.doPost(appUrl, authParams.toJSONString(), "UTF-8");
            log.info("getAppToken result：{}", appResult);
            // This is parsed before the state check. A reply without a "data" object throws here,
            // and the catch below then returns an empty object.
            String appToken = JSONObject.parseObject(appResult).getJSONObject("data").getString("app_token");

            // 用 app_token 作为请求参数调用 /api/login.do 获取 access_token
            if ("success".equals(JSON.parseObject(appResult).getString("state"))) {
                String accessUrl = ConfigHelper.getValue(AuthUrl) + "/api/login.do";
                authParams.put("apptoken", appToken);
                String accessTokenResult =
                    HttpClientUtil.doPost(
                        accessUrl, authParams.toJSONString(), StandardCharsets.UTF_8.name());
                log.info("getAccessToken result :{}", accessTokenResult);
                return JSON.parseObject(accessTokenResult);
            }
        } catch (Exception e) {
            log.error("收单机授权异常", e);
        }
        // Reached when the state is not "success" or after any exception.
        return new JSONObject();
    }

    /**
     * 根据billId获取收单机获取单据附件信息
     */
    @Override
    public JSONArray getReceiveBoxAttaInfo(JSONObject authInfo, String billId) {
        try {
            // authInfo must be non-null. A null would throw inside checkTokenValid and end in the
            // empty array from the catch.
            String token = checkTokenValid(authInfo);
            if (StringUtil.isEmpty(token)) {
                log.error("token获取失败,请重试");
                return new JSONArray();
            }
            String url = ConfigHelper.getValue(receiveBoxUrl);
            Map<String, String> receiveParamsMap = ConfigHelper.getValueMap(receiveBoxPrefix);
            JSONObject receiveParams = new JSONObject();
            for (Map.Entry<String, String> entry : receiveParamsMap.entrySet()) {
                String fullKey = entry.getKey();
                String value = entry.getValue();
                if (StringUtil.isEmpty(value) || !fullKey.startsWith(receiveBoxPrefix)) {
                    continue;
                }
                String realKey = fullKey.substring(receiveBoxPrefix.length());
                receiveParams.put(realKey, value.trim());
            }
            // These are set after the config loop, so they override any configured parameter of
            // the same name.
            receiveParams.put("billid", billId);
            receiveParams.put("access_token", token);
            // Drops the "url" entry that "receive_box_url" produces through the prefix loop.
            receiveParams.remove("url");
            log.info("收单机获取单据接口信息：{},url:{}", receiveParams.keySet(), url);
            String result =
                HttpClientUtil.doPost(
                    url,
                    receiveParams.toJSONString(),
                    "UTF-8");
            log.info("收单机获取单据接口结果：{}", result);
            // As in getAuthInfo, an empty reply gives null and an exception gives an empty array;
            // receiveBoxAttachment accepts both.
            if (StringUtil.isEmpty(result)) {
                return null;
            }
            // Only the reply's "data" array is returned; a reply without it gives null.
            return JSONObject.parseObject(result).getJSONArray("data");
        } catch (Exception e) {
            log.error("收单机获取单据接口异常", e);
            return new JSONArray();
        }
    }

    /**
     * 星瀚获取收单机
     * 根据billId获取收单机获取单据附件信息
     */
    @Override
    public JSONArray xingHanGetReceiveBoxAttaInfo(JSONObject authInfo, String billId) {
        try {
            String token = checkTokenValid(authInfo);
            if (StringUtil.isEmpty(token)) {
                log.error("token获取失败,请重试");
                return new JSONArray();
            }
            String url = ConfigHelper.getValue(receiveBoxUrl);
            // Unlike getReceiveBoxAttaInfo, no configured parameters are sent. The body holds only
            // the bill id, nested under "data", and the access token.
            Map<String, Object> params = new HashMap<>();
            params.put("data", Collections.singletonMap("billid", billId));
            params.put("access_token", token);

            OpenApiResult apiResult = OpenApiSdkUtil.invoke(url, params);
            log.info("星瀚授权收单机获取单据接口结果：{}", apiResult);
            // Success means error code "0" with non-null data, which is re-parsed from its string
            // form into a JSON array. Any other outcome falls through to an empty array.
            if (("0").equals(apiResult.getErrorCode()) && apiResult.getData() != null) {
                return JSONArray.parseArray(apiResult.getData().toString());
            }
        } catch (Exception e) {
            log.error("收单机获取单据接口异常", e);
        }
        return new JSONArray();
    }

    /**
     * 收单机自动装盒
     *
     * @param billUniqueId 单据id
     */
    @Override
    public void receiveBoxAttachment(String billUniqueId) {
        ReceiveBoxService receiveBoxService = new ReceiveBoxServiceImpl();
        JSONArray result = new JSONArray();
        // A null or empty id ends here without any remote call.
        if (StringUtil.isEmpty(billUniqueId)) {
            return;
        }
        // The single-step auth is used only when both flags equal the string "true". Any other
        // value, including a missing one, selects the two-step path.
        if ("true".equals(ConfigHelper.getValue("enableAuth"))
            && "true".equals(ConfigHelper.getValue("HeteroConfig"))) {
            JSONObject authInfo = receiveBoxService.getAuthInfo();
            if (authInfo != null && "success".equals(authInfo.getString("state"))) {
                result = receiveBoxService.getReceiveBoxAttaInfo(authInfo, billUniqueId);
            }
        } else {
            JSONObject authInfo = receiveBoxService.getXingHanAuthInfo();
            if (authInfo != null && "success".equals(authInfo.getString("state"))) {
                result = receiveBoxService.xingHanGetReceiveBoxAttaInfo(authInfo, billUniqueId);
            }
        }
        // result stays an empty array when authorization fails, so nothing is saved. Elements that
        // are not JSON objects are skipped.
        if (result != null && !result.isEmpty()) {
            log.info("开始自动装盒");
            for (Object o : result) {
                if (o instanceof JSONObject) {
                    // Each element is saved in its own transaction. A KDBizException from one
                    // element propagates out and leaves the later elements unprocessed.
                    receiveBoxService.saveReceiveBoxAttaInfo((JSONObject) o);
                }
            }
        }
    }

    // 从授权结果中取出 token 或 access_token
    private String checkTokenValid(JSONObject authInfo) {
        String token = null;

        // 从 data 字段中获取数据
        JSONObject dataObj = authInfo.getJSONObject("data");

        if (dataObj != null) {
            // 检查并获取 token 或 access_token
            if (dataObj.containsKey("token") && dataObj.getString("token") != null) {
                token = dataObj.getString("token");
            } else if (dataObj.containsKey("access_token") && dataObj.getString("access_token") != null) {
                token = dataObj.getString("access_token");
            }
        }

        // 打印结果
        if (token != null) {
            log.info("获取到token");
        } else {
            log.info("未找到有效的 token 或 access_token");
        }
        return token;
    }

    /**
     * 收单机自动装盒
     *
     * @param jsonObject 单据信息
     */
    @Override
    public void saveReceiveBoxAttaInfo(JSONObject jsonObject) {
        IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();
        String billNo = jsonObject.getString("billid");
        String boxNo = jsonObject.getString("boxNo");
        String type = jsonObject.getString("type");
        log.info("开始自动装盒,billid:{}, boxNum:{}, billType:{}", billNo, boxNo, type);

        // Guards against filing the same pair twice: an existing eafc_bill_box link for this bill
        // unique id and box number makes the call a no-op.
        QFilter validFilter =
            new QFilter("eafc_bill_uniid", "=", billNo).and("eafc_box_num", "=", boxNo);
        DynamicObject[] billBoxRel =
            BusinessDataServiceHelper.load(
                "eafc_bill_box", filterSqlField, validFilter.toArray());
        if (billBoxRel != null && billBoxRel.length > 0) {
            log.info("单据id:{},盒号：{},重复装盒", billNo, boxNo);
            return;
        }

        // The box is looked up by box number alone and the bill by eafc_uniqueid, both using the
        // "boxNo" and "billid" values from the reply.
        QFilter boxFilter = new QFilter("eafc_box_num", "=", boxNo);
        QFilter fileFilter = new QFilter("eafc_uniqueid", "=", billNo);
        // Both branches below either reassign this map or throw.
        Map<String, Object> resultMap = new HashMap<>(4);
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load(
                        "eafc_voucher_soft_box", boxFiledSql, boxFilter.toArray());
                // 盒子对象
                DynamicObject boxObj =
                    dynamicObjects != null && dynamicObjects.length > 0
                        ? dynamicObjects[0]
                        : BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
                // 单据对象
                DynamicObject[] fileObj =
                    BusinessDataServiceHelper.load(
                        "eafc_base_bill", fileFiledSql, fileFilter.toArray());
                // No bill matched and nothing has been written yet, so returning leaves the
                // transaction without changes.
                if (fileObj == null || fileObj.length == 0) {
                    return;
                }
                DynamicObject bill = fileObj[0];

                // For an existing box, the code retags its source and marks the bill received. It
                // copies the box's shelf location onto the bill only when the box status is
                // PLACED.
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    boxObj.set(
                        "eafc_box_source",
                        EafcVoucherSoftBoxConstant.BoxSource.RECEIVE_BOX.getValue());
                    bill.set(
                        "eafc_entity_status", EafcBaseBillConstant.EntityStatus.RECEIVED.getValue());
                    if (EafcVoucherSoftBoxConstant.BoxStatus.PLACED.getValue()
                        .equals(boxObj.getString("eafc_box_status"))) {
                        bill.set(
                            "eafc_shelf_location_obj",
                            boxObj.getDynamicObject("eafc_shelf_location_obj"));
                    }
                    // An existing box is saved directly with SaveServiceHelper, while a new box
                    // goes through the "save" operation below. In both cases the bill change is
                    // written through VolumeUtil.syncBaseBillData before loading.
                    SaveServiceHelper.save(new DynamicObject[]{boxObj});
                    VolumeUtil.syncBaseBillData(new DynamicObject[]{bill});
                    resultMap =
                        boxService.loadFileIntoBox(
                            boxObj.getPkValue(), new Object[]{bill.getPkValue()}, false, false);
                } else {
                    // For a new box, the number, stored status and source are set before saving.
                    // Its primary key for loading is the first successful id returned by the
                    // operation.
                    boxObj.set("eafc_box_num", boxNo);
                    boxObj.set(
                        "fpy_storage_status",
                        EafcVoucherSoftBoxConstant.StorageStatus.STORED.getValue());
                    boxObj.set(
                        "eafc_box_source",
                        EafcVoucherSoftBoxConstant.BoxSource.RECEIVE_BOX.getValue());
                    OperationResult operationResult =
                        OperationServiceHelper.executeOperate(
                            "save",
                            "eafc_voucher_soft_box",
                            new DynamicObject[]{boxObj});
                    if (operationResult.isSuccess()) {
                        bill.set(
                            "eafc_entity_status",
                            EafcBaseBillConstant.EntityStatus.RECEIVED.getValue());
                        VolumeUtil.syncBaseBillData(new DynamicObject[]{bill});
                        resultMap =
                            boxService.loadFileIntoBox(
                                operationResult.getSuccessPkIds().get(0),
                                new Object[]{bill.getPkValue()},
                                false,
                                false);
                    } else {
                        // Thrown inside the inner try, so it is also caught below, rolled back and
                        // rethrown with the same message.
                        throw new KDBizException("盒子保存失败：" + operationResult.getMessage());
                    }
                }
                // Only an explicit "false" success flag fails here. A missing key becomes the
                // string "null" through String.valueOf and passes.
                if (StringUtil.equals("false", String.valueOf(resultMap.get("success")))) {
                    throw new KDBizException("装盒出错");
                }
            } catch (Exception e) {
                log.error("收单机自动装盒失败,单据id：{},盒号：{}", billNo, boxNo);
                // Marks the surrounding transaction for rollback, so the box save, bill sync and
                // loading done before the failure are rolled back when the handle closes. The
                // rethrown exception carries only the original message.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
