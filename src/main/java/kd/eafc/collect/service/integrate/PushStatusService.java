/*
 * Sends archive status results for one batch to outside receivers, built from archive detail logs
 * and from integration-platform execution sub-logs. pushStatus(Map) covers PZ and DY detail logs
 * and posts each page through pushStatus(JSONArray), which signs in with the should_api_ global
 * parameters and POSTs to a fixed status path. pushIntegrateStatus and pushRemoveStatus start from
 * the batch's project execution logs and group them by interface system. They keep only systems
 * that have a push-status data source and hand each page of items, with a per-system
 * interfaceJson, to ProjectService.pushStatus. Ids go through DataPagerExecHelper with 200 as the
 * page size, and each item carries account book, book type, period, business type, bill id, a
 * reverseStatus code and an error message.
 */
package kd.eafc.collect.service.integrate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.common.util.EnumUtils;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 归档状态回传服务
 */
public class PushStatusService {

    private static final Log LOGGER = LogFactory.getLog(PushStatusService.class);

    /**
     * Joined to should_api_base_url as is, with the token appended straight after, so a base URL
     * ending in a slash gives a double slash before kapi.
     */
    private static final String PUSH_STATUS_URL = "/kapi/v2/aef/record/status?access_token=";

    /**
     * reverseStatus codes: the methods below send STATUS_RECEIVE_SUCCESS or STATUS_RECEIVE_FAIL
     * for finished items, STATUS_RECEIVE while archiving, and STATUS_DELETE_SUCCESS for deleted
     * data.
     */
    private static final String STATUS_RECEIVE_SUCCESS = "4001";
    private static final String STATUS_RECEIVE = "2002";
    private static final String STATUS_RECEIVE_FAIL = "2003";
    private static final String STATUS_INSPECT_FAIL = "3003";
    private static final String STATUS_DELETE_SUCCESS = "2103";
    private static final String STATUS_ARCHIVE_SUCCESS = "7004";

    /**
     * Values of paramMap "process" in pushIntegrateStatus: PROCESS_DELETE selects the deletion
     * branch, PROCESS_ARCHIVING sends in-progress codes, and any other value, PROCESS_ARCHIVED
     * included, looks each result up in the archive detail log.
     */
    public static final String PROCESS_ARCHIVING = "1";
    public static final String PROCESS_ARCHIVED = "2";
    public static final String PROCESS_DELETE = "3";

    /**
     * Reads paramMap batchNumber and period. Collects the ids of the batch's detail logs whose
     * business number is PZ or DY, maps each page of rows to items and posts that page through
     * pushStatus(JSONArray); nothing is returned to the caller.
     */
    public static void pushStatus(Map<String, Object> paramMap) {
        LOGGER.info("开始标准归档状态回传,批次号:{}", paramMap.get("batchNumber"));
        // 查询出业务类型为PZ、DY的归档明细日志，根据不同的状态，回传不同的状态与描述
        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                .and("eafc_business.number", "in", new String[]{"PZ", "DY"});
        // Only primary keys are read here; full rows are loaded page by page in pageProvideList,
        // so one row query never carries more ids than one page.
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
                qFilter.toArray(), null, -1);
        // 200 is passed as the page size, so each pageProvideList call queries and posts at most
        // that many detail logs.
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(
                fileIds, 200, new HashMap<>());
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            @Override
            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                // The item period below is taken from paramMap, not from the eafc_period of the
                // row.
                DynamicObjectCollection detailLogDynamicObjects = QueryServiceHelper.query("eafc_archive_detail_log",
                        "eafc_period,eafc_uniqueid,eafc_business.eafc_businesstype,eafc_arcorg.number,eafc_book_type.number,eafc_status,fpy_desc_tag",
                        new QFilter[]{new QFilter("id", "in", idList)});
                // Logs whose description tag starts with the localized duplicate-archive text are
                // dropped, so those bills get no status item at all.
                List<DynamicObject> dynamicObjects = detailLogDynamicObjects.stream().filter(log ->
                                !log.getString("fpy_desc_tag").startsWith(ResManager.loadKDString("数据重复归档", "PushStatusService_0", "eafc-collect")))
                        .collect(Collectors.toList());
                JSONArray requestArray = new JSONArray();
                requestArray.addAll(dynamicObjects.stream().map(detailLog -> {
                    JSONObject request = new JSONObject();
                    request.put("accountBookNo", detailLog.get("eafc_arcorg.number"));
                    request.put("institutionIssuesNo", detailLog.get("eafc_book_type.number"));
                    request.put("period", paramMap.get("period"));
                    request.put("businessType", detailLog.get("eafc_business.eafc_businesstype"));
                    request.put("billId", detailLog.get("eafc_uniqueid"));
                    // Status "3" is the only value mapped to STATUS_RECEIVE_FAIL, with the
                    // description tag as errorMsg; any other status, null included, gives
                    // STATUS_RECEIVE_SUCCESS and an empty message. Example: status "3" with tag X
                    // gives 2003 and X, status "1" gives 4001 and "".
                    request.put("reverseStatus", !"3".equals(detailLog.get("eafc_status")) ? STATUS_RECEIVE_SUCCESS : STATUS_RECEIVE_FAIL);
                    request.put("errorMsg", !"3".equals(detailLog.get("eafc_status")) ? "" :
                            detailLog.get("fpy_desc_tag"));
                    return request;
                }).collect(Collectors.toList()));
                // Each page is posted on its own, so each page reads the config and asks for a
                // token again; a page whose logs were all filtered out still posts an empty
                // request array.
                PushStatusService.pushStatus(requestArray);
            }
        });
        LOGGER.info("结束标准归档状态回传,批次号:{}", paramMap.get("batchNumber"));
    }

    /**
     * Wraps the items as {"request": items}, reads the should_api_ global parameters, gets an
     * access token and POSTs the JSON as UTF-8. If any of the seven values is empty it only logs
     * and returns, so nothing is sent and the caller sees no error.
     */
    public static void pushStatus(JSONArray requestArray) {
        JSONObject requestParam = new JSONObject();
        requestParam.put("request", requestArray);
        Map<String, String> paramMap = ConfigHelper.getValueMap("should_api_");
        String user = paramMap.get("should_api_user");
        String userType = paramMap.get("should_api_user_type");
        String tenantId = paramMap.get("should_api_tenant_id");
        String accountId = paramMap.get("should_api_account_id");
        String appId = paramMap.get("should_api_app_id");
        String appSecret = paramMap.get("should_api_app_secret");
        String baseUrl = paramMap.get("should_api_base_url");
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(userType) || StringUtil.isEmpty(tenantId) ||
                StringUtil.isEmpty(accountId) || StringUtil.isEmpty(appId) || StringUtil.isEmpty(appSecret)
                || StringUtil.isEmpty(baseUrl)) {
            LOGGER.info("未配置以'should_api_'开头的全局参数");
            return;
        }
        // The token is requested on every call from tenant, account, app credentials, user and
        // user type; this class keeps no copy of it.
        String accessToken = CQAuthUtil.getAccessToken(tenantId, accountId, appId, appSecret, user, userType, baseUrl);
        // Plain concatenation with no encoding: baseUrl, then PUSH_STATUS_URL, then the token as
        // the access_token value.
        String requestUrl = baseUrl + PUSH_STATUS_URL + accessToken;
        HttpClientUtil.doPost(requestUrl, requestParam.toJSONString(), "utf-8");
    }

    /**
     * Reads paramMap batchNumber, process and period. Starts from the batch's execution logs whose
     * content has fpy_push_status "1", groups them by interface system, and sends one request per
     * page of items to each system that has a push-status data source. Any exception in the run is
     * caught by the outer try.
     */
    public static void pushIntegrateStatus(Map<String, Object> paramMap) {
        try {
            LOGGER.info("开始集成平台归档状态回传,批次号:{}", paramMap.get("batchNumber"));
            // Only content with fpy_push_status "1" takes part; execution logs of any other
            // content are never pushed.
            QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                    .and("eafc_content.fpy_push_status", "=", "1");
            DynamicObjectCollection logDynamicObjects = QueryServiceHelper.query("eafc_im_project_exec_log",
                    "id,eafc_content.group.id,eafc_content.number,eafc_content.eafc_business_type.number,eafc_project",
                    logFilter.toArray());
            // No matching log means nothing to push; the method returns before the end log line.
            if (CollectionUtils.isEmpty(logDynamicObjects)) {
                return;
            }
            // The project of the first log is loaded once and reused for every system. All logs of
            // the batch are therefore treated as belonging to that project; an API-triggered batch
            // has none (null).
            DynamicObject project = BusinessDataServiceHelper.loadSingle("eafc_im_project",
                    new QFilter[]{new QFilter("id", "=", logDynamicObjects.get(0).get("eafc_project"))});
            //根据接口系统id分组
            Map<Object, List<DynamicObject>> sysLogDynamicObjectsMap = logDynamicObjects.stream().collect(Collectors.groupingBy(log -> log.get("eafc_content.group.id")));
            //过滤没有配置状态推送接口的方案
            Iterator<Object> iterator = sysLogDynamicObjectsMap.keySet().iterator();
            // Removing through the iterator lets entries be dropped while walking the key set; a
            // system stays only if an eafc_im_ds of its group has the PUSHSTATUS type number.
            while (iterator.hasNext()) {
                Object systemId = iterator.next();
                if (!QueryServiceHelper.exists("eafc_im_ds", new QFilter[]{new QFilter("group.id", "=", systemId),
                        new QFilter("eafc_im_dstype.number", "=", IntegrateEnum.InterfaceTypeEnum.PUSHSTATUS.getVal() + "")})) {
                    iterator.remove();
                }
            }
            // One request object is shared by every page of every system in the two non-deletion
            // passes; each page puts a new array under "request" before pushing, so each push must
            // use the page's array before the next page replaces it.
            JSONObject requestParam = new JSONObject();
            for (Map.Entry<Object, List<DynamicObject>> entry : sysLogDynamicObjectsMap.entrySet()) {
                Object systemId = entry.getKey();
                // The system row is loaded from the platform cache by its id.
                DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "eafc_im_system");
                String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class) + "://" + system.getString("eafc_ip")
                        + (system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : "");
                // interfaceJson describes the target for ProjectService.pushStatus: tenant,
                // system, current user as archivist, project (null for an API-triggered batch,
                // then named "API触发"), system name, batch number, base request path and an empty
                // keyMap.
                JSONObject interfaceJson = new JSONObject();
                interfaceJson.put("tenantId", RequestContext.get().getTenantId());
                interfaceJson.put("systemId", systemId);
                interfaceJson.put("archivist", RequestContext.get().getUserId());
                interfaceJson.put("project", project);
                interfaceJson.put("projectName", project != null ? project.getString("name") : "API触发");
                interfaceJson.put("systemName", system.getString("name"));
                interfaceJson.put("batchNum", paramMap.get("batchNumber"));
                interfaceJson.put("requestPath", requestPath);
                interfaceJson.put("keyMap", new HashMap());
                // All data sources of the system are loaded with every field and grouped by type
                // number; each group is merged into interfaceJson with that number as key, beside
                // the fixed keys above, so a type number equal to one of those keys would replace
                // it.
                Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds",
                        EafcUtil.getAllFieldSql("eafc_im_ds"), new QFilter("group.id", "=", systemId)
                                .toArray());
                interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds ->
                        ds.getDynamicObject("eafc_im_dstype").getString("number"))));

                // Logs of one system share this interfaceJson, and each log is paged and pushed
                // separately, so one system can receive several pushes for a single batch.
                List<DynamicObject> logDynamicObjectList = entry.getValue();
                for (DynamicObject logDynamicObject : logDynamicObjectList) {
                    // Any process value other than PROCESS_DELETE, a missing one included, takes
                    // this branch.
                    if (!PROCESS_DELETE.equals(paramMap.get("process"))) {
                        // 根据方案执行日志信息 匹配出 方案子日志对象中的待归档列表
                        QFilter detailLogFilter = new QFilter("eafc_pro_logid", "=", logDynamicObject.get("id"));
                        // All sub-log ids of this execution log, paged by 200 like the other
                        // queries.
                        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_im_proj_exec_sub_log",
                                detailLogFilter.toArray(), null, -1);
                        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(
                                fileIds, 200, new HashMap<>());
                        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                            @Override
                            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                                DynamicObjectCollection subLogDynamicObjects = QueryServiceHelper.query("eafc_im_proj_exec_sub_log",
                                        "eafc_period,eafc_content.number,eafc_content.eafc_business_type.id,eafc_arcorg.number,eafc_billid,eafc_book_type.number",
                                        new QFilter[]{new QFilter("id", "in", idList)});
                                // Bill ids of the page, used in the lookup branch to find the
                                // matching archive detail logs of this batch.
                                List<String> billidList = subLogDynamicObjects.stream().map(detailLog -> detailLog.getString("eafc_billid")).collect(Collectors.toList());
                                JSONArray requestArray = new JSONArray();
                                // The array is attached before it is filled; it is the same object
                                // that is filled below, so the pushed request holds this page's
                                // items.
                                requestParam.put("request", requestArray);
                                // No detail lookup is needed here, so a page of 200 sub-logs gives
                                // 200 items, all with code 2002.
                                if (PROCESS_ARCHIVING.equals(paramMap.get("process"))) {
                                    // 处理中的，不直接查询，不区分成功或者失败状态，直接归档中
                                    requestArray.addAll(subLogDynamicObjects.stream().map(subLog -> {
                                        JSONObject request = new JSONObject();
                                        // Account book and book type come from each sub-log.
                                        // Business type comes from the page's first sub-log. get(0)
                                        // is evaluated only inside the mapping, so an empty page
                                        // never calls it.
                                        request.put("accountBookNo", subLog.get("eafc_arcorg.number"));
                                        request.put("institutionIssuesNo", subLog.get("eafc_book_type.number"));
                                        request.put("period", paramMap.get("period"));
                                        request.put("businessType", subLogDynamicObjects.get(0).get("eafc_content.number"));
                                        request.put("billId", subLog.getString("eafc_billid"));
                                        request.put("reverseStatus", STATUS_RECEIVE);
                                        request.put("errorMsg", "");
                                        return request;
                                    }).collect(Collectors.toList()));
                                } else {
                                    // 在标准归档日志，查询出对应的单据信息，然后再回传对应的状态值
                                    QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                                            .and("eafc_uniqueid", "in", billidList);
                                    // Detail logs are matched by batch number and unique id: a
                                    // sub-log with no detail row in this batch yields no item, and
                                    // several detail rows for one bill yield several items.
                                    DynamicObjectCollection detailLogDynamicObjects = QueryServiceHelper.query("eafc_archive_detail_log", "eafc_period,eafc_uniqueid,eafc_business.eafc_businesstype,eafc_arcorg.number,eafc_book_type.number,eafc_status,fpy_desc_tag",
                                            qFilter.toArray());
                                    // Same duplicate-archive filter as in pushStatus(Map).
                                    List<DynamicObject> dynamicObjects = detailLogDynamicObjects.stream().filter(log ->
                                            !log.getString("fpy_desc_tag").startsWith(ResManager.loadKDString("数据重复归档", "PushStatusService_0", "eafc-collect"))).collect(Collectors.toList());
                                    requestArray.addAll(dynamicObjects.stream().map(detailLog -> {
                                        JSONObject request = new JSONObject();
                                        request.put("accountBookNo", detailLog.get("eafc_arcorg.number"));
                                        request.put("institutionIssuesNo", detailLog.get("eafc_book_type.number"));
                                        request.put("period", paramMap.get("period"));
                                        // The business type comes from the page's first sub-log,
                                        // not from the detail row.
                                        request.put("businessType", subLogDynamicObjects.get(0).get("eafc_content.number"));
                                        request.put("billId", detailLog.get("eafc_uniqueid"));
                                        // Status "3" gives STATUS_RECEIVE_FAIL and any other gives
                                        // STATUS_RECEIVE_SUCCESS; unlike pushStatus(Map), errorMsg
                                        // is the description tag in both cases.
                                        request.put("reverseStatus", !"3".equals(detailLog.get("eafc_status")) ? STATUS_RECEIVE_SUCCESS : STATUS_RECEIVE_FAIL);
                                        request.put("errorMsg", detailLog.get("fpy_desc_tag"));
                                        return request;
                                    }).collect(Collectors.toList()));
                                }
                                // Because the catch is per page, later pages and systems are still
                                // attempted, there is no retry, and a run can end with only some
                                // pages delivered.
                                try {
                                    ProjectService.getInstance().pushStatus(interfaceJson, requestParam);
                                } catch (Exception e) {
                                    // 回传失败只记录日志，不中断处理
                                    LOGGER.error("归档状态回传失败", e);
                                }
                            }
                        });
                    } else {
                        // 查询本批次状态为5的归档明细日志
                        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                                .and("eafc_status", "=", "5");
                        // Limits the status-5 detail logs to the business type of this execution
                        // log's content; rows of other types are handled by the second pass below.
                        QFilter businessFilter = new QFilter("eafc_business.number", "=", logDynamicObject.getString("eafc_content.eafc_business_type.number"));
                        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
                                new QFilter[]{qFilter, businessFilter}, null, -1);
                        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(
                                fileIds, 200, new HashMap<>());
                        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                            @Override
                            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                                DynamicObjectCollection detailLogDynamicObjects = QueryServiceHelper.query("eafc_archive_detail_log",
                                        "eafc_period,eafc_uniqueid,eafc_business.number,eafc_arcorg.number,eafc_book_type.number",
                                        new QFilter[]{new QFilter("id", "in", idList)});
                                // The same method-level requestParam as in the other branch; its
                                // "request" key is replaced for each page.
                                JSONArray requestArray = new JSONArray();
                                requestParam.put("request", requestArray);
                                // Each status-5 row becomes a STATUS_DELETE_SUCCESS item whose
                                // business type is the execution log's content number, not a field
                                // of the row.
                                requestArray.addAll(detailLogDynamicObjects.stream().map(detailLog -> {
                                    JSONObject request = new JSONObject();
                                    request.put("accountBookNo", detailLog.get("eafc_arcorg.number"));
                                    request.put("institutionIssuesNo", detailLog.get("eafc_book_type.number"));
                                    request.put("period", paramMap.get("period"));
                                    request.put("businessType", logDynamicObject.get("eafc_content.number"));
                                    request.put("billId", detailLog.get("eafc_uniqueid"));
                                    request.put("reverseStatus", STATUS_DELETE_SUCCESS);
                                    request.put("errorMsg", "");
                                    return request;
                                }).collect(Collectors.toList()));
                                // As in the archive branch, a failed page is logged and the next
                                // page still runs.
                                try {
                                    ProjectService.getInstance().pushStatus(interfaceJson, requestParam);
                                } catch (Exception e) {
                                    LOGGER.error("归档状态回传失败", e);
                                }
                            }
                        });

                        // 如果删除数据的方案存在其他业务单据类型 需要匹配出业务单据方案的执行日志去做状态回传
                        QFilter otherBusinessFilter = new QFilter("eafc_business.number", "!=", logDynamicObject.getString("eafc_content.eafc_business_type.number"));
                        // Status-5 rows of this batch with any other business type are traced
                        // through eafc_base_bill to the batches recorded for their bills, then
                        // pushed to the systems of those batches' execution logs. This pass runs
                        // once for each execution log of the loop, each time excluding that log's
                        // own business type; the exists check skips key fetching when no such row
                        // exists.
                        if (QueryServiceHelper.exists("eafc_archive_detail_log", new QFilter[]{qFilter, otherBusinessFilter})) {
                            List<Object> otherFileIds = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log",
                                    new QFilter[]{qFilter, otherBusinessFilter}, null, -1);
                            DataPagerExecHelper<Object> otherDataHelper = new DataPagerExecHelper(
                                    otherFileIds, 200, new HashMap<>());
                            otherDataHelper.execProvidePager(new IDataPagerExec<Object>() {
                                @Override
                                public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                                    DynamicObjectCollection detailLogDynamicObjects = QueryServiceHelper.query("eafc_archive_detail_log",
                                            "eafc_period,eafc_uniqueid,eafc_business.number,eafc_arcorg.number,eafc_book_type.number",
                                            new QFilter[]{new QFilter("id", "in", idList)});
                                    // Blank unique ids are dropped before the in-query, since a
                                    // row without one can't be matched to a base bill.
                                    List<String> uniqueIds = detailLogDynamicObjects.stream().map(log -> log.getString("eafc_uniqueid"))
                                            .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                                    DynamicObjectCollection baseBills = QueryServiceHelper.query("eafc_base_bill", "eafc_batchnum,eafc_uniqueid",
                                            new QFilter[]{new QFilter("eafc_uniqueid", "in", uniqueIds)});
                                    // Bills are grouped by their own batch number, which can
                                    // differ from the current batch; each group is handled as one
                                    // earlier batch.
                                    Map<String, List<DynamicObject>> collect = baseBills.stream().collect(Collectors.groupingBy(bill -> bill.getString("eafc_batchnum")));
                                    for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                                        // 根据批次号找出执行日志
                                        if (QueryServiceHelper.exists("eafc_im_project_exec_log", new QFilter[]{new QFilter("eafc_batch_num", "=", entry.getKey())})) {
                                            // As at the top of the method, the first execution log
                                            // of that batch decides the project for the whole
                                            // group.
                                            DynamicObjectCollection execLogs = QueryServiceHelper.query("eafc_im_project_exec_log", "id,eafc_project", new QFilter[]{new QFilter("eafc_batch_num", "=", entry.getKey())});
                                            DynamicObject project = BusinessDataServiceHelper.loadSingle("eafc_im_project",
                                                    new QFilter[]{new QFilter("id", "=", execLogs.get(0).get("eafc_project"))});
                                            // Sub-logs of those execution logs for just these
                                            // bills, limited to content with fpy_push_status "1";
                                            // they supply account book, book type, business type
                                            // and bill id of each item.
                                            DynamicObjectCollection subLogs = QueryServiceHelper.query("eafc_im_proj_exec_sub_log", "id,eafc_billid,eafc_content.group.id,eafc_content.number,eafc_arcorg.number,eafc_book_type.number", new QFilter[]{new QFilter("eafc_pro_logid", "in", execLogs.stream().map(log -> log.get("id")).toArray()),
                                                    new QFilter("eafc_billid", "in", entry.getValue().stream().map(log -> log.getString("eafc_uniqueid")).toArray()),
                                                    new QFilter("eafc_content.fpy_push_status", "=", "1")});
                                            // Same per-system grouping and PUSHSTATUS filter as at
                                            // the top of the method, redone for the earlier batch.
                                            Map<Object, List<DynamicObject>> subLogListMap = subLogs.stream().collect(Collectors.groupingBy(log -> log.get("eafc_content.group.id")));
                                            //过滤没有配置状态推送接口的方案
                                            Iterator<Object> iterator = subLogListMap.keySet().iterator();
                                            while (iterator.hasNext()) {
                                                Object systemId = iterator.next();
                                                if (!QueryServiceHelper.exists("eafc_im_ds", new QFilter[]{new QFilter("group.id", "=", systemId),
                                                        new QFilter("eafc_im_dstype.number", "=", IntegrateEnum.InterfaceTypeEnum.PUSHSTATUS.getVal() + "")})) {
                                                    iterator.remove();
                                                }
                                            }
                                            // A new request object for each page here, unlike the
                                            // shared one in the outer branches.
                                            JSONObject requestParam = new JSONObject();
                                            for (Map.Entry<Object, List<DynamicObject>> entry1 : subLogListMap.entrySet()) {
                                                Object systemId = entry1.getKey();
                                                DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "eafc_im_system");
                                                String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class) + "://" + system.getString("eafc_ip")
                                                        + (system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : "");
                                                JSONObject interfaceJson = new JSONObject();
                                                interfaceJson.put("tenantId", RequestContext.get().getTenantId());
                                                interfaceJson.put("systemId", systemId);
                                                interfaceJson.put("archivist", RequestContext.get().getUserId());
                                                interfaceJson.put("project", project);
                                                interfaceJson.put("projectName", project != null ? project.getString("name") : "API触发");
                                                interfaceJson.put("systemName", system.getString("name"));
                                                // batchNum is the current batch from paramMap, not
                                                // the batch key of this group, while project comes
                                                // from this group's batch.
                                                interfaceJson.put("batchNum", paramMap.get("batchNumber"));
                                                interfaceJson.put("requestPath", requestPath);
                                                interfaceJson.put("keyMap", new HashMap());
                                                Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds",
                                                        EafcUtil.getAllFieldSql("eafc_im_ds"), new QFilter("group.id", "=", systemId)
                                                                .toArray());
                                                interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds -> ds.getDynamicObject("eafc_im_dstype").getString("number"))));
                                                List<DynamicObject> subLogList = entry1.getValue();
                                                JSONArray requestArray = new JSONArray();
                                                requestParam.put("request", requestArray);
                                                // Each sub-log goes out as STATUS_DELETE_SUCCESS
                                                // with its own content number as business type; the
                                                // period still comes from paramMap.
                                                requestArray.addAll(subLogList.stream().map(subLog -> {
                                                    JSONObject request = new JSONObject();
                                                    request.put("accountBookNo", subLog.get("eafc_arcorg.number"));
                                                    request.put("institutionIssuesNo", subLog.get("eafc_book_type.number"));
                                                    request.put("period", paramMap.get("period"));
                                                    request.put("businessType", subLog.get("eafc_content.number"));
                                                    request.put("billId", subLog.get("eafc_billid"));
                                                    request.put("reverseStatus", STATUS_DELETE_SUCCESS);
                                                    request.put("errorMsg", "");
                                                    return request;
                                                }).collect(Collectors.toList()));
                                                // A failed push is logged and the next system of the
                                                // group is still tried.
                                                try {
                                                    ProjectService.getInstance().pushStatus(interfaceJson, requestParam);
                                                } catch (Exception e) {
                                                    LOGGER.error("归档状态回传失败", e);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
            LOGGER.info("结束集成平台归档状态回传,批次号:{}", paramMap.get("batchNumber"));
        } catch (Exception e) {
            // Any exception from the queries, cache loads or request building ends the run here
            // and is logged as a warning, not rethrown, so the caller can't tell a partial push
            // from a full one.
            LOGGER.warn(e);
        }
    }

    /**
     * Reads paramMap batchNumber and idList. For each execution log of the batch with push status
     * on, and each system that has a push-status data source, pushes STATUS_RECEIVE_FAIL items for
     * the sub-logs whose bill id is in idList. System, path and interfaceJson are built as in
     * pushIntegrateStatus.
     */
    public static void pushRemoveStatus(Map<String, Object> paramMap) {
        try {
            LOGGER.info("开始集成平台移除数据归档状态回传,批次号:{}", paramMap.get("batchNumber"));
            QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                    .and("eafc_content.fpy_push_status", "=", "1");
            DynamicObjectCollection logDynamicObjects = QueryServiceHelper.query("eafc_im_project_exec_log",
                    "id,eafc_content.group.id,eafc_content.number,eafc_project",
                    logFilter.toArray());
            // An empty result is logged with the batch number before returning.
            if (logDynamicObjects.isEmpty()) {
                LOGGER.info("没有找到启用状态的方案执行日志,批次号:{}", paramMap.get("batchNumber"));
                return;
            }
            // As in pushIntegrateStatus, the first log's project is used for every system of the
            // batch.
            DynamicObject project = BusinessDataServiceHelper.loadSingle("eafc_im_project",
                    new QFilter[]{new QFilter("id", "=", logDynamicObjects.get(0).get("eafc_project"))});
            //根据接口系统id分组
            Map<Object, List<DynamicObject>> sysLogDynamicObjectsMap = logDynamicObjects.stream().collect(Collectors.groupingBy(log -> log.get("eafc_content.group.id")));
            //过滤没有配置状态推送接口的方案
            Iterator<Object> iterator = sysLogDynamicObjectsMap.keySet().iterator();
            while (iterator.hasNext()) {
                Object systemId = iterator.next();
                if (!QueryServiceHelper.exists("eafc_im_ds", new QFilter[]{new QFilter("group.id", "=", systemId),
                        new QFilter("eafc_im_dstype.number", "=", IntegrateEnum.InterfaceTypeEnum.PUSHSTATUS.getVal() + "")})) {
                    iterator.remove();
                }
            }
            // Shared across all pages and systems; each page replaces its "request" array before
            // pushing.
            JSONObject requestParam = new JSONObject();
            for (Map.Entry<Object, List<DynamicObject>> entry : sysLogDynamicObjectsMap.entrySet()) {
                Object systemId = entry.getKey();
                DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "eafc_im_system");
                String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class) + "://" + system.getString("eafc_ip")
                        + (system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : "");
                JSONObject interfaceJson = new JSONObject();
                interfaceJson.put("tenantId", RequestContext.get().getTenantId());
                interfaceJson.put("systemId", systemId);
                interfaceJson.put("archivist", RequestContext.get().getUserId());
                interfaceJson.put("project", project);
                interfaceJson.put("projectName", project != null ? project.getString("name") : "API触发");
                interfaceJson.put("systemName", system.getString("name"));
                interfaceJson.put("batchNum", paramMap.get("batchNumber"));
                interfaceJson.put("requestPath", requestPath);
                interfaceJson.put("keyMap", new HashMap());
                Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds",
                        EafcUtil.getAllFieldSql("eafc_im_ds"), new QFilter("group.id", "=", systemId)
                                .toArray());
                interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds ->
                        ds.getDynamicObject("eafc_im_dstype").getString("number"))));

                List<DynamicObject> logDynamicObjectList = entry.getValue();
                for (DynamicObject dynamicObject : logDynamicObjectList) {
                    // 根据方案执行日志信息和单据id 匹配出 方案子日志对象中的列表
                    QFilter detailLogFilter = new QFilter("eafc_pro_logid", "=", dynamicObject.get("id"))
                            .and("eafc_billid", "in", paramMap.get("idList"));
                    // Only sub-logs of this execution log whose bill id appears in paramMap idList
                    // are selected.
                    List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_im_proj_exec_sub_log",
                            detailLogFilter.toArray(), null, -1);
                    DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(
                            fileIds, 200, new HashMap<>());
                    dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                        @Override
                        public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                            DynamicObjectCollection subLogDynamicObjects = QueryServiceHelper.query("eafc_im_proj_exec_sub_log",
                                    "eafc_period,eafc_content.number,eafc_content.eafc_business_type.id,eafc_arcorg.number,eafc_billid,eafc_book_type.number",
                                    new QFilter[]{new QFilter("id", "in", idList)});
                            JSONArray requestArray = new JSONArray();
                            requestParam.put("request", requestArray);
                            // Each selected sub-log is reported as STATUS_RECEIVE_FAIL with an
                            // empty message, whatever its archive result was.
                            requestArray.addAll(subLogDynamicObjects.stream().map(subLog -> {
                                JSONObject request = new JSONObject();
                                request.put("billId", subLog.getString("eafc_billid"));
                                request.put("accountBookNo", subLog.get("eafc_arcorg.number"));
                                request.put("institutionIssuesNo", subLog.get("eafc_book_type.number"));
                                // Unlike the other methods, the period here comes from each
                                // sub-log, as do account book and book type. Business type comes
                                // from the page's first sub-log.
                                request.put("period", subLog.get("eafc_period"));
                                request.put("businessType", subLogDynamicObjects.get(0).get("eafc_content.number"));
                                request.put("reverseStatus", STATUS_RECEIVE_FAIL);
                                request.put("errorMsg", "");
                                return request;
                            }).collect(Collectors.toList()));
                            try {
                                ProjectService.getInstance().pushStatus(interfaceJson, requestParam);
                            } catch (Exception e) {
                                // 回传失败只记录日志，不中断处理
                                LOGGER.error("归档状态回传失败", e);
                            }
                        }
                    });
                }
            }
            // Reached only when no exception escaped the loops above.
            LOGGER.info("结束集成平台移除数据归档状态回传,批次号:{}", paramMap.get("batchNumber"));
        } catch (Exception e) {
            // As in pushIntegrateStatus, any exception is logged as a warning and not rethrown.
            LOGGER.warn(e);
        }
    }


}
