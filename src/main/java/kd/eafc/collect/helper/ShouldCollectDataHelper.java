/*
 * Keeps a detail table of archive files that are expected ("should") for each combination of
 * period, archive org, book type and business type, and fills it from three sources. fetchData
 * calls the "cq", "eas" and configured integrate-system interfaces for every org and book type.
 * synToShouldDiff copies one batch of the archive detail log, and initDiffDetail copies existing
 * base bills. Each writer takes a distributed lock named after getCacheKey, asks checkFileIdExists
 * whether the file id is already known, batch-runs the matching SQL, then drops the cached id set
 * before unlocking. checkCQAPIConfig must succeed before the "cq" fetch, because it fills the
 * static request fields that headerParams and fetchCQData read.
 */
package kd.eafc.collect.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.common.util.EnumUtils;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.interfaces.IHasPermControl;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.EasApiUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds only static members, so the request fields, PAGE_SIZE and the two number-to-id maps are
 * shared by every caller in the same JVM.
 */
public class ShouldCollectDataHelper {
    // 日志
    private static Log logger = LogFactory.getLog(ShouldCollectDataHelper.class);

    // 缓存七天（秒）
    private static final int TIMEOUT = 7 * 24 * 3600;

    // 请求参数
    private static String user;
    private static String userType;
    private static String tenantId;
    private static String accountId;
    private static String appId;
    private static String appSecret;
    /**
     * These seven fields stay null until checkCQAPIConfig finds a complete configuration. baseUrl
     * is prefixed to getShouldDataAPI, and all seven are passed to CQAuthUtil when a token is
     * requested.
     */
    private static String baseUrl;
    // 获取应归数据接口
    private static String getShouldDataAPI = "/kapi/v2/aef/totalCount/docType/voucher";
    // 每页查询数量
    private static Integer PAGE_SIZE = 100;

    // 检查苍穹接口配置
    public static boolean checkCQAPIConfig() {
        // Loads every config entry sharing the "should_api_" prefix at once; the entries are then
        // looked up by their full keys.
        Map<String, String> paramMap = ConfigHelper.getValueMap("should_api_");
        String shouldApiUser = paramMap.get("should_api_user");
        String shouldApiUserType = paramMap.get("should_api_user_type");
        String shouldApiTenantId = paramMap.get("should_api_tenant_id");
        String shouldApiAccountId = paramMap.get("should_api_account_id");
        String shouldApiAppId = paramMap.get("should_api_app_id");
        String shouldApiAppSecret = paramMap.get("should_api_app_secret");
        String shouldApiBaseUrl = paramMap.get("should_api_base_url");

        // The page size is read before the credentials are checked, so it can change PAGE_SIZE
        // even when this method returns false. An unparsable value leaves whatever PAGE_SIZE held
        // before, either the default 100 or a value set on an earlier call.
        String shouldApiPageSize = paramMap.get("should_api_page_size");
        if (StringUtil.isNotEmpty(shouldApiPageSize)) {
            try {
                // PAGE_SIZE is both the requested pageSize and the threshold fetchCQData uses to
                // decide that a page was full, so the two always agree.
                PAGE_SIZE = Integer.valueOf(shouldApiPageSize);
            } catch (NumberFormatException e) {
                logger.error("配置项 should_api_page_size 格式错误，将使用默认值: " + PAGE_SIZE, e);
            }
        }

        // All seven entries must be non-empty. If any one is missing, the static fields keep their
        // previous values and false is returned.
        if (!(StringUtil.isEmpty(shouldApiUser) || StringUtil.isEmpty(shouldApiUserType) ||
                StringUtil.isEmpty(shouldApiTenantId) || StringUtil.isEmpty(shouldApiAccountId) ||
                StringUtil.isEmpty(shouldApiAppId) || StringUtil.isEmpty(shouldApiAppSecret) ||
                StringUtil.isEmpty(shouldApiBaseUrl))) {

            // The fields are assigned only as a complete set, so a partial configuration never
            // mixes with one that was loaded earlier.
            user = shouldApiUser;
            userType = shouldApiUserType;
            tenantId = shouldApiTenantId;
            accountId = shouldApiAccountId;
            appId = shouldApiAppId;
            appSecret = shouldApiAppSecret;
            baseUrl = shouldApiBaseUrl;

            return true;
        }
        return false;
    }

    // 检查EAS接口配置
    public static boolean checkEASAPIConfig() {
        // Only checks that the seven "eas_" entries are present; nothing is stored here, and
        // fetchEASData does not read these values.
        Map<String, String> paramMap = ConfigHelper.getValueMap("eas_");
        String authPattern = paramMap.get("eas_authPattern");
        String dcName = paramMap.get("eas_dcName");
        String isEncodePwd = paramMap.get("eas_isEncodePwd");
        String language = paramMap.get("eas_language");
        String password = paramMap.get("eas_password");
        String user = paramMap.get("eas_user");
        String appid = paramMap.get("eas_appid");
        if (StringUtil.isEmpty(authPattern) || StringUtil.isEmpty(dcName) || StringUtil.isEmpty(isEncodePwd) ||
                StringUtil.isEmpty(language) || StringUtil.isEmpty(password) || StringUtil.isEmpty(user) || StringUtil.isEmpty(appid)) {
            return false;
        }
        return true;
    }

    // 封装请求参数
    private static String postParam(String period, String orgNumber, String bookNo, Integer pageNum) {
        // Body for one page of the "cq" interface. pageNum counts from 1, because fetchCQData
        // starts its loop there.
        JSONObject param = new JSONObject();
        // 档案组织号
        param.put("orgNumber", orgNumber);
        // 账套编号
        param.put("bookNo", bookNo);
        // 期间
        param.put("period", period);
        // 页码
        param.put("pageNum", pageNum);
        // 每页查询数量
        param.put("pageSize", PAGE_SIZE);
        return param.toJSONString();
    }

    // 封装EAS请求参数
    private static JSONObject postEASParam(String period, String orgNumber, String bookNo, Integer businessType) {
        // 封装参数
        JSONObject param = new JSONObject();
        // The EAS request names the remote method under "api" and wraps a single query object in a
        // one-element "data" array.
        param.put("api", "ElrecOpenAPIFacade-getVoucherByOrgAndPorid");
        JSONArray dataArray = new JSONArray();
        JSONObject data = new JSONObject();
        // The business type is sent as text, so 1 becomes "1", and a null would become "null".
        data.put("businessType", businessType + "");
        data.put("orgNo", orgNumber);
        // Removes dashes and "T" from the period, so a "yyyy-MM" value is sent as "yyyyMM".
        data.put("period", period.replace("-", "").replace("T", ""));
        data.put("isRefBill", "false");
        dataArray.add(data);
        param.put("data", dataArray);
        return param;
    }

    // 请求头
    private static Map<String, Object> headerParams() {
        // 获取认证信息
        String accessToken = CQAuthUtil.getAccessToken(tenantId, accountId, appId, appSecret, user, userType, baseUrl);
        // 添加请求头
        Map<String, Object> headerParams = new HashMap<>();
        // A fresh token is requested from CQAuthUtil on every call, and fetchCQData calls this
        // once per page, so each page request carries its own token under the "access_token"
        // header.
        headerParams.put("access_token", accessToken);
        return headerParams;
    }

    /**
     * 获取所有账套编号
     * 含权限限制
     *
     * @param orgSet      会计主体ID集合
     * @param arcOrgIds   档案组织ID集合
     */
    private static Set<String> getAllBookTypeNumbers(Set<Long> orgSet, List<Object> arcOrgIds) {
        // With no org set given, falls back to every org permitted on any collect entity form and
        // flattens the per-form lists into one set.
        if (orgSet == null) {
            Map<String, List<Long>> collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect",
                    EafcCollectConstant.getEntityMap().values().toArray(new String[0]), "47150e89000000ac");
            orgSet = collectPermMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        }
        List<Long> bookTypeIds = BookTypeUtil.getPermBookTypeIds(orgSet, arcOrgIds, -1);
        // Returns null rather than an empty set when no book type is permitted; fetchData treats
        // both the same and stops.
        if (bookTypeIds == null || bookTypeIds.isEmpty()) {
            return null;
        }
        DynamicObjectCollection bookTypes = QueryServiceHelper.query(
                "eafc_book_type",
                "number",
                new QFilter[]{new QFilter("id", "in", bookTypeIds)});
        // Duplicate numbers collapse in the set, so each book type number is requested once per
        // org.
        return bookTypes.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 获取应归数据
     *
     * @param period         期间
     * @param arcOrgIds      权限内档案组织
     * @param arcOrgNumbers  档案组织编号
     * @param bookTypeNumbers 账套编号
     * @param orgSet         权限内会计主体
     * @param businessType    业务类型
     * @param systemList      系统列表
     */
    public static void fetchData(String period, List<Object> arcOrgIds, Set<String> arcOrgNumbers, Set<String> bookTypeNumbers, Set<Long> orgSet, Integer businessType, List<String> systemList) {
        logger.info("开始通过API进行应归数据获取,period:" + period + ",arcOrgIds:" + arcOrgIds + ",arcOrgNumbers:" + arcOrgNumbers + ",bookTypeNumbers:" + bookTypeNumbers + ",orgSet:" + orgSet + ",businessType:" + businessType + ",systemList:" + systemList);
        // 期间和档案组织必录
        if (StringUtil.isEmpty(period) || arcOrgNumbers==null || arcOrgNumbers.isEmpty()) return;
        // A null business type defaults to 1, which is also the only value for which the "cq"
        // interface is called below.
        if (businessType==null) businessType = 1;
        // An empty or null book type set means every permitted book type. If none is permitted,
        // nothing is fetched and the stale-marking step is skipped too.
        if (bookTypeNumbers==null || bookTypeNumbers.isEmpty()) {
            bookTypeNumbers = getAllBookTypeNumbers(orgSet, arcOrgIds);
            if (bookTypeNumbers==null || bookTypeNumbers.isEmpty()) return;
        }
        // 循环请求接口
        for (String arcOrgNumber : arcOrgNumbers) {
            // Every org is crossed with every book type, so 2 orgs and 3 book types give 6 locked
            // rounds, each calling all selected systems.
            for (String bookTypeNumber : bookTypeNumbers) {
                // Ids come from the number-to-id maps. An unknown number yields 0, and that 0
                // still goes into the key, the lock name and the SQL parameters.
                Long arcOrgId = getArcOrgId(arcOrgNumber);
                Long bookTypeId = getBookTypeId(bookTypeNumber);
                Long businessId = EafcBusinessTypeHelper.getBusinessTypeId(businessType);
                // This key has the same format used by checkFileIdExists for its cached set and by
                // the lock names in synToShouldDiff and initDiffDetail, so all three writers
                // serialize on the same combination.
                String key = getCacheKey(period, arcOrgId, bookTypeId, businessId);
                DLock dLock = DLock.create("shouldDLock_" + key);
                // The lock is held across every remote call for this combination, so a slow
                // interface delays other writers of the same key.
                dLock.lock();
                try {
                    // Captured before any write. Rows updated or inserted in this round get a
                    // later fmodifytime, so clearShouldStatus only resets rows that this round did
                    // not touch.
                    Date runTime = new Date();
                    // systemList must not be null. "cq" is called only for business type 1, while
                    // "eas" and integrate systems run for any type.
                    if (systemList.contains("cq") && businessType == 1) {
                        // 调用苍穹接口
                        fetchCQData(period, arcOrgNumber, bookTypeNumber, businessType);
                    }
                    // 调用EAS接口
                    if (systemList.contains("eas")) {
                        fetchEASData(period, arcOrgNumber, bookTypeNumber, businessType);
                    }
                    // 调用异构系统接口
                    List<String> integrateSystems = systemList.stream().filter(system -> !Arrays.asList("cq", "eas").contains(system)).collect(Collectors.toList());
                    // Any entry other than "cq" or "eas" is treated as the number of a configured
                    // integrate system.
                    if (!integrateSystems.isEmpty()) {
                        fetchIntegrateData(period, arcOrgNumber, bookTypeNumber, businessType, integrateSystems);
                    }
                    // 本次未更新的数据，更新为不应归
                    clearShouldStatus(period, arcOrgNumber, bookTypeNumber, businessType, runTime);
                } finally {
                    // The cached id set is removed before unlocking, so the next holder of the
                    // lock reloads it from the database. The nested finally still releases the
                    // lock if the cache removal throws.
                    try {
                        // 清除缓存数据
                        clearCache(key);
                    } finally {
                        dLock.unlock();
                    }
                }
            }
        }
        logger.info("结束通过API进行应归数据获取");
    }

    /**
     * 清空应归状态
     */
    private static void clearShouldStatus(String period, String arcOrgNumber, String bookTypeNumber, Integer businessType, Date runTime) {
        // Recomputes the same ids as fetchData; after the first lookup they come from the maps.
        Long arcOrgId = getArcOrgId(arcOrgNumber);
        Long bookTypeId = getBookTypeId(bookTypeNumber);
        Long businessId = EafcBusinessTypeHelper.getBusinessTypeId(businessType);
        // Order matches updateShouldSQL: the new modify time, the four key columns, and runTime
        // for the "fmodifytime < ?" condition.
        Object[] paramForUpdate = new Object[]{new Date(), period, arcOrgId, bookTypeId, businessId, runTime};
        // The boolean result is only logged; a failed reset does not stop the loop in fetchData.
        boolean execute = DB.execute(DBRoute.of("fi.eafc"), updateShouldSQL, paramForUpdate);
        logger.info("清空应归数结果:{}", execute);
    }

    /**
     * 轮询获取会计电子档案-应归数接口
     */
    private static void fetchCQData(String period, String arcOrgNumber, String bookTypeNumber, Integer businessType) {
        // Pages are requested from 1 until a page reports no more. With PAGE_SIZE 100 and 250
        // remote items, pages 1 and 2 are full, page 3 returns 50 and the loop stops. With exactly
        // 200 items, page 3 comes back empty and ends it.
        Integer pageNum = 1;
        while (fetchCQData(period, arcOrgNumber, bookTypeNumber, businessType, pageNum)) {
            pageNum++;
        }
    }

    /**
     * 调用苍穹接口获取应归数据
     */
    private static boolean fetchCQData(String period, String arcOrgNumber, String bookTypeNumber, Integer businessType, Integer pageNum) {
        String param = postParam(period, arcOrgNumber, bookTypeNumber, pageNum);
        logger.info("开始调用会计电子档案-应归数-凭证接口,参数:{}", param);
        // POSTs the JSON body to baseUrl plus the fixed path, with the token header built for this
        // page.
        String result = HttpClientUtil.doPost4(baseUrl + getShouldDataAPI, param, "utf-8", headerParams());
        logger.info("结束调用会计电子档案-应归数-凭证接口,返回:{}", result);

        // An empty response, a status other than the text "true", a missing data object or an
        // empty item list all return false, which ends paging without an error.
        if (StringUtil.isNotEmpty(result)) {
            JSONObject resultObj = JSONObject.parseObject(result);
            if ("true".equals(resultObj.getString("status")) && null != resultObj.getJSONObject("data")) {
                JSONObject jsonObject = (JSONObject) resultObj.get("data");
                JSONArray items = (JSONArray) jsonObject.get("item");
                if (items == null || items.isEmpty()) return false;
                // 处理数据
                handleItems(period, arcOrgNumber, bookTypeNumber, businessType, items, "苍穹");
                // Only a page exactly PAGE_SIZE long asks for another page; a shorter page is
                // taken as the last.
                if (items.size() == PAGE_SIZE) return true;
            }
        }
        return false;
    }

    /**
     * 调用EAS接口获取应归数据
     */
    private static void fetchEASData(String period, String arcOrgNumber, String bookTypeNumber, Integer businessType) {
        // The EAS interface is called once per combination with no paging.
        JSONObject param = postEASParam(period, arcOrgNumber, bookTypeNumber, businessType);
        logger.info("开始调用EAS应归数接口,参数:{}", param.toJSONString());
        JSONObject result = EasApiUtil.getEasData(param);
        logger.info("结束调用EAS应归数接口,返回:{}", result);
        // The response nests JSON as strings. result.data holds a string whose "result" field is
        // another string whose "data" field is the item array, and each level is parsed
        // separately. A missing level means nothing is written.
        if (StringUtil.isNotEmpty(result) && StringUtil.isNotEmpty(result.get("data"))) {
            JSONObject dataObj = JSON.parseObject(result.getString("data"));
            if(StringUtil.isNotEmpty(dataObj.get("result"))){
                JSONObject resultObj = JSON.parseObject(dataObj.getString("result"));
                if (CollectionUtils.isNotEmpty(resultObj.getJSONArray("data"))) {
                    JSONArray items = resultObj.getJSONArray("data");
                    // 处理数据
                    handleItems(period, arcOrgNumber, bookTypeNumber, businessType, items, "EAS");
                }
            }
        }
    }

    /**
     * 调用异构系统接口获取应归数据
     *
     * @param period          期间
     * @param arcOrgNumber    档案组织编号
     * @param bookTypeNumber  账套编号
     * @param businessType    业务类型
     * @param systemList      系统列表
     */
    private static void fetchIntegrateData(String period, String arcOrgNumber, String bookTypeNumber, Integer businessType, List<String> systemList) {
        // 1、查询指定的异构系统
        Map<Object, DynamicObject> systemMap = BusinessDataServiceHelper.loadFromCache("eafc_im_system", new QFilter[]{
                new QFilter("number", "in", systemList)
        });
        // Only systems whose number appears in systemList are loaded, so unknown numbers are
        // silently skipped. The request path is the protocol enum value, "://", the IP, and
        // ":port" only when the port is non-zero.
        for (DynamicObject system : systemMap.values()) {
            // 协议://IP(:端口)
            String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class) + "://" + system.getString("eafc_ip") + (system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : "");
            // 2、查询异构系统服务
            Map<Object, DynamicObject> contentMap = BusinessDataServiceHelper.loadFromCache("eafc_im_content", new QFilter[]{
                    new QFilter("group.id", "=", system.get("id")),
                    new QFilter("eafc_business_type.eafc_businesstype", "=", businessType)
            });
            // Systems with no service for this business type are skipped, and no request is made
            // to them.
            if (contentMap.isEmpty()) {
                continue;
            }
            // One request is made per matching service, each with its own content number.
            for (DynamicObject content : contentMap.values()) { // 3、遍历服务
                JSONObject interfaceJson = new JSONObject();
                interfaceJson.put("period", period);
                interfaceJson.put("orgNo", arcOrgNumber);
                // The book type sent is derived from the book type number by BookTypeUtil rather
                // than sent as the number itself.
                interfaceJson.put("bookType", BookTypeUtil.getBookTypeByIssuesNo(bookTypeNumber));
                interfaceJson.put("eafcBusinesstype", businessType);
                interfaceJson.put("contentNo", content.getString("number"));
                // Tenant and user come from the current request context, so this must run where a
                // RequestContext is set.
                interfaceJson.put("tenantId", RequestContext.get().getTenantId());
                interfaceJson.put("archivist", RequestContext.get().getUserId());
                interfaceJson.put("requestPath", requestPath);
                interfaceJson.put("systemName", system.getString("name"));
                interfaceJson.put("keyMap", new HashMap<>());
                // 查询数据源
                Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds", EafcUtil.getAllFieldSql("eafc_im_ds"), new QFilter("group.id", "=", system.get("id")).toArray());
                // 根据数据源类型分组
                interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds -> ds.getDynamicObject("eafc_im_dstype").getString("number"))));
                // Before logging, the request has also gained one top-level entry per data source
                // type number, each holding that system's data sources of that type. A type number
                // equal to an existing key such as "period" would replace that value.
                logger.info("开始调用异构系统应归数接口,参数:{}", interfaceJson);
                // The returned count is only logged. A failure is logged and the loop moves on, so
                // one failing service does not stop the others.
                Integer count = null;
                try {
                    count = ProjectService.getInstance().getCount(interfaceJson);
                } catch (Exception e) {
                    logger.error("调用异构系统应归数接口失败", e);
                }
                logger.info("结束调用异构系统应归数接口,返回:{}", count);
            }
        }
    }

    /**
     * Splits one page of items into updates for file ids already known for the combination and
     * inserts for the rest, then runs each group as one batch. Updated rows get should status '1'
     * and a new modify time, which keeps them clear of clearShouldStatus.
     */
    public static void handleItems(String period, String arcOrgNumber, String bookTypeNumber, Integer businessType, JSONArray items, String sourceSystem) {
        // Returns before ids are generated, so an empty page costs no id allocation.
        if (items == null || items.isEmpty()) return;
        Long arcOrgId = getArcOrgId(arcOrgNumber);
        Long bookTypeId = getBookTypeId(bookTypeNumber);
        Long businessId = EafcBusinessTypeHelper.getBusinessTypeId(businessType);
        List<Object[]> updateParam = new ArrayList<>();
        List<Object[]> insertParam = new ArrayList<>();
        // One id is reserved per item even though known items are updated, so ids[i] stays aligned
        // with item i and some ids go unused.
        long[] ids = DBServiceHelper.genLongIds(TABLE_NAME, items.size());
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = (JSONObject) items.get(i);
            // The item's "id" field is the file id matched against the table.
            String fileId = item.getString("id");
            String fileSign = item.getString("fileSign");
            String fileCode = item.getString("fileCode");
            // 检查是否存在缓存或数据库中
            if (checkFileIdExists(fileId, period, arcOrgId, bookTypeId, businessId)) {
                // Order matches updateSQL: modify time, file id, period, org, book type, business.
                Object[] paramForUpdate = new Object[]{new Date(), fileId, period, arcOrgId, bookTypeId, businessId};
                updateParam.add(paramForUpdate);
            } else {
                // Seventeen values for insertSQL: eleven column values, the source system, then
                // five key values for the NOT EXISTS check. The period must have at least four
                // characters, since its first four become the year, so "yyyy-MM" gives "yyyy". If
                // a row exists that the cache missed, NOT EXISTS skips it and the batch reports 0
                // for that item.
                Object[] paramForInsert = new Object[]{ids[i], fileId, arcOrgId, bookTypeId, businessId, period, period.substring(0, 4), fileCode, fileSign, new Date(), new Date(), sourceSystem, fileId, arcOrgId, bookTypeId, businessId, period};
                insertParam.add(paramForInsert);
            }
        }
        // Updates run before inserts, each group as a single batch.
        if (!updateParam.isEmpty()) {
            int[] updateCount = DB.executeBatch(DBRoute.of("fi.eafc"), updateSQL, updateParam);
            // Only statements that report exactly one affected row are counted in the log.
            logger.info("更新应归明细条数:{}", Arrays.stream(updateCount).filter(i1 -> i1 == 1).count());
        }
        if (!insertParam.isEmpty()) {
            int[] insertCount = DB.executeBatch(DBRoute.of("fi.eafc"), insertSQL, insertParam);
            logger.info("插入应归明细条数:{}", Arrays.stream(insertCount).filter(i1 -> i1 == 1).count());
        }
    }

    // 表名、更新和插入SQL
    private static final String TABLE_NAME = "tk_eafc_diff_detail";
    /**
     * Marks a known file as expected again and stamps the modify time; the other statuses are left
     * as they are.
     */
    private static String updateSQL = String.format(
            "UPDATE %s SET fk_eafc_should_status='1',fmodifytime=? WHERE fk_eafc_file_id=? AND fk_eafc_period=? AND fk_eafc_arcorg=? AND fk_eafc_book_type=? AND fk_eafc_business=?",
            TABLE_NAME
    );
    /**
     * Resets the should status to '0' for every row of the combination whose modify time is
     * earlier than the given run start.
     */
    private static String updateShouldSQL = String.format(
            "UPDATE %s SET fk_eafc_should_status='0',fmodifytime=? WHERE fk_eafc_period=? AND fk_eafc_arcorg=? AND fk_eafc_book_type=? AND fk_eafc_business=? AND fmodifytime < ?",
            TABLE_NAME
    );
    /**
     * New rows from fetched items start with should status '1', receive, execute and archive
     * status '0', a single-space description, and creator and modifier 0. The SELECT ... WHERE NOT
     * EXISTS form inserts nothing when the same file id and key already exist.
     */
    private static String insertSQL = String.format(
            "INSERT INTO %s(" +
                    "FID,fk_eafc_file_id,fk_eafc_arcorg,fk_eafc_book_type,fk_eafc_business,fk_eafc_period,fk_eafc_period_year," +
                    "fk_eafc_file_code,fk_eafc_file_sign,fcreatetime,fmodifytime,fk_eafc_should_status,fk_eafc_receive_status," +
                    "fk_eafc_execute_status,fk_eafc_archive_status,fk_eafc_describe,fcreatorid,fmodifierid,fsource_system" +
                    ") " +
                    "SELECT ?,?,?,?,?,?,?,?,?,?,?,'1','0','0','0',' ',0,0,? " +
                    "WHERE NOT EXISTS (SELECT 1 FROM %s WHERE " +
                    "fk_eafc_file_id=? AND fk_eafc_arcorg=? AND fk_eafc_book_type=? AND fk_eafc_business=? AND fk_eafc_period=?)",
            TABLE_NAME, TABLE_NAME
    );
    /**
     * Writes the log-derived statuses and description but leaves the should status unchanged, so
     * an expected file stays marked as expected.
     */
    private static String updateSQLFromLog = String.format(
            "UPDATE %s SET fk_eafc_execute_status=?,fk_eafc_receive_status=?,fk_eafc_archive_status=?,fk_eafc_describe=?,fmodifytime=? WHERE fk_eafc_file_id=? AND fk_eafc_period=? AND fk_eafc_arcorg=? AND fk_eafc_book_type=? AND fk_eafc_business=?",
            TABLE_NAME
    );
    /**
     * Twenty-one placeholders. Rows created from logs or base bills start with should status '0'
     * until a later fetch marks them, and take their execute, receive and archive status and
     * description from the caller.
     */
    private static String insertSQLFromLog = String.format(
            "INSERT INTO %s(" +
                    "FID,fk_eafc_file_id,fk_eafc_arcorg,fk_eafc_book_type,fk_eafc_business,fk_eafc_period,fk_eafc_period_year," +
                    "fk_eafc_file_code,fk_eafc_file_sign,fcreatetime,fmodifytime,fk_eafc_execute_status,fk_eafc_receive_status," +
                    "fk_eafc_should_status,fk_eafc_archive_status,fk_eafc_describe,fcreatorid,fmodifierid,fsource_system" +
                    ") " +
                    "SELECT ?,?,?,?,?,?,?,?,?,?,?,?,?,'0',?,?,0,0,? " +
                    "WHERE NOT EXISTS (SELECT 1 FROM %s WHERE " +
                    "fk_eafc_file_id=? AND fk_eafc_arcorg=? AND fk_eafc_book_type=? AND fk_eafc_business=? AND fk_eafc_period=?)",
            TABLE_NAME, TABLE_NAME
    );

    /**
     * 生成缓存 Key
     */
    private static String getCacheKey(String period, Long arcOrgId, Long bookTypeId, Long businessId) {
        // Joins the four parts with underscores, so period "P" with ids 11, 22, 33 gives
        // "P_11_22_33"; a null id appears as "null".
        return period + "_" + arcOrgId + "_" + bookTypeId + "_" + businessId;
    }

    // 编号与ID缓存
    private static Map<String, Long> arcOrgNumberIdMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Both maps live as long as the class and are never cleared here; only found ids are stored,
     * so a renumbered record keeps its old id until restart.
     */
    private static Map<String, Long> bookTypeNumberIdMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Looks up at most one row by number and caches only a hit.
     */
    private static Long getArcOrgId(String arcOrgNumber) {
        Long id = arcOrgNumberIdMap.get(arcOrgNumber);
        if (id != null) return id;
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_arc_org", "id", new QFilter[]{
                new QFilter("number", "=", arcOrgNumber)
        }, null, 1);
        if (data != null && !data.isEmpty()) {
            id = data.get(0).getLong("id");
            arcOrgNumberIdMap.put(arcOrgNumber, id);
            return id;
        }
        // An unknown number returns 0 without caching, so every later call queries again.
        return 0L;
    }

    /**
     * Same lookup and caching rules as getArcOrgId, applied to book types.
     */
    private static Long getBookTypeId(String bookTypeNumber) {
        Long id = bookTypeNumberIdMap.get(bookTypeNumber);
        if (id != null) return id;
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_book_type", "id", new QFilter[]{
                new QFilter("number", "=", bookTypeNumber)
        }, null, 1);
        if (data != null && !data.isEmpty()) {
            id = data.get(0).getLong("id");
            bookTypeNumberIdMap.put(bookTypeNumber, id);
            return id;
        }
        return 0L;
    }

    /**
     * 检查 fileId 是否存在于缓存中，如果没有则查询数据库并缓存
     */
    private static boolean checkFileIdExists(String fileId, String period, Long arcOrgId, Long bookTypeId, Long businessId) {
        // The cached set is keyed exactly like the lock, so it is read and rebuilt only while the
        // caller holds that combination's lock.
        String cacheKey = getCacheKey(period, arcOrgId, bookTypeId, businessId);
        String[] fileIds = CacheHelper.getSetValues(CacheDbEnum.EAFC, cacheKey);
        Set<String> eafcFileIds = new HashSet<>();

        // A missing or empty cached set triggers a database load of every file id already stored
        // for the combination.
        if (fileIds == null || fileIds.length == 0) {
            // 缓存为空，查询数据库
            DynamicObjectCollection detailLogData = QueryServiceHelper.query(
                    "fpy_eafc_diffdetail",
                    "eafc_file_id",
                    new QFilter[]{
                            new QFilter("eafc_period", "=", period),
                            new QFilter("eafc_arcorg.id", "=", arcOrgId),
                            new QFilter("eafc_book_type.id", "=", bookTypeId),
                            new QFilter("eafc_business.id", "=", businessId)
                    });
            eafcFileIds = detailLogData.stream()
                    .map(v -> v.getString("eafc_file_id"))
                    .collect(Collectors.toSet());
            fileIds = eafcFileIds.toArray(new String[0]);

            // 写入缓存，过期时间七天
            if (!eafcFileIds.isEmpty()) {
                CacheHelper.addToSet(CacheDbEnum.EAFC, cacheKey, fileIds, TIMEOUT);
            }
        }

        // 转成 Set，方便判断
        if (eafcFileIds.isEmpty() && fileIds != null && fileIds.length > 0) {
            eafcFileIds = new HashSet<>(Arrays.asList(fileIds));
        }

        // Ids inserted in the current batch are not added to the set, so within one page a
        // repeated file id is judged by the state before the batch.
        return eafcFileIds.contains(fileId);
    }


    /**
     * 清空缓存
     */
    private static void clearCache(String period, Long arcOrgId, Long bookTypeId, Long businessId) {
        String cacheKey = getCacheKey(period, arcOrgId, bookTypeId, businessId);
        clearCache(cacheKey);
    }

    /**
     * 清空缓存
     */
    private static void clearCache(String cacheKey) {
        // Removes the whole cached set for the key; every writer calls this before unlocking so
        // the next round sees fresh database state.
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, cacheKey);
    }

    /**
     * Returns the org ids the current user may use on the diff detail form. The permission lookup
     * is handed to PermCollection, which is bound to the page cache, and the lookup uses the app
     * id of the given view.
     */
    public static List<Long> getCurrentUserAcrOrgList(IPageCache pageCache, IFormView view) {
        PermCollection cachePermCollection = PermCollection.getInstance(pageCache, new IHasPermControl() {
            @Override
            public HasEafcPermOrgResult getHasEafcPermOrgResult() {
                // 获取应用id
                String appId = view.getFormShowParameter().getAppId();
                // 返回eafc有权限的组织
                return PageUtils.hasPermOrgIds(appId, "fpy_eafc_diffdetail", "47150e89000000ac");
            }
        }, false);
        HasEafcPermOrgResult permOrgResult = cachePermCollection.getPermOrgResult();
        // Returns the list held by the permission result as is.
        return permOrgResult.getHasPermOrgs();
    }

    /**
     * Copies the detail log records of one batch into the diff table as receive and execute
     * results, grouped and locked per combination like fetchData.
     */
    public static void synToShouldDiff(String batchNumber) {
        try {
            long startTime = System.currentTimeMillis();
            logger.info("接收详细日志数据同步到应归明细数据-开始");
            // 根据批次号查询日志表
            QFilter qFilter = new QFilter("eafc_batch_num", "=", batchNumber)
                    .and("eafc_business.number", "in", getShouldDiffBusinessType())
                    .and("fpy_desc", "!=", "数据重复归档;");
            // Selects the batch's records whose business type is in the fixed list and whose
            // description is not the duplicate-archiving marker, fetching primary keys only.
            List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter.toArray(), null, -1);
            // The ids are handed to DataPagerExecHelper with a page size of 500; each page loads
            // its rows and writes them group by group.
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 500, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObjectCollection detailLogData = QueryServiceHelper.query(
                            "eafc_archive_detail_log",
                            "eafc_arcorg.id,eafc_book_type.id,eafc_business.id,eafc_period,eafc_status,eafc_uniqueid,eafc_file_sign,eafc_file_code,fpy_desc,eafc_source_system",
                            new QFilter[]{
                                    new QFilter("id", "in", idList)
                            });
                    // 按缓存键分组
                    Map<String, List<DynamicObject>> detailLogDataMap = detailLogData.stream()
                            .collect(Collectors.groupingBy(v -> getCacheKey(DateUtils.format(v.getDate("eafc_period"), "yyyy-MM"), v.getLong("eafc_arcorg.id"), v.getLong("eafc_book_type.id"), v.getLong("eafc_business.id"))));
                    // Each key group is written under the same lock name fetchData uses, so a log
                    // sync and a fetch of the same combination never interleave.
                    detailLogDataMap.forEach((key, value) -> {
                        List<Object[]> updateParam = new ArrayList<>();
                        List<Object[]> insertParam = new ArrayList<>();
                        // One id is reserved per record so ids[i] lines up with record i, as in
                        // handleItems.
                        long[] ids = DBServiceHelper.genLongIds(TABLE_NAME, value.size());

                        DLock dLock = DLock.create("shouldDLock_" + key);
                        dLock.lock();
                        try {
                            for (int i = 0; i < value.size(); i++) {
                                DynamicObject detailLog = value.get(i);
                                String fileId = detailLog.getString("eafc_uniqueid");
                                String fileSign = detailLog.getString("eafc_file_sign");
                                String fileCode = detailLog.getString("eafc_file_code");
                                Long arcOrgId = detailLog.getLong("eafc_arcorg.id");
                                Long bookTypeId = detailLog.getLong("eafc_book_type.id");
                                Long businessId = detailLog.getLong("eafc_business.id");
                                String period = DateUtils.format(detailLog.getDate("eafc_period"), "yyyy-MM");
                                String eafcDesc = detailLog.getString("fpy_desc");
                                String eafcStatus = detailLog.getString("eafc_status");
                                String sourceSystem = detailLog.getString("eafc_source_system");
                                // Execute status is always "1" and archive status "0"; receive
                                // status is "0" only for log status "3" and "1" for any other
                                // status, including null.
                                String executeStatus = "1";
                                String receiveStatus = "0";
                                if (!"3".equals(eafcStatus)) {
                                    receiveStatus = "1";
                                }
                                String archiveStatus = "0";
                                // 检查是否存在缓存或数据库中
                                if (checkFileIdExists(fileId, period, arcOrgId, bookTypeId, businessId) && "1".equals(receiveStatus)) { // 接收状态为0时直接插入
                                    Object[] paramForUpdate = new Object[]{executeStatus, receiveStatus, archiveStatus, eafcDesc, new Date(), fileId, period, arcOrgId, bookTypeId, businessId};
                                    updateParam.add(paramForUpdate);
                                } else {
                                    // Twenty-one values in insertSQLFromLog order: eleven column
                                    // values, execute, receive, archive, description, source
                                    // system, then the five keys for NOT EXISTS.
                                    Object[] paramForInsert = new Object[]{ids[i], fileId, arcOrgId, bookTypeId, businessId, period, period.substring(0, 4), fileCode, fileSign, new Date(), new Date(), executeStatus, receiveStatus, archiveStatus, eafcDesc, sourceSystem, fileId, arcOrgId, bookTypeId, businessId, period};
                                    insertParam.add(paramForInsert);
                                }
                            }

                            if (!updateParam.isEmpty()) {
                                int[] updateCount = DB.executeBatch(DBRoute.of("fi.eafc"), updateSQLFromLog, updateParam);
                                logger.info("更新应归明细条数:{}", Arrays.stream(updateCount).filter(i -> i == 1).count());
                            }
                            if (!insertParam.isEmpty()) {
                                int[] insertCount = DB.executeBatch(DBRoute.of("fi.eafc"), insertSQLFromLog, insertParam);
                                logger.info("插入应归明细条数:{}", Arrays.stream(insertCount).filter(i -> i == 1).count());
                            }
                        } finally {
                            try {
                                // The cache is cleared and the lock released even if a batch
                                // fails, so the group's lock is never left held.
                                clearCache(key);
                            } finally {
                                dLock.unlock();
                            }
                        }
                    });
                }
            });
            // Elapsed time is logged in milliseconds.
            logger.info("接收详细日志数据同步到应归明细数据-结束，批次号：{}，耗时：{}", batchNumber, System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            // Any failure is logged and swallowed; groups written before the failure stay written
            // and the caller gets no signal.
            logger.error("接收详细日志数据同步到应归明细数据失败", e);
        }
    }

    // 初始化
    public static void initDiffDetail(Map<String, Object> map) {
        try {
            // 根据业务类型、组织和期间查询档案
            QFilter qFilter = new QFilter("eafc_business.number", "in", getShouldDiffBusinessType())
                    .and("eafc_source_system", "!=", "手工")
                    .and("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
            // The map is optional. "orgNo" takes comma-separated archive org numbers, and "period"
            // is widened to the first and last day of its month.
            if (StringUtil.isNotEmpty(map)) {
                if (StringUtil.isNotEmpty(map.get("orgNo"))) {
                    List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_arc_org", new QFilter("number", "in", StringUtil.split(map.get("orgNo") + "", ",")).toArray(), "id", -1);
                    // When none of the given numbers match an org, no org filter is added and
                    // every org is processed.
                    if (primaryKeys.size() > 0) {
                        qFilter.and("eafc_arcorg.id", "in", primaryKeys);
                    }
                }
                if (StringUtil.isNotEmpty(map.get("period"))) {
                    Date[] periodStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(DateUtils.parseDate(map.get("period")));
                    // Both bounds are inclusive, so any period date inside the month matches.
                    qFilter.and("eafc_period", ">=", periodStartAndEnd[0]).and("eafc_period", "<=", periodStartAndEnd[1]);
                }
            }
            // Selects base bills in the fixed business types whose source is not "手工" and whose
            // data status is not VAR_9.
            List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", qFilter.toArray(), null, -1);
            // Pages are 10000 ids here, larger than the 500 used for log sync.
            DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(fileIds, 10000, new HashMap<>());
            dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                @Override
                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                    DynamicObjectCollection fileList = QueryServiceHelper.query(
                            "eafc_base_bill",
                            "eafc_arcorg.id,eafc_book_type.id,eafc_business.id,eafc_period,eafc_data_stauts,eafc_uniqueid,eafc_file_sign,eafc_file_code,eafc_source_system",
                            new QFilter[]{
                                    new QFilter("id", "in", idList)
                            });
                    // 按缓存键分组
                    Map<String, List<DynamicObject>> detailLogDataMap = fileList.stream()
                            .collect(Collectors.groupingBy(v -> getCacheKey(DateUtils.format(v.getDate("eafc_period"), "yyyy-MM"), v.getLong("eafc_arcorg.id"), v.getLong("eafc_book_type.id"), v.getLong("eafc_business.id"))));
                    detailLogDataMap.forEach((key, value) -> {
                        List<Object[]> updateParam = new ArrayList<>();
                        List<Object[]> insertParam = new ArrayList<>();
                        long[] ids = DBServiceHelper.genLongIds(TABLE_NAME, value.size());

                        DLock dLock = DLock.create("shouldDLock_" + key);
                        dLock.lock();
                        try {
                            for (int i = 0; i < value.size(); i++) {
                                DynamicObject fileObj = value.get(i);
                                String fileId = fileObj.getString("eafc_uniqueid");
                                String fileSign = fileObj.getString("eafc_file_sign");
                                String fileCode = fileObj.getString("eafc_file_code");
                                Long arcOrgId = fileObj.getLong("eafc_arcorg.id");
                                Long bookTypeId = fileObj.getLong("eafc_book_type.id");
                                Long businessId = fileObj.getLong("eafc_business.id");
                                String period = DateUtils.format(fileObj.getDate("eafc_period"), "yyyy-MM");
                                // The description is written as an empty string.
                                String eafcDesc = "";
                                String eafcStatus = fileObj.getString("eafc_data_stauts");
                                String sourceSystem = fileObj.getString("eafc_source_system");
                                String executeStatus = "1";
                                // Every base bill counts as executed and received; archive status
                                // is "1" only when the data status equals VAR_5.
                                String receiveStatus = "1";
                                String archiveStatus = "0";
                                if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(eafcStatus)) {
                                    archiveStatus = "1";
                                }
                                // 检查是否存在缓存或数据库中
                                if (checkFileIdExists(fileId, period, arcOrgId, bookTypeId, businessId)) {
                                    Object[] paramForUpdate = new Object[]{executeStatus, receiveStatus, archiveStatus, eafcDesc, new Date(), fileId, period, arcOrgId, bookTypeId, businessId};
                                    updateParam.add(paramForUpdate);
                                } else {
                                    Object[] paramForInsert = new Object[]{ids[i], fileId, arcOrgId, bookTypeId, businessId, period, period.substring(0, 4), fileCode, fileSign, new Date(), new Date(), executeStatus, receiveStatus, archiveStatus, eafcDesc, sourceSystem, fileId, arcOrgId, bookTypeId, businessId, period};
                                    insertParam.add(paramForInsert);
                                }
                            }

                            if (!updateParam.isEmpty()) {
                                int[] updateCount = DB.executeBatch(DBRoute.of("fi.eafc"), updateSQLFromLog, updateParam);
                                logger.info("初始化更新应归明细条数:{}", Arrays.stream(updateCount).filter(i -> i == 1).count());
                            }
                            if (!insertParam.isEmpty()) {
                                int[] insertCount = DB.executeBatch(DBRoute.of("fi.eafc"), insertSQLFromLog, insertParam);
                                logger.info("初始化插入应归明细条数:{}", Arrays.stream(insertCount).filter(i -> i == 1).count());
                            }
                        } finally {
                            try {
                                clearCache(key);
                            } finally {
                                dLock.unlock();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Failures are logged and swallowed, as in synToShouldDiff; groups already written are
            // not rolled back.
            logger.error("初始化差异明细表数据失败", e);
        }
    }

    /**
     * The fixed business type numbers used to filter both the log sync and the initialization;
     * fetchData does not consult this list.
     */
    private static List<String> getShouldDiffBusinessType() {
        return Arrays.asList("PZ", "ZZ", "MXZ",
                "GDZCKP", "CKRJZ", "XJRJZ", "GDZCQD",
                "YB", "NB", "BNB", "JB", "SWZL", "YETJB",
                "DZD");
    }

}
