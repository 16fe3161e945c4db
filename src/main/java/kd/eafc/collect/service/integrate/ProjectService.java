/*
 * Collects archive data from external integrated systems per archive org, book type, period and
 * content, re-collects earlier bills, and reverses earlier collections. The collection entry
 * points save one execution log per content, then submit pool tasks that run the private execute
 * per content: it reads the count interface, pages through the list interface, fetches attached
 * files, passes XML and files to IntegrateService, and writes sub-logs and progress onto the log
 * found by batch number, content and period. Interface calls share token caching under a
 * distributed lock, {{name}} substitution, configured request bodies and response key renaming.
 */
package kd.eafc.collect.service.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.YearMonth;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.base.util.TreeMappingTransformer;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.common.util.EnumUtils;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.collect.service.integrate.fs.FileSystem;
import kd.eafc.collect.service.integrate.fs.FileSystemFactory;
import kd.eafc.collect.service.integrate.fs.FileSystemService;
import kd.eafc.collect.service.integrate.fs.TenantServiceImpl;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.collect.util.XmltoJson;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.ConnectorAuthTokenService;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.ObjectUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public final class ProjectService {

    private final static Log LOGGER = LogFactory.getLog(ProjectService.class);
    /**
     * Distributed cache region shared across nodes; getToken stores access tokens here under keys
     * built from "eafc:", the tenant, ":im:token:" and an AUTH interface id, so every node reuses
     * a token until its cache entry expires.
     */
    private final static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * First page number sent to the list interface; the paging loop in the private execute starts
     * here and counts up by one, and the progress formula multiplies it by the page size, so pages
     * are numbered from 1.
     */
    private static final int CURRENT_PAGE = 1;
    /**
     * One pool shared by all collection entry points, sized from the config key
     * integrate_project_threads with default "1"; with the default, submitted tasks run one at a
     * time in submission order. The size is parsed when the class loads, so a non-numeric value
     * fails class initialisation.
     */
    private static final ExecutorService executorService = ThreadPools
            .newExecutorService("eafc-integrate-project", Integer.parseInt(ConfigHelper.getValueIfEmpty("integrate_project_threads", "1")));

    /**
     * Single shared instance; mutable state lives only in static fields (pool, cache) or in
     * per-call JSON contexts, so callers reach it through getInstance.
     */
    private static final ProjectService INSTANCE = new ProjectService();

    private ProjectService() {
    }

    public static ProjectService getInstance() {
        return INSTANCE;
    }

    /**
     * 策略采集
     * @param projectId
     * @return
     */
    public Map<String, String> execute(Object projectId) {
        // Runs one saved project: builds the period list, checks that org and content entries
        // exist, stamps the last execution time, saves a log per org × period × content on the
        // calling thread, then submits one pool task per org × period. The returned map only
        // reports that tasks were submitted; progress shows in the execution logs. Any exception
        // before submission is logged and returned as the DEAL_SERVICE_IS_FAIL code and
        // description.
        LOGGER.info("开始执行方案,方案ID:{}", projectId);
        Map<String, String> result = new HashMap<>();
        try {
            DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(projectId, "eafc_im_project");
            Object billNo = project.getString("number");
            Object projectName = project.getString("name");
            Object categoryName = project.getDynamicObject("group") != null ? project.getDynamicObject("group").get("name") : "";
            Object desc = project.getString("eafc_desc");

            // eafc_execute_type "1" picks a single period relative to today; otherwise fpy period
            // references take priority, and the eafc date range is the last fallback.
            String executeType = project.getString("eafc_execute_type");
            List<String> periodList = Lists.newArrayList();

            // eafc_period "1" goes back one month, "2" two months, and any other value keeps the
            // current month; the date is formatted yyyy-MM, so a run in March with "2" collects
            // January of the same year, and a run in January with "1" collects December of the
            // previous year.
            if(StringUtil.equals(executeType, "1")) {
                String period = project.getString("eafc_period");
                Date addMonth;
                if(StringUtil.equals(period, "1")) {
                    addMonth = DateUtils.addMonth(new Date(), -1);
                } else if(StringUtil.equals(period, "2")) {
                    addMonth = DateUtils.addMonth(new Date(), -2);
                } else {
                    addMonth = new Date();
                }
                periodList.add(DateUtils.format(addMonth, "yyyy-MM"));
            } else if (null != project.get("fpy_period_start") && null != project.get("fpy_period_end")) {

                // 根据会计期间生成期间
                Object numberStart = project.getDynamicObject("fpy_period_start").get("fpy_number");
                Object numberEnd = project.getDynamicObject("fpy_period_end").get("fpy_number");

                // The end period is loaded in full only to read its period type; the range query
                // below keeps periods of that same type, so start and end are expected to share a
                // type.
                DynamicObject periodEndObj = BusinessDataServiceHelper.loadSingle(
                        project.getDynamicObject("fpy_period_end").get("id"),
                        "fpy_period");

                // fpy_number is compared as stored, so the range covers every period number
                // between the two bounds inclusive; no sort is requested, so periodList keeps the
                // query's row order and its first and last entries are used only in the log line
                // below.
                QFilter qFilter = new QFilter("fpy_number", ">=", numberStart).and("fpy_number", "<=", numberEnd)
                        .and("fpy_periodtype.id", "=", periodEndObj.getDynamicObject("fpy_periodtype").get("id"));

                DynamicObjectCollection query = QueryServiceHelper.query("fpy_period", "fpy_number", qFilter.toArray());
                periodList.addAll(query.stream().map(period -> period.getString("fpy_number")).collect(Collectors.toList()));
            } else {
                // Fallback when neither the relative mode nor fpy period references apply: both
                // dates are cut to yyyy-MM and walked month by month.
                String fperiodStart = DateUtils.format(project.getDate("eafc_period_start"), "yyyy-MM");
                String fperiodEnd =  DateUtils.format(project.getDate("eafc_period_end"), "yyyy-MM");

                YearMonth periodStart = YearMonth.parse(fperiodStart);
                YearMonth periodEnd = YearMonth.parse(fperiodEnd);

                // 最后一期数据要采集 业务含义是结束期间
                periodEnd = periodEnd.plusMonths(1l);

                // Because the end was moved one month forward, the end month is included: start
                // January and end March give January, February and March. The loop stops only when
                // start meets that bound, so it requires a start no later than the end.
                while (!periodStart.equals(periodEnd)) {
                    periodList.add(periodStart.toString());
                    periodStart = periodStart.plusMonths(1);
                }
            }


            // Checked after the periods are built but before any log is written or the last
            // execution time is touched, so a project without orgs leaves no trace beyond this
            // result.
            DynamicObjectCollection orgCollections = project.getDynamicObjectCollection("eafc_entryentity_org");
            if (CollectionUtils.isEmpty(orgCollections)) {
                result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
                result.put("description", ResManager.loadKDString("归档组织为空", "ProjectService_0", "eafc-collect"));
                return result;
            }

            // Same early exit for a project without content entries; nothing has been written yet
            // at this point.
            DynamicObjectCollection contentCollections = project.getDynamicObjectCollection("eafc_entryentity_content");
            if (CollectionUtils.isEmpty(contentCollections)) {
                result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
                result.put("description", ResManager.loadKDString("归档内容为空", "ProjectService_1", "eafc-collect"));
                return result;
            }

            // User and tenant are captured on the calling thread and carried inside the JSON
            // contexts, because the pool threads read them from there rather than from the request
            // context.
            String archivist = RequestContext.get().getUserId();
            String tenantId = RequestContext.get().getTenantId();

            // periodList.get(0) throws on an empty period list, which the outer catch turns into
            // the failure result before any log is saved or the execution time updated.
            LOGGER.info("开始执行方案: 名称{}, 编号:{}, 归档人:{}, 租户:{}, 归档期间范围:{} - {}, 描述:{}",
                    projectName, billNo, RequestContext.get().getUserName(), tenantId, periodList.get(0), periodList.get(periodList.size()-1), desc);

            // Stamped before the logs are created so that executeDelete(Object) can select only
            // logs whose createtime is at or after this moment, that is, the logs of the latest
            // run.
            updateLastExecuteTime(projectId);

            for (DynamicObject orgInfo : orgCollections) {

                String orgNo = orgInfo.getDynamicObject("eafc_arcorg").getString("number");
                String orgName = orgInfo.getDynamicObject("eafc_arcorg").getString("name");
                // An org entry without a book type falls back to the default book type from
                // BookTypeUtil; the same object goes into both the logs and the task context, so
                // getCommonParams sends its number as bookNo.
                DynamicObject bookType = ObjectUtil.defaultIfNull(orgInfo.getDynamicObject("eafc_book_type"), BookTypeUtil.getDefaultBookType());

                for(String period : periodList) {

                    // One batch number per org × period, shared by all contents of that pair;
                    // getProjectExecLog later finds each content's log by this batch number plus
                    // content id and period, and PushStatusService receives it once per task.
                    String batchNum = UUID.randomUuid();

                    // Logs are saved here, on the calling thread, before the task is submitted, so
                    // the task's lookups in getProjectExecLog find them; each starts with status
                    // "4", 0% progress and zero counts from saveProjectExecLog.
                    for (DynamicObject projectContent : contentCollections) {
                        DynamicObject content = BusinessDataServiceHelper.loadSingleFromCache(projectContent.getDynamicObject("eafc_content").get("id"),
                                "eafc_im_content");

                        JSONObject logJson = new JSONObject();
                        logJson.put("categoryName", categoryName);
                        logJson.put("project", project);
                        logJson.put("projectName", projectName);
                        logJson.put("content", content);
                        logJson.put("contentName", ((OrmLocaleValue) content.get("name")).get("zh_CN"));
                        logJson.put("org", orgInfo.getDynamicObject("eafc_arcorg"));
                        logJson.put("bookType", bookType);
                        logJson.put("period", period);
                        logJson.put("batchNum", batchNum);
                        logJson.put("archivist", archivist);
                        saveProjectExecLog(logJson);
                    }

                    // Each task handles every content of one org and period; contents are
                    // regrouped by the content's group id, which is then loaded as the
                    // eafc_im_system id, so each system's data-source configuration is loaded once
                    // per task.
                    executorService.execute(() -> {
                        Map<Object, List<DynamicObject>> collect = contentCollections.stream()
                                .collect(Collectors.groupingBy(content -> {
                                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(content.getDynamicObject("eafc_content").get("id"),
                                            "eafc_im_content");
                                    return dynamicObject.getDynamicObject("group").get("id");
                                }));

                        for (Map.Entry<Object, List<DynamicObject>> map : collect.entrySet()) {
                            Object systemId = map.getKey();
                            DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "eafc_im_system");
                            String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class)
                                    + "://" + system.getString("eafc_ip") + (system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : "");

                            JSONObject interfaceJson = new JSONObject();
                            Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds"
                                    , EafcUtil.getAllFieldSql("eafc_im_ds")
                                    , new QFilter("group.id", "=", systemId).toArray());
                            // Data-source rows of this system are grouped by their type number, so
                            // under each type key (LIST, COUNT, AUTH, DOWNLOAD, PUSHSTATUS) the
                            // context holds a list whose first element is the interface that later
                            // calls use.
                            interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds -> ds.getDynamicObject("eafc_im_dstype").getString("number"))));
                            // A system without a list interface is skipped; the logs already saved
                            // for its contents keep their initial status and 0% progress.
                            if (!interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.LIST.getVal())) {
                                LOGGER.error("未配置数据清单接口,系统:{}", system.getString("name"));
                                continue;
                            }
                            // If the first list interface needs a token but the system has no AUTH
                            // interface, getToken would have no AUTH list to read, so the system
                            // is skipped the same way.
                            if (((DynamicObject) ((List) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.LIST.getVal())).get(0)).getBoolean("eafc_need_auth")
                                    && !interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.AUTH.getVal())) {
                                LOGGER.error("未配置授权接口,系统:{}", system.getString("name"));
                                continue;
                            }
                            // Shared context for every content of this system; callInterface,
                            // getCommonParams, the log writers and saveRequestLog all read their
                            // keys from here.
                            interfaceJson.put("systemId", systemId);
                            interfaceJson.put("tenantId", tenantId);
                            interfaceJson.put("archivist", archivist);
                            interfaceJson.put("project", project);
                            interfaceJson.put("projectName", projectName);
                            interfaceJson.put("categoryName", categoryName);
                            interfaceJson.put("systemName", system.getString("name"));
                            interfaceJson.put("org", orgInfo.getDynamicObject("eafc_arcorg"));
                            interfaceJson.put("orgName", orgName);
                            interfaceJson.put("orgNo", orgNo);
                            interfaceJson.put("bookType", bookType);
                            interfaceJson.put("period", period);
                            interfaceJson.put("batchNum", batchNum);
                            interfaceJson.put("requestPath", requestPath);

                            List<DynamicObject> projectContents = map.getValue();
                            for (DynamicObject projectContent : projectContents) {
                                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(projectContent.getDynamicObject("eafc_content").get("id"),
                                        "eafc_im_content");
                                String contentNo = dynamicObject.getString("number");
                                String contentName = ((OrmLocaleValue) dynamicObject.get("name")).get("zh_CN");
                                // Archive types default to "1"; the private execute and
                                // downloadFile branch on "1" (fetch by URL or download interface),
                                // "2" (print-template path) and "3" (configured file system),
                                // separately for the main file and for appended files.
                                String archivetype = StringUtil.defaultIfEmpty(dynamicObject.getString("eafc_file_archivetype"), "1");
                                String appendArchivetype = StringUtil.defaultIfEmpty(dynamicObject.getString("eafc_append_archivetype"), "1");
                                DynamicObject printTpl = dynamicObject.getDynamicObject("eafc_printtpl");
                                DynamicObject printTplNew = dynamicObject.getDynamicObject("eafc_printtpl_new");
                                DynamicObject fileSystem = dynamicObject.getDynamicObject("eafc_fs");
                                DynamicObject appendFileSystem = dynamicObject.getDynamicObject("eafc_append_fs");
                                Object businessTypeId = dynamicObject.getDynamicObject("eafc_business_type").get("id");
                                DynamicObject businessTypeObj = BusinessDataServiceHelper.loadSingleFromCache(businessTypeId, "eafc_business_type");
                                String eafcBusinesstype = businessTypeObj.getString("eafc_businesstype");

                                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
                                // Maps response field names (eafc_res_ds_param_name) to target
                                // names (eafc_res_param_name); rows with a blank source name are
                                // dropped, and two rows with the same source name make
                                // Collectors.toMap throw IllegalStateException. callInterface uses
                                // this map when the list interface has no output mapping of its
                                // own.
                                Map<String, String> keyMap = entryentity.stream().filter(entry -> StringUtil.isNotBlank(entry.getString("eafc_res_ds_param_name")))
                                        .collect(Collectors.toMap(entry -> entry.getString("eafc_res_ds_param_name"), entry -> entry.getString("eafc_res_param_name")));

                                LOGGER.info("开始执行方案,归档组织名称:{}, 编号:{}, 期属:{}, 批次号:{}, 内容名称:{}, 编码:{}", orgName, orgNo, period, batchNum, contentName, contentNo);

                                JSONObject newInterfaceJson = new JSONObject(interfaceJson);
                                newInterfaceJson.put("content", dynamicObject);
                                newInterfaceJson.put("contentName", contentName);
                                newInterfaceJson.put("contentNo", contentNo);
                                newInterfaceJson.put("contentParam", projectContent.getString("eafc_content_param_tag"));
                                newInterfaceJson.put("archivetype", archivetype);
                                newInterfaceJson.put("appendArchivetype", appendArchivetype);
                                newInterfaceJson.put("printTpl", printTpl);
                                newInterfaceJson.put("printTplNew", printTplNew);
                                newInterfaceJson.put("fileSystem", fileSystem);
                                newInterfaceJson.put("appendFileSystem", appendFileSystem);
                                newInterfaceJson.put("eafcBusinesstype", eafcBusinesstype);
                                newInterfaceJson.put("keyMap", keyMap);

                                // When any mapping row is a main-body row, callInterface and
                                // getInfo return the raw response and the private execute reshapes
                                // each page with TreeMappingTransformer using these entry rows;
                                // otherwise the flat keyMap renaming applies.
                                boolean hasMainBody = entryentity.stream().anyMatch(TreeMappingTransformer::isMainBodyRow);
                                if(hasMainBody) {
                                    newInterfaceJson.put("hasMainBody", true);
                                    newInterfaceJson.put("entryEntities", entryentity);
                                }
                                // Contents of one system run one after another inside this task;
                                // failures during counting and paging are caught in the private
                                // execute and written to that content's log, so such a failure
                                // does not stop the next content.
                                execute(newInterfaceJson);
                            }

                        }

                        // After all systems of the task are done, the integrate status for this
                        // batch and period is pushed on a separate one-off thread that carries the
                        // request context, with process "1".
                        ThreadPools.executeOnceIncludeRequestContext(
                                "PushStatusService",
                                () -> {

                                    Map<String, Object> paramMap = Maps.newHashMap();
                                    paramMap.put("batchNumber", batchNum);
                                    paramMap.put("period", period);
                                    paramMap.put("process", "1");
                                    PushStatusService.pushIntegrateStatus(paramMap);

                                });
                    });
                }
            }

            // Success here means only that every task was submitted; the localised text points the
            // user to the execution log page.
            result.put("errcode", ErrorType.SUCCESS.getErrcode());
            result.put("description", ResManager.loadKDString("操作成功,请在方案执行日志页面查看进度", "ProjectService_2", "eafc-collect"));
        } catch (Exception e) {
            LOGGER.error("方案执行失败", e);
            result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
            result.put("description", ErrorType.DEAL_SERVICE_IS_FAIL.getDescription());
        }
        return result;
    }

    /**
     * 按条件采集
     * @param projects
     * @param orgObjs
     * @param bookType
     * @param periodStart
     * @param periodEnd
     * @return
     */
    public Map<String, String> execute(List<DynamicObject> projects, List<DynamicObject> orgObjs, DynamicObject bookType, DynamicObject periodStart, DynamicObject periodEnd) {
        // Collects by explicit conditions over several projects: every project gets the same fpy
        // period range, the given orgs and the given or default book type. periodStart and
        // periodEnd are read here, before the try, so passing null for either throws to the caller
        // instead of returning an error map.
        LOGGER.info("开始执行方案,方案:{},归档组织:{},机构问题:{},开始期间:{},结束期间:{}",
                projects.stream().map(project -> project.getString("number")).collect(Collectors.toList())
                , orgObjs.stream().map(org -> org.getString("number")).collect(Collectors.toList())
                , bookType != null ? bookType.get("number") : ""
                , periodStart.get("fpy_number")
                , periodEnd.get("fpy_number")
        );
        Map<String, String> result = new HashMap<>();
        try {
            for(DynamicObject project : projects) {
                Object projectId = project.get("id");
                // The project is reloaded from cache by id, so only the id of each passed object
                // matters.
                project = BusinessDataServiceHelper.loadSingleFromCache(projectId, "eafc_im_project");
                Object billNo = project.getString("number");
                Object projectName = project.getString("name");
                Object categoryName = project.getDynamicObject("group") != null ? project.getDynamicObject("group").get("name") : "";
                Object desc = project.getString("eafc_desc");

                List<String> periodList = Lists.newArrayList();

                // 根据会计期间生成期间
                Object numberStart = periodStart.get("fpy_number");
                Object numberEnd = periodEnd.get("fpy_number");

                // Same range query as the single-project execute: periods of the end period's type
                // between the two fpy numbers inclusive, in query order.
                DynamicObject periodEndObj = BusinessDataServiceHelper.loadSingle(
                        periodEnd.get("id"),
                        "fpy_period");

                QFilter qFilter = new QFilter("fpy_number", ">=", numberStart).and("fpy_number", "<=", numberEnd)
                        .and("fpy_periodtype.id", "=", periodEndObj.getDynamicObject("fpy_periodtype").get("id"));

                DynamicObjectCollection query = QueryServiceHelper.query("fpy_period", "fpy_number", qFilter.toArray());
                periodList.addAll(query.stream().map(period -> period.getString("fpy_number")).collect(Collectors.toList()));

                // An empty org list skips every project, after its period query has already run.
                if (CollectionUtils.isEmpty(orgObjs)) {
                    LOGGER.info("归档组织为空1,方案:{}", project.get("number"));
                    continue;
                }

                DynamicObjectCollection contentCollections = project.getDynamicObjectCollection("eafc_entryentity_content");
                if (CollectionUtils.isEmpty(contentCollections)) {
                    LOGGER.info("归档内容为空,方案:{}", project.get("number"));
                    continue;
                }

                final DynamicObject finalProject = project;

                // bookType is the method parameter, so once the default is assigned it stays in
                // place for the following projects; finalBookType exists because the task lambda
                // needs an effectively final reference.
                if(bookType == null) {
                    bookType = BookTypeUtil.getDefaultBookType();
                }

                final DynamicObject finalBookType = bookType;

                List<DynamicObject> newOrgObjs = Lists.newArrayList(orgObjs);
                // Keys have the form orgId_bookTypeId using the single chosen book type, ready to
                // be intersected with the project's own org entries.
                Set<String> orgIds = orgObjs.stream().map(org -> org.get("id") + "_" + finalBookType.get("id")).collect(Collectors.toSet());

                // 指定归档范围
                String ctrlStrategy = project.getString("fpy_ctrlstrategy");
                // Control strategy "2" narrows the requested orgs to those also listed on the
                // project with the same book type; a project org entry without a book type counts
                // as the default book type. Example: requested orgs A and B with book type T and
                // project entries A/T and B/U leave only A. A project with no org entries keeps
                // all requested orgs.
                if("2".equals(ctrlStrategy)) {
                    DynamicObjectCollection orgCollections = project.getDynamicObjectCollection("eafc_entryentity_org");
                    if (CollectionUtils.isNotEmpty(orgCollections)) {
                        Set<String> projectOrgIds = orgCollections.stream().map(org -> org.get("eafc_arcorg.id") + "_" + (org.get("eafc_book_type") != null ? org.get("eafc_book_type.id") : BookTypeUtil.getDefaultBookTypeId())).collect(Collectors.toSet());
                        projectOrgIds.retainAll(orgIds);
                        // Surviving keys are turned back into orgs by the text before the last
                        // "_", each loaded from eafc_arc_org; because the keys come from a Set,
                        // the resulting org order need not match the requested order.
                        newOrgObjs = projectOrgIds.stream().map(id -> BusinessDataServiceHelper.loadSingle(Long.parseLong(StringUtil.substringBeforeLast(id, "_")),
                                "eafc_arc_org")).collect(Collectors.toList());
                    }
                }

                // Either the intersection removed every org or none was given; the project is
                // skipped without touching its last execution time.
                if (CollectionUtils.isEmpty(newOrgObjs)) {
                    LOGGER.info("归档组织为空2,方案:{}", project.get("number"));
                    continue;
                }

                String archivist = RequestContext.get().getUserId();
                String tenantId = RequestContext.get().getTenantId();

                LOGGER.info("开始执行方案: 名称{}, 编号:{}, 归档组织:{}, 机构问题:{}, 归档人:{}, 租户:{}, 归档期间范围:{} - {}, 描述:{}",
                        projectName, billNo, newOrgObjs.stream().map(org -> org.getString("number")).collect(Collectors.toList())
                        , bookType != null ? bookType.get("number") : ""
                        , RequestContext.get().getUserName(), tenantId, periodList.get(0), periodList.get(periodList.size()-1), desc);

                // Stamped per project, only for projects that passed all checks above.
                updateLastExecuteTime(projectId);

                for (DynamicObject org : newOrgObjs) {

                    String orgNo = org.getString("number");
                    String orgName = org.getString("name");
                    // bookType is already non-null at this point, so this keeps the same object
                    // for the log rows of every org.
                    bookType = ObjectUtil.defaultIfNull(bookType, BookTypeUtil.getDefaultBookType());

                    for(String period : periodList) {

                        String batchNum = UUID.randomUuid();

                        for (DynamicObject projectContent : contentCollections) {
                            DynamicObject content = BusinessDataServiceHelper.loadSingleFromCache(projectContent.getDynamicObject("eafc_content").get("id"),
                                    "eafc_im_content");

                            JSONObject logJson = new JSONObject();
                            logJson.put("categoryName", categoryName);
                            logJson.put("project", project);
                            logJson.put("projectName", projectName);
                            logJson.put("content", content);
                            logJson.put("contentName", ((OrmLocaleValue) content.get("name")).get("zh_CN"));
                            logJson.put("org", org);
                            logJson.put("bookType", bookType);
                            logJson.put("period", period);
                            logJson.put("batchNum", batchNum);
                            logJson.put("archivist", archivist);
                            saveProjectExecLog(logJson);
                        }

                        // The task body is wrapped in a try, so a failure while grouping contents
                        // or loading a system is logged with org name and number, period and
                        // batch, and the status push for that batch is then skipped.
                        executorService.execute(() -> {
                            try {

                                LOGGER.info("开始执行方案,归档组织名称:{}, 编号:{}, 期属:{}, 批次号:{}", orgName, orgNo, period, batchNum);

                                Map<Object, List<DynamicObject>> collect = contentCollections.stream()
                                        .collect(Collectors.groupingBy(content -> {
                                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(content.getDynamicObject("eafc_content").get("id"),
                                                    "eafc_im_content");
                                            return dynamicObject.getDynamicObject("group").get("id");
                                        }));

                                for (Map.Entry<Object, List<DynamicObject>> map : collect.entrySet()) {
                                    Object systemId = map.getKey();
                                    DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(systemId, "eafc_im_system");
                                    String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class)
                                            + "://" + system.getString("eafc_ip") + (system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : "");

                                    JSONObject interfaceJson = new JSONObject();
                                    Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds"
                                            , EafcUtil.getAllFieldSql("eafc_im_ds")
                                            , new QFilter("group.id", "=", systemId).toArray());
                                    interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds -> ds.getDynamicObject("eafc_im_dstype").getString("number"))));
                                    if (!interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.LIST.getVal())) {
                                        LOGGER.error("未配置数据清单接口,系统:{}", system.getString("name"));
                                        continue;
                                    }
                                    if (((DynamicObject) ((List) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.LIST.getVal())).get(0)).getBoolean("eafc_need_auth")
                                            && !interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.AUTH.getVal())) {
                                        LOGGER.error("未配置授权接口,系统:{}", system.getString("name"));
                                        continue;
                                    }
                                    interfaceJson.put("systemId", systemId);
                                    interfaceJson.put("tenantId", tenantId);
                                    interfaceJson.put("archivist", archivist);
                                    // The reloaded project is passed through finalProject because
                                    // the loop variable is reassigned and cannot be captured by
                                    // the lambda.
                                    interfaceJson.put("project", finalProject);
                                    interfaceJson.put("projectName", projectName);
                                    interfaceJson.put("categoryName", categoryName);
                                    interfaceJson.put("systemName", system.getString("name"));
                                    interfaceJson.put("org", org);
                                    interfaceJson.put("orgName", orgName);
                                    interfaceJson.put("orgNo", orgNo);
                                    interfaceJson.put("bookType", finalBookType);
                                    interfaceJson.put("period", period);
                                    interfaceJson.put("batchNum", batchNum);
                                    interfaceJson.put("requestPath", requestPath);

                                    List<DynamicObject> projectContents = map.getValue();
                                    for (DynamicObject projectContent : projectContents) {
                                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(projectContent.getDynamicObject("eafc_content").get("id"),
                                                "eafc_im_content");
                                        String contentNo = dynamicObject.getString("number");
                                        String contentName = ((OrmLocaleValue) dynamicObject.get("name")).get("zh_CN");
                                        String archivetype = StringUtil.defaultIfEmpty(dynamicObject.getString("eafc_file_archivetype"), "1");
                                        String appendArchivetype = StringUtil.defaultIfEmpty(dynamicObject.getString("eafc_append_archivetype"), "1");
                                        DynamicObject printTpl = dynamicObject.getDynamicObject("eafc_printtpl");
                                        DynamicObject printTplNew = dynamicObject.getDynamicObject("eafc_printtpl_new");
                                        DynamicObject fileSystem = dynamicObject.getDynamicObject("eafc_fs");
                                        DynamicObject appendFileSystem = dynamicObject.getDynamicObject("eafc_append_fs");
                                        Object businessTypeId = dynamicObject.getDynamicObject("eafc_business_type").get("id");
                                        DynamicObject businessTypeObj = BusinessDataServiceHelper.loadSingleFromCache(businessTypeId, "eafc_business_type");
                                        String eafcBusinesstype = businessTypeObj.getString("eafc_businesstype");

                                        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
                                        Map<String, String> keyMap = entryentity.stream().filter(entry -> StringUtil.isNotBlank(entry.getString("eafc_res_ds_param_name")))
                                                .collect(Collectors.toMap(entry -> entry.getString("eafc_res_ds_param_name"), entry -> entry.getString("eafc_res_param_name")));

                                        LOGGER.info("开始执行方案,归档组织名称:{}, 编号:{}, 期属:{}, 批次号:{}, 内容名称:{}, 编码:{}", orgName, orgNo, period, batchNum, contentName, contentNo);

                                        JSONObject newInterfaceJson = new JSONObject(interfaceJson);
                                        newInterfaceJson.put("content", dynamicObject);
                                        newInterfaceJson.put("contentName", contentName);
                                        newInterfaceJson.put("contentNo", contentNo);
                                        newInterfaceJson.put("contentParam",  projectContent.getString("eafc_content_param_tag"));
                                        newInterfaceJson.put("archivetype", archivetype);
                                        newInterfaceJson.put("appendArchivetype", appendArchivetype);
                                        newInterfaceJson.put("printTpl", printTpl);
                                        newInterfaceJson.put("printTplNew", printTplNew);
                                        newInterfaceJson.put("fileSystem", fileSystem);
                                        newInterfaceJson.put("appendFileSystem", appendFileSystem);
                                        newInterfaceJson.put("eafcBusinesstype", eafcBusinesstype);
                                        newInterfaceJson.put("keyMap", keyMap);

                                        boolean hasMainBody = entryentity.stream().anyMatch(TreeMappingTransformer::isMainBodyRow);
                                        if(hasMainBody) {
                                            newInterfaceJson.put("hasMainBody", true);
                                            newInterfaceJson.put("entryEntities", entryentity);
                                        }
                                        execute(newInterfaceJson);
                                    }

                                }

                                ThreadPools.executeOnceIncludeRequestContext(
                                        "PushStatusService",
                                        () -> {

                                            Map<String, Object> paramMap = Maps.newHashMap();
                                            paramMap.put("batchNumber", batchNum);
                                            paramMap.put("period", period);
                                            paramMap.put("process", "1");
                                            PushStatusService.pushIntegrateStatus(paramMap);

                                        });
                            } catch (Exception e) {
                                LOGGER.error(String.format("方案执行失败,归档组织名称:%s, 编号:%s, 期属:%s, 批次号:%s", orgName, orgNo, period, batchNum), e);
                            }
                        });

                    }

                }
            }

            // Success means every eligible project had its logs saved and tasks submitted; skipped
            // projects are visible only in the log output.
            result.put("errcode",  ErrorType.SUCCESS.getErrcode());
            result.put("description", ResManager.loadKDString("操作成功", "ProjectService_3", "eafc-collect"));
        } catch (Exception e) {
            LOGGER.error("方案执行失败", e);
            result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
            result.put("description", ErrorType.DEAL_SERVICE_IS_FAIL.getDescription());
        }
        return result;
    }

    //==================================================
    // API触发执行
    //==================================================

    /**
     * API触发采集: 跳过方案约束，直接按集成系统+归档组织+会计期间+资源内容执行数据捕获
     *
     * @param orgObjs    归档组织动态对象列表
     * @param bookType   机构问题
     * @param periodObj  会计期间
     * @param system     集成系统
     * @param contents   资源内容列表
     * @return 执行结果（errcode/description/batchNumber）
     */
    public Map<String, String> executeApiTrigger(List<DynamicObject> orgObjs,
                                                  DynamicObject bookType,
                                                  DynamicObject periodObj,
                                                  DynamicObject system,
                                                  List<DynamicObject> contents) {
        // Collects without a project: one system, one period, the given orgs and the given content
        // objects. Each org gets its own batch number, a log per content with no project and a
        // fixed project name, and one pool task; the result carries only the batch number of the
        // last org, or null when orgObjs is empty.
        Map<String, String> result = new HashMap<>();
        try {
            // Captured here because the pool threads read tenant and user from the JSON context,
            // not from the request.
            String tenantId = RequestContext.get().getTenantId();
            String archivist = RequestContext.get().getUserId();
            String systemName = system.getString("name");
            Object systemId = system.get("id");

            // 构建请求路径
            String requestPath = EnumUtils.getEnumValue(system.getInt("eafc_http_protocol"), IntegrateEnum.RequestHeaderEnum.class)
                    + "://" + system.getString("eafc_ip")
                    + (system.getInt("eafc_port") != 0 ? ":" + system.getInt("eafc_port") : "");

            // 加载数据源接口
            JSONObject interfaceJson = new JSONObject();
            Map<Object, DynamicObject> dsMap = BusinessDataServiceHelper.loadFromCache("eafc_im_ds",
                    EafcUtil.getAllFieldSql("eafc_im_ds"), new QFilter("group.id", "=", systemId).toArray());
            interfaceJson.putAll(dsMap.values().stream().collect(Collectors.groupingBy(ds -> ds.getDynamicObject("eafc_im_dstype").getString("number"))));
            // Only the list interface is checked here; a missing AUTH interface surfaces later,
            // when the first call needing a token reaches getToken.
            if (!interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.LIST.getVal())) {
                result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
                result.put("description", "集成系统【" + systemName + "】未配置数据清单接口");
                return result;
            }

            interfaceJson.put("systemId", systemId);
            interfaceJson.put("tenantId", tenantId);
            interfaceJson.put("archivist", archivist);
            interfaceJson.put("systemName", systemName);
            // bookType is taken as given; getCommonParams omits bookNo when it is null.
            interfaceJson.put("bookType", bookType);
            interfaceJson.put("requestPath", requestPath);

            String lastBatchNum = null;

            // 对每个组织+资源组合执行采集
            for (DynamicObject org : orgObjs) {
                String orgNo = org.getString("number");
                String orgName = org.getString("name");
                String period = periodObj.getString("fpy_number");
                // Each org gets its own batch, so PushStatusService is called once per org, and
                // that org's logs are found by this batch plus content id and period.
                String batchNum = UUID.randomUuid();
                lastBatchNum = batchNum;

                // 记录执行日志
                for (DynamicObject content : contents) {
                    JSONObject logJson = new JSONObject();
                    logJson.put("categoryName", systemName);
                    logJson.put("project", null);
                    logJson.put("projectName", "API触发");
                    logJson.put("content", content);
                    logJson.put("contentName", ((OrmLocaleValue) content.get("name")).get("zh_CN"));
                    logJson.put("org", org);
                    logJson.put("bookType", bookType);
                    logJson.put("period", period);
                    logJson.put("batchNum", batchNum);
                    logJson.put("archivist", archivist);
                    saveProjectExecLog(logJson);
                }

                // 异步执行采集
                JSONObject baseJson = new JSONObject(interfaceJson);
                baseJson.put("org", org);
                baseJson.put("orgName", orgName);
                baseJson.put("orgNo", orgNo);
                baseJson.put("period", period);
                baseJson.put("batchNum", batchNum);

                // One task per org runs every content of that org in order and then pushes the
                // batch status; an exception anywhere in the task is logged with org, period and
                // batch and ends that org's task.
                executorService.execute(() -> {
                    try {
                        for (DynamicObject content : contents) {
                            String contentNo = content.getString("number");
                            String contentName = ((OrmLocaleValue) content.get("name")).get("zh_CN");
                            String archivetype = StringUtil.defaultIfEmpty(content.getString("eafc_file_archivetype"), "1");
                            String appendArchivetype = StringUtil.defaultIfEmpty(content.getString("eafc_append_archivetype"), "1");
                            DynamicObject printTpl = content.getDynamicObject("eafc_printtpl");
                            DynamicObject printTplNew = content.getDynamicObject("eafc_printtpl_new");
                            DynamicObject fileSystem = content.getDynamicObject("eafc_fs");
                            DynamicObject appendFileSystem = content.getDynamicObject("eafc_append_fs");
                            Object businessTypeId = content.getDynamicObject("eafc_business_type").get("id");
                            DynamicObject businessTypeObj = BusinessDataServiceHelper.loadSingleFromCache(businessTypeId, "eafc_business_type");
                            String eafcBusinesstype = businessTypeObj.getString("eafc_businesstype");

                            DynamicObjectCollection entryentity = content.getDynamicObjectCollection("eafc_entryentity");
                            Map<String, String> keyMap = entryentity.stream().filter(entry -> StringUtil.isNotBlank(entry.getString("eafc_res_ds_param_name")))
                                    .collect(Collectors.toMap(entry -> entry.getString("eafc_res_ds_param_name"), entry -> entry.getString("eafc_res_param_name")));

                            LOGGER.info("API触发执行, 归档组织:{}, 编号:{}, 期属:{}, 批次号:{}, 内容:{}, 编码:{}",
                                    orgName, orgNo, period, batchNum, contentName, contentNo);

                            JSONObject newInterfaceJson = new JSONObject(baseJson);
                            newInterfaceJson.put("content", content);
                            newInterfaceJson.put("contentName", contentName);
                            newInterfaceJson.put("contentNo", contentNo);
                            // An empty contentParam means getInfo sends an empty ids value and the
                            // XML file names carry no timestamp suffix.
                            newInterfaceJson.put("contentParam", "");
                            newInterfaceJson.put("archivetype", archivetype);
                            newInterfaceJson.put("appendArchivetype", appendArchivetype);
                            newInterfaceJson.put("printTpl", printTpl);
                            newInterfaceJson.put("printTplNew", printTplNew);
                            newInterfaceJson.put("fileSystem", fileSystem);
                            newInterfaceJson.put("appendFileSystem", appendFileSystem);
                            newInterfaceJson.put("eafcBusinesstype", eafcBusinesstype);
                            newInterfaceJson.put("keyMap", keyMap);

                            boolean hasMainBody = entryentity.stream().anyMatch(TreeMappingTransformer::isMainBodyRow);
                            if (hasMainBody) {
                                newInterfaceJson.put("hasMainBody", true);
                                newInterfaceJson.put("entryEntities", entryentity);
                            }
                            execute(newInterfaceJson);
                        }

                        // 推送集成状态
                        ThreadPools.executeOnceIncludeRequestContext("PushStatusService", () -> {
                            Map<String, Object> paramMap = Maps.newHashMap();
                            paramMap.put("batchNumber", batchNum);
                            paramMap.put("period", period);
                            paramMap.put("process", "1");
                            PushStatusService.pushIntegrateStatus(paramMap);
                        });
                    } catch (Exception e) {
                        LOGGER.error("API触发执行失败, org={}, period={}, batch={}", orgName, period, batchNum, e);
                    }
                });
            }

            result.put("errcode", ErrorType.SUCCESS.getErrcode());
            result.put("description", "API触发执行已提交,请在资料捕获列表查看进度");
            // With several orgs only the last batch number is returned, although each org ran
            // under its own batch.
            result.put("batchNumber", lastBatchNum);

        } catch (Exception e) {
            LOGGER.error("API触发执行失败", e);
            result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
            result.put("description", "API触发执行失败: " + e.getMessage());
        }
        return result;
    }

    /**
     * 重新采集
     * @param billIds
     */
    public void reExecute(List<Object> billIds) {
        // Re-collects given base bills: bills are grouped by org and book type, their earlier
        // sub-log rows are regrouped by org, book type, content and period, and each group becomes
        // a new saved project limited to that one period and content, with the bill ids as content
        // parameter; each saved project then runs through execute(Object). Exceptions are only
        // logged, since the method returns nothing.
        LOGGER.info("开始重新采集,billIds:{}", billIds);
        try {
            DynamicObjectCollection baseBillCollection = QueryServiceHelper.query("eafc_base_bill", "eafc_arcorg.id,eafc_book_type.id,eafc_uniqueid",
                    new QFilter("id", "in", billIds).toArray());
            // Group key is orgId_bookTypeId from the base bill; both parts are parsed back with
            // Long.parseLong below, so each bill needs an org id and a book type id that parse as
            // numbers.
            Map<String, List<DynamicObject>> baseBillMap = baseBillCollection.stream()
                    .collect(Collectors.groupingBy(baseBill -> String.format("%s_%s", baseBill.getString("eafc_arcorg.id"), baseBill.getString("eafc_book_type.id"))));
            baseBillMap.forEach((key1, value1) -> {
                String[] split1 = key1.split("_");
                Map<String, List<String>> map = Maps.newHashMap();
                // Sub-logs store the external bill id, which matches the base bill's
                // eafc_uniqueid, so that value drives the in-filter.
                QFilter qFilter = new QFilter("eafc_billid", "in", value1.stream().map(v -> v.getString("eafc_uniqueid")).toArray())
                        .and("eafc_arcorg.id", "=", Long.parseLong(split1[0]))
                        .and("eafc_book_type.id", "=", Long.parseLong(split1[1]));
                // Grouping by the five fields collapses repeated sub-log rows, so each bill
                // appears once per content, org, period and book type however many runs logged it.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_im_proj_exec_sub_log",
                        "id,eafc_billid,eafc_content.id,eafc_arcorg.id,eafc_period,eafc_book_type.id", qFilter.toArray(), "id desc")
                        .groupBy(new String[]{"eafc_billid", "eafc_content.id", "eafc_arcorg.id", "eafc_period", "eafc_book_type.id"}).finish()) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // Key form orgId_bookTypeId_contentId_period; a stored book type id of "0"
                        // is replaced by the default book type id, so org 101, book type 0,
                        // content 303 and period P give 101_D_303_P when D is the default id. The
                        // split below relies on no part containing "_".
                        String key = String.format("%s_%s_%s_%s", row.getString("eafc_arcorg.id"), !"0".equals(row.getString("eafc_book_type.id")) ? row.getString("eafc_book_type.id") : BookTypeUtil.getDefaultBookTypeId(), row.getString("eafc_content.id"), row.getString("eafc_period"));
                        // Bill ids collect under their key, so the one project built per key
                        // requests all of them at once.
                        if (map.containsKey(key)) {
                            map.get(key).add(row.getString("eafc_billid"));
                        } else {
                            List<String> list = Lists.newArrayList();
                            list.add(row.getString("eafc_billid"));
                            map.put(key, list);
                        }
                    }
                }

                List<DynamicObject> projects = Lists.newArrayList();

                map.forEach((key, value) -> {
                    String[] split = key.split("_");
                    String orgId = split[0];
                    String bookTypeId = split[1];
                    String contentId = split[2];
                    String period = split[3];
                    // Each part is reloaded as a full object because the new project's entry rows
                    // need the objects, not just the ids.
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.parseLong(orgId), "eafc_arc_org");
                    DynamicObject bookType = BusinessDataServiceHelper.loadSingle(Long.parseLong(bookTypeId), "eafc_book_type");
                    DynamicObject content = BusinessDataServiceHelper.loadSingle(Long.parseLong(contentId), "eafc_im_content");

                    DynamicObject project = BusinessDataServiceHelper.newDynamicObject("eafc_im_project");
                    // The project number is the current time in milliseconds as text; the name
                    // combines org, book type, content and period through a localised pattern.
                    project.set("number", System.currentTimeMillis() + "");
                    project.set("name", String.format(ResManager.loadKDString("重新采集-%s_%s_%s_%s", "ProjectService_4", "eafc-collect"), org.getString("name"), bookType.getString("name"), content.getString("name"), period));
                    // Any execute type other than "1" with both fpy period fields set makes
                    // execute(Object) take the fpy range branch, here a range of exactly this one
                    // period.
                    project.set("eafc_execute_type", "2");
                    // The period is found by number alone; if no row matches, this key is skipped
                    // and its bills are not re-collected.
                    DynamicObject periodObj = BusinessDataServiceHelper.loadSingle(
                            "fpy_period",
                            EafcUtil.getAllFieldSql("fpy_period"),
                            new QFilter[]{new QFilter("fpy_number", "=", period)}
                    );
                    // return leaves only the current forEach lambda call, so the remaining keys
                    // are still processed.
                    if(periodObj == null) {
                        LOGGER.info("重新采集会计期间不存在:{}", period);
                        return;
                    }
                    project.set("fpy_period_start", periodObj);
                    project.set("fpy_period_end", periodObj);
                    project.set("status", "C");
                    DynamicObjectCollection entryentityOrg = project.getDynamicObjectCollection("eafc_entryentity_org");
                    DynamicObjectType orgType = entryentityOrg.getDynamicObjectType();
                    DynamicObject entryOrg = new DynamicObject(orgType);
                    entryOrg.set("eafc_arcorg", org);
                    entryOrg.set("eafc_book_type", bookType);
                    entryentityOrg.add(entryOrg);
                    DynamicObjectCollection entryentityContent = project.getDynamicObjectCollection("eafc_entryentity_content");
                    DynamicObjectType contentType = entryentityContent.getDynamicObjectType();
                    DynamicObject entryContent = new DynamicObject(contentType);
                    entryContent.set("eafc_content", content);
                    entryentityContent.add(entryContent);
                    // Bill ids are joined with commas; the short field keeps at most 100
                    // characters for display and the _tag field keeps the full list, which
                    // execute(Object) reads as contentParam and getInfo sends as ids. Three bills
                    // a, b and c give "a,b,c" in both fields.
                    String contentParam = StringUtil.join(value, ",");
                    entryContent.set("eafc_content_param", contentParam.substring(0, Math.min(contentParam.length(), 100)));
                    entryContent.set("eafc_content_param_tag", contentParam);

                    projects.add(project);
                });

                // All projects of one org/book-type group are saved together before running,
                // because execute(Object) loads them by id; each call only submits tasks and
                // returns, so this loop does not wait for collection to finish.
                if (!projects.isEmpty()) {
                    SaveServiceHelper.save(projects.toArray(new DynamicObject[0]));
                    projects.stream().map(DataEntityBase::getPkValue).forEach(projectId -> {
                        Map<String, String> result = execute(projectId);
                        LOGGER.info("方案执行结果:{},方案id:{}", result, projectId);
                    });
                }
            });
        } catch (Exception e) {
            LOGGER.error("重新采集失败", e);
        }
    }

    /**
     * 执行反归档
     * @param projectId
     * @return
     */
    public Map<String, String> executeDelete(Object projectId) {
        // Reverses the latest run of one project: takes its logs created at or after the project's
        // last execution time with status "2" and a positive success count, and sends their
        // sub-logs with status "0" to IntegrateService.isRepeatArchive in pages of 500 ids.
        LOGGER.info("开始执行反归档,方案ID:{}", projectId);
        Map<String, String> result = new HashMap<>();
        try {
            // Only the last execution time is read, as the lower bound for the log createtime
            // filter below.
            DynamicObject project = QueryServiceHelper.queryOne("eafc_im_project", "eafc_lastexecutetime", new QFilter[]{new QFilter("id", "=", projectId)});
            QFilter logFilter = new QFilter("eafc_project.id", "=", projectId)
                    .and("eafc_exec_status", "=", "2")
                    .and("eafc_sucess_count", ">", 0)
                    .and("createtime", ">=", project.getDate("eafc_lastexecutetime"));
            DynamicObjectCollection execLogCollection = QueryServiceHelper.query("eafc_im_project_exec_log",
                    "id,eafc_period,eafc_arcorg.number,eafc_arcorg.name,eafc_content.eafc_business_type.eafc_businesstype," +
                            "eafc_book_type.number,eafc_book_type.name" ,
                    logFilter.toArray());
            // The exception carries the localised message to the caller through the catch block,
            // where it is appended to the failure description.
            if(execLogCollection.isEmpty()) {
                throw new Exception(ResManager.loadKDString("没有反归档的数据", "ProjectService_5", "eafc-collect"));
            }

            for (DynamicObject execLog : execLogCollection) {

                // Sub-log status "0" is the value saveProjectExecSubLog writes for each collected
                // record.
                QFilter subLogFilter = new QFilter("eafc_pro_logid", "=", execLog.get("id"))
                        .and("eafc_status", "=", "0");

                List<Object> subLogPkIds =
                        QueryServiceHelper.queryPrimaryKeys("eafc_im_proj_exec_sub_log"
                                , subLogFilter.toArray(), null, -1);

                // DataPagerExecHelper splits the primary keys into pages of 500 and calls
                // pageProvideList once per page with that page's ids.
                DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(subLogPkIds, 500, new HashMap<>());

                dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                        DynamicObjectCollection subLogObjs =
                                QueryServiceHelper.query("eafc_im_proj_exec_sub_log",
                                        "eafc_billid,eafc_content",
                                        new QFilter[]{new QFilter("id", "in", idList)});

                        Map<String, Object> paramMap = new HashMap<>();
                        // The content id, and from it the data source, is taken from the first row
                        // of the page only; get(0) requires a non-empty page.
                        Long contentId = subLogObjs.get(0).getLong("eafc_content");

                        paramMap.put("accountBookNo", execLog.getString("eafc_arcorg.number"));
                        paramMap.put("accountBookName", execLog.getString("eafc_arcorg.name"));
                        paramMap.put("institutionIssuesNo", execLog.getString("eafc_book_type.number"));
                        paramMap.put("institutionIssuesName", execLog.getString("eafc_book_type.name"));
                        paramMap.put("period", execLog.getString("eafc_period"));
                        paramMap.put("businessType", execLog.getString("eafc_content.eafc_business_type.eafc_businesstype"));
                        // Bill ids of the page go out as one comma-separated string, together with
                        // org, book type, period and business type taken from the parent log.
                        paramMap.put("billids", StringUtil.join(subLogObjs.stream().map(obj -> obj.getString("eafc_billid")).toArray(), ","));
                        paramMap.put("archivist", RequestContext.get().getUserName());

                        // A null or 0 content id leaves dataSource out of the request; otherwise
                        // the content's group name is sent.
                        if(null != contentId && 0l != contentId) {
                            DynamicObject content = QueryServiceHelper.queryOne("eafc_im_content", "group.name",
                                    new QFilter[]{new QFilter("id", "=", contentId)});
                            String dataSource = content.getString("group.name");
                            paramMap.put("dataSource", dataSource);
                        }

                        // The result map is not examined here, so a rejected page is not reflected
                        // in this method's result.
                        new IntegrateService().isRepeatArchive(paramMap);
                    }
                });

            }

            result.put("errcode", ErrorType.SUCCESS.getErrcode());
            result.put("description", ResManager.loadKDString("操作成功,请在在线接收日志中查看记录", "ProjectService_6", "eafc-collect"));
        } catch (Exception e) {
            LOGGER.error("执行反归档失败", e);
            result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
            result.put("description", ResManager.loadKDString("执行反归档失败:", "ProjectService_7", "eafc-collect") + e.getMessage());
        }
        return result;
    }

    /**
     * 执行反归档
     * @param logIds
     */
    public Map<String, String> executeDelete(Object[] logIds) {
        // Reverses selected execution logs: for each log id, its sub-logs with status "0" are sent
        // in pages of 500 to isRepeatArchive, and every page first gets its own new execution log
        // with status VAR_6, so the reversal is tracked apart from the source log.
        LOGGER.info("开始执行反归档,方案日志ID:{}", logIds);
        Map<String, String> result = new HashMap<>();
        try {
            for (Object logId : logIds) {
                QFilter subLogFilter = new QFilter("eafc_pro_logid", "=", logId)
                        .and("eafc_status", "=", "0");

                List<Object> subLogPkIds =
                        QueryServiceHelper.queryPrimaryKeys("eafc_im_proj_exec_sub_log"
                                , subLogFilter.toArray(), null, -1);


                DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(subLogPkIds, 500, new HashMap<>());
                dataHelper.execProvidePager(new IDataPagerExec<Object>() {
                    @Override
                    public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                        DynamicObjectCollection subLogObjs =
                                QueryServiceHelper.query("eafc_im_proj_exec_sub_log",
                                        "eafc_project.id,eafc_billid,eafc_content.id,eafc_content.eafc_business_type.eafc_businesstype," +
                                                "eafc_content.group.name,eafc_arcorg.id,eafc_arcorg.number,eafc_arcorg.name,eafc_book_type.number," +
                                                "eafc_book_type.id,eafc_book_type.name,eafc_period",
                                        new QFilter[]{new QFilter("id", "in", idList)});

                        // Project, org, book type, content and period of the new log all come from
                        // the first sub-log of the page; the org is loaded as a full object while
                        // the others are set by id.
                        DynamicObject deleteLogObj = BusinessDataServiceHelper.newDynamicObject("eafc_im_project_exec_log");
                        deleteLogObj.set("eafc_project", subLogObjs.get(0).get("eafc_project.id"));
                        deleteLogObj.set("eafc_arcorg", BusinessDataServiceHelper.loadSingle(subLogObjs.get(0).get("eafc_arcorg.id"),
                                "eafc_arc_org"));
                        deleteLogObj.set("eafc_book_type", subLogObjs.get(0).get("eafc_book_type.id"));
                        deleteLogObj.set("eafc_content", subLogObjs.get(0).get("eafc_content.id"));
                        deleteLogObj.set("eafc_period", subLogObjs.get(0).get("eafc_period"));
                        deleteLogObj.set("eafc_exec_status", EafcImProjectExecLogConstant.ExecStatus.VAR_6.getValue());

                        // A fresh batch number per page, stored on the new log and sent to
                        // isRepeatArchive as batchNumber.
                        String batchNumber = UUID.randomUuid();
                        deleteLogObj.set("eafc_batch_num", batchNumber);
                        deleteLogObj.set("eafc_exec_progress", "-");
                        deleteLogObj.set("eafc_total_count", subLogObjs.size());
                        deleteLogObj.set("eafc_sucess_count", 0);
                        deleteLogObj.set("eafc_fail_count", 0);
                        deleteLogObj.set("creator", RequestContext.get().getUserId());
                        deleteLogObj.set("createtime", new Date());
                        deleteLogObj.set("modifytime", new Date());

                        // If the new log cannot be saved, the page is skipped with only a log
                        // line; later pages and log ids still run.
                        OperationResult result = SaveServiceHelper.saveOperate("eafc_im_project_exec_log",
                                new DynamicObject[]{deleteLogObj}, OperateOption.create());
                        if(!result.isSuccess()) {
                            String errMsg = StringUtil.join(result.getAllErrorOrValidateInfo().stream().map(item -> item.getMessage()).collect(Collectors.toList()), ",");
                            LOGGER.info("保存方案执行日志失败:{}", errMsg);
                            return;
                        }

                        Map<String, Object> paramMap = new HashMap<>();

                        paramMap.put("accountBookNo", subLogObjs.get(0).getString("eafc_arcorg.number"));
                        paramMap.put("accountBookName", subLogObjs.get(0).getString("eafc_arcorg.name"));
                        paramMap.put("institutionIssuesNo", subLogObjs.get(0).getString("eafc_book_type.number"));
                        paramMap.put("institutionIssuesName", subLogObjs.get(0).getString("eafc_book_type.name"));
                        paramMap.put("period", subLogObjs.get(0).getString("eafc_period"));
                        paramMap.put("businessType", subLogObjs.get(0).getString("eafc_content.eafc_business_type.eafc_businesstype"));
                        paramMap.put("billids", StringUtil.join(subLogObjs.stream().map(obj -> obj.getString("eafc_billid")).toArray(), ","));
                        paramMap.put("archivist", RequestContext.get().getUserName());
                        paramMap.put("dataSource", subLogObjs.get(0).getString("eafc_content.group.name"));
                        paramMap.put("batchNumber", batchNumber);
                        // projectLogId links the reversal to the new log, srcProjectLogId to the
                        // log the user selected.
                        paramMap.put("projectLogId", result.getSuccessPkIds().get(0));
                        paramMap.put("srcProjectLogId", logId);

                        Map<String, Object> resultMap = new IntegrateService().isRepeatArchive(paramMap);

                        // On any errcode other than SUCCESS the new log is marked VAR_10 at 100%
                        // and one failure sub-log per bill is written; on success nothing more is
                        // written here, so the new log keeps VAR_6 and progress "-".
                        if(!ErrorType.SUCCESS.getErrcode().equals(resultMap.get("errcode"))) {
                            deleteLogObj.set("eafc_exec_status", EafcImProjectExecLogConstant.ExecStatus.VAR_10.getValue());
                            deleteLogObj.set("eafc_sucess_count", 0);
                            deleteLogObj.set("eafc_exec_progress", "100%");

                            // 保存失败原因到明细中 给明细挂载一个父级
                            List<DynamicObject> deleteSubLogs = Lists.newArrayListWithExpectedSize(subLogObjs.size());
                            // Failure sub-logs hang under the new log through eafc_pro_logid and
                            // carry status "1" plus the returned description in both the short and
                            // _tag fields.
                            for (DynamicObject subLogObj : subLogObjs) {
                                DynamicObject deleteSubLog = BusinessDataServiceHelper.newDynamicObject("eafc_im_proj_exec_sub_log");
                                deleteSubLog.set("eafc_pro_logid", result.getSuccessPkIds().get(0));
                                deleteSubLog.set("eafc_project", subLogObj.get("eafc_project.id"));
                                deleteSubLog.set("eafc_content", subLogObj.get("eafc_content.id"));
                                deleteSubLog.set("eafc_arcorg", BusinessDataServiceHelper.loadSingle(subLogObj.get("eafc_arcorg.id"),
                                        "eafc_arc_org"));
                                deleteSubLog.set("eafc_book_type", subLogObj.get("eafc_book_type.id"));
                                deleteSubLog.set("eafc_period", subLogObj.get("eafc_period"));
                                deleteSubLog.set("eafc_billid", subLogObj.getString("eafc_billid"));
                                deleteSubLog.set("eafc_status", "1");
                                deleteSubLog.set("fpy_desc", resultMap.get("description"));
                                deleteSubLog.set("fpy_desc_tag", resultMap.get("description"));
                                deleteSubLog.set("creator", RequestContext.get().getUserId());
                                Date now = new Date();
                                deleteSubLog.set("createtime", now);
                                deleteSubLog.set("modifytime", now);

                                deleteSubLogs.add(deleteSubLog);
                            }

                            if (deleteSubLogs.size() > 0) {
                                SaveServiceHelper.save(deleteSubLogs.toArray(new DynamicObject[0]));
                            }

                            // Writes the VAR_10 status, zero success count and 100% progress set
                            // above.
                            SaveServiceHelper.save(new DynamicObject[]{deleteLogObj});
                        }
                    }
                });

            }

            result.put("errcode", ErrorType.SUCCESS.getErrcode());
            result.put("description", ResManager.loadKDString("操作成功", "ProjectService_8", "eafc-collect"));
        } catch (Exception e) {
            LOGGER.error("执行反归档失败", e);
            result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
            result.put("description", ResManager.loadKDString("执行反归档失败:", "ProjectService_7", "eafc-collect") + e.getMessage());
        }
        return result;
    }


    /**
     * Collects one content for one org, book type and period from a context built by a caller. It
     * finds the content's log, returns early if that log is stopped, prepares file-system services
     * for archive type "3", reads the expected total, then pages through the list interface until
     * a short or empty page, uploading files and one XML file per page and updating progress.
     * Failures inside the paging go to the log at 100% with the message.
     */
    private void execute(JSONObject interfaceJson) {
        String orgNo = interfaceJson.getString("orgNo");
        String orgName = interfaceJson.getString("orgName");
        String period = interfaceJson.getString("period");
        String contentName = interfaceJson.getString("contentName");

        String archivetype = interfaceJson.getString("archivetype");
        String appendArchivetype = interfaceJson.getString("appendArchivetype");
        DynamicObject printTpl = (DynamicObject)interfaceJson.get("printTpl");
        DynamicObject printTplNew = (DynamicObject)interfaceJson.get("printTplNew");
        DynamicObject fileSystem = (DynamicObject)interfaceJson.get("fileSystem");
        DynamicObject appendFileSystem = (DynamicObject)interfaceJson.get("appendFileSystem");
        String batchNum = interfaceJson.getString("batchNum");
        String eafcBusinesstype = interfaceJson.getString("eafcBusinesstype");

        // Page size per business type, stored in the context so getInfo sends it and the loop
        // below can detect the last page.
        int pageSize = getPageSize(eafcBusinesstype);
        interfaceJson.put("pageSize", pageSize);

        // The log must already exist, saved by the caller under this batch, content and period; it
        // is located by those three values.
        DynamicObject logObj = getProjectExecLog(interfaceJson);
        // A stopped log: nothing is fetched or updated.
        if(isStopped(logObj)) {
            LOGGER.info("任务已终止");
            return;
        }

        // logId in the context lets saveProjectExecSubLog attach each record's sub-log to this
        // log.
        Object logId = logObj.get("id");
        interfaceJson.put("logId", logId);

        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failCount = new AtomicInteger(0);

        FileSystemService fileSystemService = null;
        // A file-system service is built only for archive type "3" with a configured file system;
        // downloadFile uses this one for main files and the append one for the other files.
        if(StringUtil.equals(archivetype, "3") && null != fileSystem) {
            DynamicObject fs = BusinessDataServiceHelper.loadSingleFromCache(fileSystem.get("id"), "eafc_im_fs");
            fileSystemService = FileSystemFactory.getFileSystemService(buildFileSystem(fs));
        }

        FileSystemService appendFileSystemService = null;
        if(StringUtil.equals(appendArchivetype, "3") && null != appendFileSystem) {
            DynamicObject fs = BusinessDataServiceHelper.loadSingleFromCache(appendFileSystem.get("id"), "eafc_im_fs");
            appendFileSystemService = FileSystemFactory.getFileSystemService(buildFileSystem(fs));
        }

        IntegrateService integrateService = new IntegrateService();
        boolean isFinish = false;
        int currentPage = CURRENT_PAGE;
        int totalCount = 0;
        try {

            // getCount returns -1 when no count interface exists; 0 means nothing to collect, so
            // the loop is skipped and the log goes straight to 100% with zero totals, which
            // updateProjectExecLog records as status "5".
            totalCount = getCount(interfaceJson);
            if(totalCount == 0) {
                isFinish = true;
            }

            while (!isFinish) {

                // The status is reread before every page, so a stop request takes effect between
                // pages; returning here leaves the log as the stopper set it, and the finally
                // block still closes the file-system services.
                logObj = BusinessDataServiceHelper.loadSingleFromCache(logId, "eafc_im_project_exec_log", "eafc_exec_status");
                if(isStopped(logObj)) {
                    LOGGER.info("任务已终止");
                    return;
                }

                JSONObject infoJson = getInfo(currentPage, interfaceJson);
                if(interfaceJson.containsKey("hasMainBody") && interfaceJson.getBooleanValue("hasMainBody")) {
                    infoJson = transformByTreeMapping(infoJson, interfaceJson);
                }

                // An empty page ends the loop without writing anything for it.
                if (CollectionUtils.isEmpty(infoJson.getJSONArray("data"))) {
                    isFinish = true;
                    continue;
                }

                // A page shorter than pageSize is still processed but marks the last round. With
                // pageSize 100 and 250 records, pages 1 and 2 are full and page 3 holds 50; with
                // exactly 200 records a third, empty request is needed to stop.
                if(infoJson.getJSONArray("data").size() != pageSize) {
                    isFinish = true;
                }

                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("accountBookNo", orgNo);
                paramMap.put("accountBookName", orgName);
                // The book type in the context must be non-null here, since its number and name
                // are read directly.
                paramMap.put("institutionIssuesNo", ((DynamicObject)interfaceJson.get("bookType")).getString("number"));
                paramMap.put("institutionIssuesName", ((DynamicObject)interfaceJson.get("bookType")).getString("name"));
                paramMap.put("period", period);
                paramMap.put("batchNumber", batchNum);
                paramMap.put("businessType", eafcBusinesstype);

                // Archive types other than "2" fetch attached files as usual; type "2" needs a
                // print template, preferring eafc_printtpl_new over eafc_printtpl, passes its
                // number in infoJson, and makes downloadFile treat every file as an appended file.
                if(!StringUtil.equals(archivetype, "2")) {
                    downloadFile(interfaceJson, integrateService, infoJson, paramMap, fileSystemService, appendFileSystemService, false);
                } else {
                    String printTplNumber = null;
                    if(null != printTplNew) {
                        printTplNumber = printTplNew.getString("number");
                    } else if(null != printTpl) {
                        printTplNumber = printTpl.getString("number");
                    } else {
                        // Without either template this exception ends the content's paging and the
                        // message is written to the log.
                        throw new Exception(ResManager.loadKDString("未配置打印模板", "ProjectService_9", "eafc-collect"));
                    }
                    infoJson.put("printTplNumber", printTplNumber);
                    downloadFile(interfaceJson, integrateService, infoJson, paramMap, fileSystemService, appendFileSystemService, true);
                }

                // XML name is content name, period and page number, plus a yyyyMMddHHmmss stamp
                // when a content parameter is set; content C, period P, page 2 and no parameter
                // give "C_P_2.xml".
                paramMap.put("fileName", contentName + "_" + period + "_" + currentPage +
                        (StringUtil.isBlank(interfaceJson.getString("contentParam")) ? "" : "_" + DateUtils.getDate("yyyyMMddHHmmss")) + ".xml");

                infoJson.put("integrateSystem", interfaceJson.getString("systemName"));

                LOGGER.info("调用生成xml文件接口开始, 数据：{}, 参数:{}", infoJson.getJSONArray("data").size(), paramMap);
                // Files of the page are uploaded before the XML, since downloadFile runs first and
                // throws on the first failed file.
                integrateService.createXmlAndUpload(infoJson, paramMap);
                // Success counts records of the page, not files.
                successCount.addAndGet(infoJson.getJSONArray("data").size());
                // Without a count interface the total stays -1 until a page reports totalElements;
                // the first page that does fixes the total.
                if(totalCount == -1 && StringUtil.isNotEmpty(infoJson.get("totalElements"))) {
                    totalCount = infoJson.getIntValue("totalElements");
                }
                // Sub-logs are written only after the XML upload succeeded; their status "0" makes
                // them candidates for later reversal.
                saveProjectExecSubLog(interfaceJson, infoJson.getJSONArray("data"), paramMap.get("fileName").toString());
                // With a known total, progress is min(min(page × pageSize, total) × 100 / total,
                // 99) percent in integer arithmetic: pageSize 100 and total 250 give 40%, 80%,
                // then 99%. Without a total it is the page number as percent while the page is
                // below pageSize, else 99%. 100% is written only after the loop.
                updateProjectExecLog(logId,
                        totalCount > 0 ? (Math.min(Math.min(currentPage * pageSize, totalCount) * 100 / totalCount, 99) + "%") : currentPage < pageSize ? currentPage + "%" : "99%",
                        totalCount, successCount.get(), failCount.get(), "");

                currentPage++;

            }

            // 未配置总数接口时，以实际采集数作为总数
            totalCount = totalCount != -1 ? totalCount : successCount.get();
            LOGGER.info("该组织:{}在期属:{}下应归档内容:{}数量为{}", orgName, period, contentName, totalCount);
            // If no total was ever known, the collected count has become the total for this final
            // 100% write.
            updateProjectExecLog(logId, "100%", totalCount, successCount.get(), failCount.get(), "");

        } catch (Exception e) {
            // On failure the log still reaches 100% with the counts so far and the exception
            // message; updateProjectExecLog then sets status "0" if any record succeeded and "5"
            // otherwise.
            LOGGER.error("该组织:{}在期属:{}下应归档内容:{},执行失败", orgName, period, contentName, e);
            updateProjectExecLog(logId, "100%", totalCount, successCount.get(), failCount.get(), e.getMessage());
        } finally {
            // Runs also after the early returns inside the try, so services opened for this
            // content do not outlive it.
            if(null != fileSystemService) {
                fileSystemService.close();
            }
            if(null != appendFileSystemService) {
                appendFileSystemService.close();
            }
        }

    }

    /**
     * 采集文件
     * @param interfaceJson
     * @param integrateService
     * @param infoJson
     * @param paramMap
     * @param fileSystemService
     * @param appendFileSystemService
     * @throws Exception
     */
    private void downloadFile(JSONObject interfaceJson, IntegrateService integrateService, JSONObject infoJson, Map<String, Object> paramMap, FileSystemService fileSystemService, FileSystemService appendFileSystemService, boolean isPrint) throws Exception {
        // Fetches every attached file of every record on the page and uploads it through
        // IntegrateService. newParamMap is a copy of the page parameters, reused for all files,
        // with fileName, file or filePath overwritten per file. The first file of a record uses
        // the main archive type and file system unless isPrint is set; all others use the append
        // settings.
        Map<String, Object> newParamMap = Maps.newHashMap(paramMap);

        JSONArray dataJson = infoJson.getJSONArray("data");
        for (Object archiveInfoObj : dataJson) {
            JSONObject info = (JSONObject) archiveInfoObj;
            // Records whose file value is missing, not an array, or empty contribute no uploads.
            if (null != info.get("file") && (info.get("file") instanceof JSONArray) ) {
                if(info.getJSONArray("file").size() == 0) {
                    continue;
                }

                // Sorting needs an isMainFile value on every entry, since a null one makes the
                // comparator throw and aborts the page. After sorting, the entry with the smallest
                // isMainFile value comes first and takes the main-file settings, so values 1, 0
                // become 0, 1.
                JSONArray fileArr = info.getJSONArray("file");
                // 按是否主文件升序排列
                fileArr.sort(Comparator.comparing(a -> ((JSONObject) a).getInteger("isMainFile")));

                for (int i = 0; i < fileArr.size(); i++) {
                    JSONObject fileInfoJsonObj = (JSONObject) fileArr.get(i);
                    String fileName = fileInfoJsonObj.getString("fileName");
                    Integer isMainFile = fileInfoJsonObj.getInteger("isMainFile");

                    String url = fileInfoJsonObj.getString("download");

                    newParamMap.put("fileName", fileName);

                    File tempFile = null;
                    StopWatch stopWatch = new StopWatch();
                    try {
                        stopWatch.start();

                        // Index 0 selects the main archive type only for non-print pages; in print
                        // mode every file, the first included, uses appendArchivetype.
                        String archivetype = (i == 0 && !isPrint) ? interfaceJson.getString("archivetype") : interfaceJson.getString("appendArchivetype");
                        if(StringUtil.equals(archivetype, "1")) {
                            // Type "1" with an http or https URL downloads directly; the temp file
                            // takes the extension after the last dot of the file name so the
                            // upload keeps the right suffix.
                            if(StringUtil.isNotBlank(url) && url.startsWith("http")) {
                                String pre = StringUtil.substringAfterLast(fileName, ".");
                                tempFile = File.createTempFile("temp", "." + pre);
                                // A raw file name inside the URL is percent-encoded, with "+" and
                                // spaces turned into "%20", so "a b.pdf" becomes "a%20b.pdf" in
                                // the URL.
                                if(url.contains(fileName)) {
                                    String encode = URLEncoder.encode(fileName, "utf-8");
                                    encode = encode.replace("+", "%20").replace(" ", "%20");
                                    url = url.replace(fileName, encode);
                                }
                                download(url, tempFile);

                                LOGGER.info("根据url下载文件,url:{},fileName:{},size:{}", url, fileName, tempFile.length());
                            } else {
                                // 判断是否配置文件下载接口 如果没有 抛出异常
                                if(null == interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.DOWNLOAD.getVal())) {
                                    // Without a usable URL the download interface is required; it
                                    // is looked up under the DOWNLOAD type key that the callers
                                    // copied from the system's data sources.
                                    throw new KDBizException(ResManager.loadKDString("文件下载地址为空且未配置文件下载接口",
                                            "ProjectService_10", "eafc-collect"));
                                }

                                // downLoad calls the system's download interface with file name
                                // and isMainFile and returns a temp file.
                                tempFile = downLoad(fileName, isMainFile, interfaceJson);
                                LOGGER.info("根据接口下载文件,fileName:{},size:{}", fileName, tempFile.length());
                            }
                        } else {

                            // Other archive types read from a file-system service: the main one
                            // for the first non-print file, the append one otherwise. A blank URL
                            // or a missing service fails this file.
                            FileSystemService fsService = (i == 0 && !isPrint) ? fileSystemService : appendFileSystemService;
                            if(!StringUtil.isNotBlank(url) || null == fsService) {
                                throw new KDBizException(ResManager.loadKDString("文件下载地址为空", "ProjectService_11", "eafc-collect"));
                            }
                            // For services other than TenantServiceImpl the object at url is
                            // streamed into a temp file and uploaded below; for TenantServiceImpl
                            // no temp file is made and the URL is passed to upload as filePath.
                            if(!(fsService instanceof TenantServiceImpl)) {
                                String pre = StringUtil.substringAfterLast(fileName, ".");
                                tempFile = File.createTempFile("temp", "." + pre);
                                try (OutputStream outputStream = Files.newOutputStream(tempFile.toPath())) {
                                    fsService.getObject(url, outputStream);
                                }
                                LOGGER.info("根据文件服务器下载文件,url:{},fileName:{},size:{}", url, fileName, tempFile.length());
                            } else {
                                newParamMap.put("filePath", url);
                                integrateService.upload(newParamMap);
                                LOGGER.info("根据星瀚多租户下载文件,url:{},fileName:{}", url, fileName);
                            }
                        }

                        // Only a downloaded temp file is uploaded here; the TenantServiceImpl
                        // branch has already uploaded.
                        if (tempFile != null) {
                            newParamMap.put("file", tempFile);
                            integrateService.upload(newParamMap);
                        }
                    } catch (Exception e) {
                        // Any failure is rethrown with the file name, ending the whole page; the
                        // private execute then writes the message to the log.
                        LOGGER.error("下载文件失败,fileName:{}, Exp:{}", fileName, e);
                        throw new Exception("下载文件失败,fileName:" + fileName + ", Exp:" + e.getMessage());
                    } finally {
                        stopWatch.stop();
                        LOGGER.info("下载文件,url:{},fileName:{},耗时:{}ms", url, fileName, stopWatch.getTime());

                        // The temp file is deleted whether or not the upload succeeded.
                        if(null != tempFile) {
                            tempFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Streams an HTTP GET response into tempFile. The output file is opened before the request, so
     * a failed request leaves an empty file for the caller to delete; any status other than 200
     * throws with the code, and the response is closed in finally with close errors only logged.
     */
    public void download(String url, File tempFile) throws Exception {
        CloseableHttpResponse httpResponse = null;

        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
            httpResponse = HttpClientUtil.doHttpsGetHttpEntity(url, "utf-8");
            if(httpResponse.getStatusLine().getStatusCode() != 200) {
                throw new KDBizException(ResManager.loadKDString("下载请求返回异常,返回码:", "ProjectService_12", "eafc-collect") + httpResponse.getStatusLine().getStatusCode());
            }
            IOUtils.copy(httpResponse.getEntity().getContent(), fileOutputStream);
        } finally {
            if (httpResponse != null) {
                try {
                    httpResponse.close();
                } catch (Exception e) {
                    LOGGER.warn("关闭HTTP响应时异常(可忽略),url:{},异常:{}", url, e.getMessage());
                }
            }
        }
    }

    /**
     * 获取token
     * @param tenantId
     * @param requestPath
     * @param interfaceJson
     * @return
     */
    private String getToken(String tenantId, String requestPath, JSONObject interfaceJson, boolean isSecondAuth) throws Exception {
        // Returns an access token for the system's AUTH interfaces, from the shared cache when
        // present. AUTH rows split into those that need a token and those that don't, and the
        // first of each is used. The plain one is chosen when it exists and either no
        // token-needing row exists or isSecondAuth is set; otherwise the token-needing one is, and
        // Objects.requireNonNull throws if it is absent.
        List<DynamicObject> interfaceObjs = (List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.AUTH.getVal());
        List<DynamicObject> noNeedAuthInterfaceObjs = interfaceObjs.stream().filter(ds -> !ds.getBoolean("eafc_need_auth")).collect(Collectors.toList());
        List<DynamicObject> needAuthInterfaceObjs = interfaceObjs.stream().filter(ds -> ds.getBoolean("eafc_need_auth")).collect(Collectors.toList());

        DynamicObject noNeedAuthInterfaceObj = CollectionUtils.isNotEmpty(noNeedAuthInterfaceObjs) ? noNeedAuthInterfaceObjs.get(0) : null;
        DynamicObject needAuthInterfaceObj = CollectionUtils.isNotEmpty(needAuthInterfaceObjs) ? needAuthInterfaceObjs.get(0) : null;

        // Example: AUTH rows X (plain) and Y (needs a token). A normal call uses Y's key and calls
        // Y; since Y needs a token, callInterface calls getToken again with isSecondAuth, which
        // uses X's key and calls X. Different keys give different locks, so the nested call does
        // not wait on the outer lock.
        String redisKey = "eafc:" + tenantId + ":im:token:" + (null != noNeedAuthInterfaceObj && (null == needAuthInterfaceObj || isSecondAuth) ? noNeedAuthInterfaceObj.get("id") : Objects.requireNonNull(needAuthInterfaceObj).get("id"));
        // The distributed lock on the cache key lets only one caller per key fetch a token; the
        // others wait and then find it in the cache.
        DLock dLock = DLock.create(redisKey);
        try {
            dLock.lock();
            // Checked after taking the lock so a token fetched by another node while this one
            // waited is reused.
            String token = (String) CACHE.get(redisKey);
            if(!StringUtil.isEmpty(token)) {
                return token;
            }

            JSONObject defaultParams = new JSONObject();
            defaultParams.put("tenantId", tenantId);
            defaultParams.put("rootPath", requestPath);

            String result;
            if(null != noNeedAuthInterfaceObj && (null == needAuthInterfaceObj || isSecondAuth)) {
                result = callInterface(noNeedAuthInterfaceObj, interfaceJson, defaultParams);
            } else if(null != noNeedAuthInterfaceObj && null != needAuthInterfaceObj) {
                result = callInterface(needAuthInterfaceObj, interfaceJson, defaultParams);
            } else {
                LOGGER.info("授权接口配置错误");
                return null;
            }

            JSONObject tokenResultJson = JSONObject.parseObject(result);

            // The token is read from accessToken at the top level, else from data.accessToken.
            token = tokenResultJson.getString("accessToken");
            if(StringUtil.isEmpty(token) && null != tokenResultJson.getJSONObject("data")) {
                token = tokenResultJson.getJSONObject("data").getString("accessToken");
            }
            if(!StringUtil.isEmpty(token)) {
                // Cached for expiresTime minus 60 only when expiresTime is positive, so 7200 is
                // stored as 7140. Without a positive expiry the token is returned but not cached,
                // and the next call fetches again.
                int expiresTime = tokenResultJson.getIntValue("expiresTime");
                if(expiresTime > 0) {
                    CACHE.put(redisKey, token, (expiresTime - 60)); // 提前1分钟过期
                }
                return token;
            }

            LOGGER.info("获取token失败");
            return null;
        } finally {
            // Released in finally, also after the early returns above.
            dLock.unlock();
        }
    }

    /**
     * 获取应归档总数
     * @param interfaceJson
     * @return
     */
    public Integer getCount(JSONObject interfaceJson) throws Exception {
        // Returns the expected record count: -1 when no COUNT interface is configured, otherwise
        // the integer under "data" of the first COUNT interface's response.
        if(!interfaceJson.containsKey(IntegrateEnum.InterfaceTypeEnum.COUNT.getVal())) {
            LOGGER.info("未配置应归总数接口");
            return -1;
        }
        DynamicObject interfaceObj = ((List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.COUNT.getVal())).get(0);
        String result = callInterface(interfaceObj, interfaceJson, getCommonParams(interfaceJson));
        JSONObject resultJson = JSONObject.parseObject(result);

        // 解析数据项
        if (CollectionUtils.isNotEmpty(resultJson.getJSONArray("item"))) {
            // An "item" array in the count response is passed to ShouldCollectDataHelper with
            // period, org number, book type number, business type and system name.
            ShouldCollectDataHelper.handleItems(interfaceJson.getString("period"),
                    interfaceJson.getString("orgNo"), ((DynamicObject) interfaceJson.get("bookType")).getString("number"),
                    interfaceJson.getInteger("eafcBusinesstype"), resultJson.getJSONArray("item"),
                    interfaceJson.getString("systemName"));
        }

        // A response without "data" gives null, which fails when unboxed into the int total in the
        // private execute and ends that content with the error logged.
        return resultJson.getInteger("data");
    }

    /**
     * 获取清单
     * @param currentPage
     * @param interfaceJson
     * @return
     * @throws Exception
     */
    private JSONObject getInfo(Integer currentPage, JSONObject interfaceJson) throws Exception {
        // Requests one page from the first LIST interface with the common parameters plus
        // currentPage, pageSize and the content parameter as ids.
        JSONObject defaultParams = getCommonParams(interfaceJson);
        defaultParams.put("currentPage", currentPage);
        defaultParams.put("pageSize", interfaceJson.getIntValue("pageSize"));
        defaultParams.put("ids", interfaceJson.getString("contentParam"));

        DynamicObject interfaceObj = ((List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.LIST.getVal())).get(0);
        String result = callInterface(interfaceObj, interfaceJson, defaultParams);
        JSONObject jsonObject = JSONObject.parseObject(result);

        // In main-body mode the raw response is returned unchecked, for TreeMappingTransformer to
        // reshape.
        if(interfaceJson.containsKey("hasMainBody") && interfaceJson.getBooleanValue("hasMainBody")) {
            return jsonObject;
        }

        // Otherwise "data" must be a JSON array; anything else fails the content with this
        // message.
        if (null == jsonObject.get("data") || !(jsonObject.get("data") instanceof JSONArray)) {
            throw new Exception("接口返回的格式不对");
        }

        // Parsed again from the same string, so the caller gets an object separate from the one
        // checked above.
        return JSONObject.parseObject(result);
    }

    /**
     * 推送状态
     * @param interfaceJson
     * @param requestParam
     * @return
     * @throws Exception
     */
    public JSONObject pushStatus(JSONObject interfaceJson, JSONObject requestParam) throws Exception {
        // Sends requestParam to the system's first PUSHSTATUS interface; callInterface replaces
        // the configured body with requestParam for that type, and the parsed response is
        // returned.
        JSONObject defaultParams = new JSONObject();
        defaultParams.put("tenantId", interfaceJson.get("tenantId"));
        defaultParams.put("rootPath", interfaceJson.get("requestPath"));
        defaultParams.put("requestParam", requestParam);

        DynamicObject interfaceObj = ((List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.PUSHSTATUS.getVal())).get(0);
        String result = callInterface(interfaceObj, interfaceJson, defaultParams);
        return JSONObject.parseObject(result);
    }

    /**
     * 下载文件
     * @param fileName
     * @param isMainFile
     * @param interfaceJson
     * @return
     * @throws Exception
     */
    public File downLoad(String fileName, Integer isMainFile, JSONObject interfaceJson) throws Exception {
        // Fetches one file through the first DOWNLOAD interface; the common parameters plus
        // fileName and isMainFile feed the configured request body.
        JSONObject defaultParams = getCommonParams(interfaceJson);
        defaultParams.put("fileName", fileName);
        defaultParams.put("isMainFile", isMainFile);

        DynamicObject interfaceObj = ((List<DynamicObject>) interfaceJson.get(IntegrateEnum.InterfaceTypeEnum.DOWNLOAD.getVal())).get(0);
        return downloadFile(interfaceObj, interfaceJson, defaultParams);
    }

    /**
     * 公共请求参数
     * @param interfaceJson
     * @return
     */
    private JSONObject getCommonParams(JSONObject interfaceJson) {
        // Parameters most interfaces share: org number, period, content number as doctype, base
        // URL, tenant and, when a book type is present, its number. getParams looks values up here
        // by each row's parameter name.
        JSONObject defaultParams = new JSONObject();
        defaultParams.put("organizationNo", interfaceJson.get("orgNo"));
        defaultParams.put("period", interfaceJson.get("period"));
        defaultParams.put("doctype", interfaceJson.get("contentNo"));
        defaultParams.put("rootPath", interfaceJson.get("requestPath"));
        defaultParams.put("tenantId", interfaceJson.get("tenantId"));
        if(null != interfaceJson.get("bookType")) {
            defaultParams.put("bookNo", ((DynamicObject) interfaceJson.get("bookType")).get("number"));
        }

        return defaultParams;
    }

    /**
     * Calls one configured interface and returns the response text. A token is added when the
     * interface needs one, {{name}} variables from ConnectorAuthTokenService are substituted in
     * URL, headers and template parameters, the body is built by getParams, a JSON POST or SOAP
     * request is sent, a request log is saved, and unless main-body mode applies the response keys
     * are renamed.
     */
    private String callInterface(DynamicObject interfaceObj, JSONObject interfaceJson, JSONObject defaultParams) throws Exception {
        String url = interfaceObj.get("eafc_request_url").toString();
        Object requestType = interfaceObj.get("eafc_request_type");
        String requestTypeName = EnumUtils.getEnumValue(Integer.parseInt(requestType + ""),
                IntegrateEnum.RequestTypeEnum.class);
        Object interfaceName = interfaceObj.get("name");
        Object interfaceType = interfaceObj.get("eafc_interface_type");
        boolean needAuth = interfaceObj.getBoolean("eafc_need_auth");
        if(needAuth) {
            // isSecondAuth is true when this interface is itself an AUTH interface, so getToken
            // then uses the plain AUTH interface for its token.
            String token = getToken(defaultParams.getString("tenantId"),
                    defaultParams.getString("rootPath"), interfaceJson,
                    interfaceObj.getDynamicObject("eafc_im_dstype").getInt("number") == IntegrateEnum.InterfaceTypeEnum.AUTH.getVal());
            defaultParams.put("accessToken", token);
            // A URL ending in "=" gets the token appended: "/list?token=" becomes "/list?token=T"
            // for token T.
            if(url.endsWith("=")) {
                url = url + token;
            }
        }

        // Resolved after the token is put into defaultParams, so accessToken is among the external
        // values passed to ConnectorAuthTokenService.
        Map<String, String> authVars = resolveAuthVariables(interfaceJson, defaultParams);

        // 拼接URL后，用授权变量模板替换请求路径中的 {{key}}
        String rootPath = defaultParams.getString("rootPath");
        String realPath = rootPath + url;
        if (realPath.contains("{{") && authVars != null && !authVars.isEmpty()) {
            String originalPath = realPath;
            realPath = ConnectorAuthTokenService.replaceVariables(realPath, authVars);
            if (!originalPath.equals(realPath)) {
                LOGGER.info("[URL模板替换] {} → {}", originalPath, realPath);
            }
        }

        LOGGER.info("接口信息: 接口名称:{}, 是否需要授权:{}, 请求方式:{}, 请求路径:{}", interfaceName, needAuth, requestTypeName, realPath);

        JSONObject params = getParams(defaultParams, interfaceObj, authVars);

        // Status pushes send requestParam unchanged instead of the configured body.
        if(IntegrateEnum.InterfaceTypeEnum.PUSHSTATUS.getVal() == interfaceObj.getDynamicObject("eafc_im_dstype").getInt("number")) {
            params = defaultParams.getJSONObject("requestParam");
        }

        // Header values may contain {{name}} variables; two rows with the same header name make
        // Collectors.toMap throw.
        Map<String, String> headerMap = interfaceObj.getDynamicObjectCollection("fpy_entryentity_header")
                .stream().collect(Collectors.toMap(entry -> entry.getString("fpy_req_header_name"), entry ->
                        ConnectorAuthTokenService.replaceVariables(entry.getString("fpy_req_header_value"), authVars)));

        LOGGER.info("获取数据请求参数:{},请求头:{}", params.toJSONString(), headerMap.keySet());
        String resultStr = null;
        String failInfo = null;
        StopWatch watch = new StopWatch();
        try {
            watch.start();
            // eafc_interface_type "1" posts the JSON body; any other value builds a SOAP envelope
            // from the params, sends it with eafc_soap_action or else namespace plus method as the
            // action, converts the XML reply to JSON and takes Envelope.Body as the result text.
            if ("1".equals(interfaceType)) {
                resultStr = HttpClientUtil.doPostException(realPath, params.toJSONString(), headerMap, "utf-8");
            } else {
                String method = interfaceObj.get("eafc_ws_method") + "";
                String soapXml = XmlUtils.getSoapXml(params, interfaceObj.get("eafc_soap_type") + "",
                        interfaceObj.get("eafc_ws_namespace") + "", interfaceObj.get("eafc_ws_method") + "");
                String result = HttpClientUtil.doPostSoap(realPath, soapXml, interfaceObj.get("eafc_soap_type") + "",
                        StringUtil.isNotEmpty(interfaceObj.get("eafc_soap_action")) ? interfaceObj.get("eafc_soap_action").toString() : interfaceObj.get("eafc_ws_namespace") + method, method, headerMap);
                if (null != result) {
                    JSONObject jsonObject = XmltoJson.xml2Json(result);
                    resultStr = (String) jsonObject.getJSONObject("Envelope").get("Body");
                }
            }
        } catch (Exception e) {
            // The original exception is replaced by one naming the interface; only its message is
            // kept.
            failInfo = e.getMessage();
            throw new Exception("请求" + interfaceName + "接口失败：" + failInfo);
        } finally {
            // The request log is written for success and failure alike, with the duration in
            // milliseconds.
            watch.stop();
            saveRequestLog(interfaceJson, interfaceName.toString(), realPath, params.toJSONString(), resultStr, failInfo, watch.getTime());
        }

        // Main-body mode returns the raw text so TreeMappingTransformer sees the original keys.
        if(interfaceJson.containsKey("hasMainBody") && interfaceJson.getBooleanValue("hasMainBody")) {
            return resultStr;
        }

        // Renaming uses the interface's own output rows; only when it has none does it fall back
        // to the content's keyMap from the context.
        DynamicObjectCollection entryentityOut = interfaceObj.getDynamicObjectCollection("eafc_entryentity_out");
        Map<String, String> keyMap = entryentityOut.stream().filter(entry -> StringUtil.isNotBlank(entry.getString("eafc_res_ds_param_name")))
                .collect(Collectors.toMap(entry -> entry.getString("eafc_res_ds_param_name"), entry -> entry.getString("eafc_res_param_name")));
        if(keyMap.isEmpty()) {
            keyMap.putAll((Map<String, String>)interfaceJson.get("keyMap"));
        }

        // Renaming rebuilds the JSON, so the returned text is reserialised: {"no":"1"} with the
        // mapping no to billid becomes {"billid":"1"}.
        if(!keyMap.isEmpty()) {
            resultStr = JSON.toJSONString(changeJsonObj(JSON.parseObject(resultStr), keyMap));
            return resultStr;
        }

        return resultStr;
    }

    /**
     * Like callInterface but writes the response body to a temp file and returns it, calling
     * getToken with isSecondAuth false. The content's fpy_encryption flag means the HTTP body is
     * Base64 text and is decoded before writing; SOAP replies are always decoded from Base64 in
     * Envelope.Body. The temp file exists before the request, so a null HTTP response or an empty
     * SOAP body yields an empty file.
     */
    private File downloadFile(DynamicObject interfaceObj, JSONObject interfaceJson, JSONObject defaultParams) throws Exception {

        String url = interfaceObj.get("eafc_request_url").toString();
        Object requestType = interfaceObj.get("eafc_request_type");
        String requestTypeName = EnumUtils.getEnumValue(Integer.parseInt(requestType + ""),
                IntegrateEnum.RequestTypeEnum.class);
        Object interfaceName = interfaceObj.get("name");
        Object interfaceType = interfaceObj.get("eafc_interface_type");
        boolean needAuth = interfaceObj.getBoolean("eafc_need_auth");
        boolean encryption = ((DynamicObject)interfaceJson.get("content")).getBoolean("fpy_encryption");
        if(needAuth) {
            String token = getToken(defaultParams.getString("tenantId"), defaultParams.getString("rootPath"), interfaceJson, false);
            defaultParams.put("accessToken", token);
            if(url.endsWith("=")) {
                url = url + token;
            }
        }
        Map<String, String> authVars = resolveAuthVariables(interfaceJson, defaultParams);
        String rootPath = defaultParams.getString("rootPath");
        String realPath = rootPath + url;
        if (realPath.contains("{{") && authVars != null && !authVars.isEmpty()) {
            String originalPath = realPath;
            realPath = ConnectorAuthTokenService.replaceVariables(realPath, authVars);
            if (!originalPath.equals(realPath)) {
                LOGGER.info("[URL模板替换] {} → {}", originalPath, realPath);
            }
        }
        LOGGER.info("接口信息: 接口名称:{}, 是否需要授权:{}, 请求方式:{}, 请求路径:{}", interfaceName, needAuth, requestTypeName, realPath);
        JSONObject params = getParams(defaultParams, interfaceObj, authVars);
        Map<String, String> headerMap = interfaceObj.getDynamicObjectCollection("fpy_entryentity_header")
                .stream().collect(Collectors.toMap(entry -> entry.getString("fpy_req_header_name"), entry ->
                        ConnectorAuthTokenService.replaceVariables(entry.getString("fpy_req_header_value"), authVars)));

        LOGGER.info("获取数据请求参数:{},请求头:{}", params.toJSONString(), headerMap.keySet());

        InputStream in = null;
        String pre = StringUtil.substringAfterLast(defaultParams.getString("fileName"), ".");
        File tempFile = File.createTempFile("temp", "." + pre); // temp 最少三个字符
        String failInfo = null;
        StopWatch watch = new StopWatch();
        watch.start();
        try {
            // eafc_interface_type "1" uses a plain POST returning the response entity;
            // try-with-resources closes the response after copying.
            if ("1".equals(interfaceType)) {
                try(CloseableHttpResponse httpResponse = HttpClientUtil.doPostInputException(realPath, params.toJSONString(), headerMap)) {
                    if(null != httpResponse) {
                        if(!encryption) {
                            in = httpResponse.getEntity().getContent();
                            FileUtils.copyInputStreamToFile(in, tempFile);
                        } else {
                            // base64解码
                            byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
                            byte[] decodedBytes = Base64.decodeBase64(bytes);
                            FileUtils.writeByteArrayToFile(tempFile, decodedBytes);
                        }
                    }
                }
            } else {
                String method = interfaceObj.get("eafc_ws_method") + "";
                String soapXml = XmlUtils.getSoapXml(params, interfaceObj.get("eafc_soap_type") + "",
                        interfaceObj.get("eafc_ws_namespace") + "", interfaceObj.get("eafc_ws_method") + "");
                String result = HttpClientUtil.doPostSoap(realPath, soapXml, interfaceObj.get("eafc_soap_type") + "",
                        StringUtil.isNotEmpty(interfaceObj.get("eafc_soap_action")) ? interfaceObj.get("eafc_soap_action").toString() : interfaceObj.get("eafc_ws_namespace") + method, method, headerMap);
                if (null != result) {
                    JSONObject jsonObject = XmltoJson.xml2Json(result);
                    if(StringUtil.isNotEmpty(jsonObject.getJSONObject("Envelope").get("Body"))) {
                        try {
                          byte[] buffer = Base64.decodeBase64(jsonObject.getJSONObject("Envelope").get("Body") + "");
                          in = new ByteArrayInputStream(buffer);
                          FileUtils.copyInputStreamToFile(in, tempFile);
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                }
            }
        } catch (Exception e) {
            failInfo = e.getMessage();
            throw new Exception("请求" + interfaceName + "接口失败：" + failInfo);
        } finally {
            // The request log stores the temp file size as its result text instead of the body; a
            // failed request logs the size written so far.
            watch.stop();
            saveRequestLog(interfaceJson, interfaceName.toString(), realPath, params.toJSONString(), tempFile.length() + "", failInfo, watch.getTime());
            // Only the input stream is closed here; the temp file goes to the caller, who deletes
            // it after upload.
            if(null != in) {
                in.close();
            }
        }

        return tempFile;
    }

    /** 匹配 {{变量名}} 模板的正则 */
    private static final Pattern TEMPLATE_VAR_PATTERN = Pattern.compile("^\\{\\{([^{}\\s]+)\\}\\}$");

    /**
     * 解析授权变量，转为 Map&lt;变量名, 当前值&gt;，
     * 供请求头/请求体/请求路径模板替换使用。
     *
     * @param interfaceJson 方案级上下文（取 systemId）
     * @param defaultParams 外部参数
     * @return 授权变量 Map；无 systemId 或解析异常时返回空 Map
     */
    private Map<String, String> resolveAuthVariables(JSONObject interfaceJson, JSONObject defaultParams) {
        // Without a systemId in the context no lookup is made. Every non-null entry of
        // defaultParams is passed as text, so an int currentPage of 2 arrives as "2"; a null
        // result or any exception from ConnectorAuthTokenService gives an empty map, which callers
        // treat as no variables.
        Object systemId = interfaceJson == null ? null : interfaceJson.get("systemId");
        if (systemId == null) {
            return Collections.emptyMap();
        }
        try {
            Map<String, String> external = new HashMap<String, String>();
            if (defaultParams != null) {
                for (String k : defaultParams.keySet()) {
                    Object v = defaultParams.get(k);
                    if (v != null) {
                        external.put(k, String.valueOf(v));
                    }
                }
            }
            Map<String, String> vars = ConnectorAuthTokenService
                    .getInstance()
                    .getAuthVariables(systemId, external);
            return vars == null ? Collections.emptyMap() : vars;
        } catch (Exception e) {
            LOGGER.warn("ConnectorAuthTokenService 提取授权变量异常,降级为空: {}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Same as the three-argument form with no variables, so every {{name}} default resolves to an
     * empty string.
     */
    private JSONObject getParams(JSONObject defaultParams, DynamicObject interfaceObj) {
        return getParams(defaultParams, interfaceObj, Collections.<String, String>emptyMap());
    }

    /**
     * Builds the JSON request body from the interface's input rows (eafc_entryentity_in); no rows
     * give an empty object. Each row becomes a key whose value comes from a {{name}} variable,
     * from defaultParams under the row's parameter name, or from the row's default value; rows
     * that point to a parent row are nested inside it.
     */
    private JSONObject getParams(JSONObject defaultParams, DynamicObject interfaceObj, Map<String, String> authVars) {
        DynamicObjectCollection rows = interfaceObj.getDynamicObjectCollection("eafc_entryentity_in");
        if(CollectionUtils.isEmpty(rows)) {
            return new JSONObject();
        }

        Map<String, String> safeAuthVars = authVars == null ? Collections.emptyMap() : authVars;

        // ═══════════════════════════════════════════════════════════
        // 两阶段构建：
        //   阶段1 — 收集所有行，按 id 索引构建扁平节点映射
        //   阶段2 — 按 req_parententryid 组装树形结构
        // ═══════════════════════════════════════════════════════════

        // 扁平映射：id → 当前行产生的 JSONObject 节点
        Map<Long, JSONObject> nodeMap = new LinkedHashMap<>();
        // 父子关系：id → parentId（parentId=0 或 null 为根节点）
        Map<Long, Long> parentMap = new LinkedHashMap<>();
        // 每行对应的 JSON key 和 value
        Map<Long, String> keyMap = new LinkedHashMap<>();
        Map<Long, Object> valueMap = new LinkedHashMap<>();

        // ── 阶段1：收集并计算每行的 key/value，构建扁平节点 ──
        for (Object obj : rows) {
            DynamicObject row = (DynamicObject) obj;

            Long rowId = row.getLong("id");
            if (rowId == null || rowId == 0) {
                // 新建行（未持久化）用 identityHashCode 作为临时标识
                rowId = (long) System.identityHashCode(row);
            }
            // A parent id of null or 0, or one that names no row of this interface, attaches the
            // row to the root.
            Long parentId = row.getLong("req_parententryid");

            String paramName = row.getString("eafc_req_param_name");
            String dsField = row.getString("eafc_req_ds_param_name");
            String defaultVal = row.getString("eafc_default_value");
            String paramType = row.getString("eafc_req_param_type");

            // 检测 {{变量名}} 授权模板
            Matcher templateMatcher = StringUtil.isNotEmpty(defaultVal) ? TEMPLATE_VAR_PATTERN.matcher(defaultVal) : null;
            boolean isTemplate = templateMatcher != null && templateMatcher.matches();

            // dsField 也可能是 {{变量名}} 模板：不应当作 jsonKey，应 fallback 到 paramName
            boolean dsFieldIsTemplate = StringUtil.isNotEmpty(dsField) && TEMPLATE_VAR_PATTERN.matcher(dsField).matches();

            // 计算 jsonKey：优先 dsField（若非模板），否则 paramName
            String jsonKey;
            // Example: parameter name organizationNo with data-source name orgCode yields the key
            // "orgCode", while the value is still looked up in defaultParams as organizationNo.
            if (StringUtil.isNotEmpty(dsField) && !dsFieldIsTemplate) {
                jsonKey = dsField;
            } else {
                jsonKey = paramName;
            }

            // 计算 value：模板 → 授权变量；int 型 → 数值；默认 → 字符串
            Object value;
            // A default of exactly {{token}} takes the variable token, or "" when it is absent; a
            // default with spaces or other text around the braces does not match the pattern and
            // is used literally.
            if (isTemplate) {
                String varName = templateMatcher.group(1);
                value = safeAuthVars.containsKey(varName) ? safeAuthVars.get(varName) : "";
                LOGGER.info("[入参授权变量注入] jsonKey={}, 变量名={}, 命中授权变量={}",
                        jsonKey, varName, safeAuthVars.containsKey(varName));
            } else if ("int".equals(paramType) || "2".equals(paramType)) {
                // Int rows ("int" or "2") take the integer in defaultParams under the parameter
                // name, else the row default read as int; string rows take the non-blank
                // defaultParams value, else the default text, so period "P" in defaultParams
                // overrides a default "X".
                value = ObjectUtil.defaultIfNull(defaultParams.getInteger(paramName), row.getInt("eafc_default_value"));
            } else {
                value = StringUtil.defaultIfBlank(defaultParams.getString(paramName), defaultVal);
            }

            // 初始化节点
            nodeMap.put(rowId, new JSONObject(true));
            parentMap.put(rowId, parentId);
            keyMap.put(rowId, jsonKey);
            valueMap.put(rowId, value);
        }

        // ── 阶段2：按父子关系组装树 ──
        JSONObject root = new JSONObject(true);

        // Nodes are filled in row order, but nodeMap holds the same objects that parents receive,
        // so a child placed before or after its parent's turn ends up inside the parent either
        // way.
        for (Map.Entry<Long, JSONObject> entry : nodeMap.entrySet()) {
            Long rowId = entry.getKey();
            JSONObject currentNode = entry.getValue();
            String key = keyMap.get(rowId);

            // Children of a row with an empty key are still put into that row's node, which is
            // never attached, so they are absent from the result.
            if (StringUtil.isEmpty(key)) {
                // 无键行跳过
                continue;
            }

            Long parentId = parentMap.get(rowId);
            JSONObject parent = (parentId == null || parentId == 0 || !nodeMap.containsKey(parentId))
                    ? root : nodeMap.get(parentId);

            // 如果当前行有子行，它就是中间节点（OBJ），应该挂载给父级且不放自己的值
            // 如果当前行没有子行，它是叶子节点，放值
            boolean hasChild = parentMap.values().stream().anyMatch(p -> rowId.equals(p));

            // Example: rows query (no parent) and period (parent query), with period P in
            // defaultParams, give {"query":{"period":"P"}}; a parent row's own value is never
            // emitted.
            if (hasChild) {
                // 中间节点：作为容器挂到父级，子节点会塞进去
                parent.put(key, currentNode);
            } else {
                // 叶子节点：放值到父级
                parent.put(key, valueMap.get(rowId));
            }
        }

        return root;
    }

    /**
     * 递归转换 json 对象
     *
     * @param jsonObj
     * @return
     */
    private JSONObject changeJsonObj(JSONObject jsonObj, Map<String, String> keyMap) {

        // Copies jsonObj with each key replaced by its keyMap entry where one exists, recursing
        // into nested objects and arrays; values are not changed and a null input gives an empty
        // object. Keys mapping to the same name overwrite one another in iteration order. Example:
        // billNo mapped to billid turns {"data":[{"billNo":"X"}]} into {"data":[{"billid":"X"}]}.
        JSONObject resJson = new JSONObject();
        //判断上级的结构
        if (null != jsonObj) {
            //设置keySet的set集合
            Set<String> keySet = jsonObj.keySet();
            //循环这个set集合
            for (String key : keySet) {
                String resKey = keyMap.get(key) == null ? key : keyMap.get(key);
                //判断这个key的值的类型
                if (jsonObj.get(key) instanceof JSONObject) {
                    //是json就进行递归，把结果添加到新的json当中
                    JSONObject jsonobj1 = jsonObj.getJSONObject(key);
                    resJson.put(resKey, changeJsonObj(jsonobj1, keyMap));
                } else if (jsonObj.get(key) instanceof JSONArray) {
                    //如果是JSONArray的，那就循环每一个json，然后把结果添加到新的json当中
                    JSONArray jsonArr = jsonObj.getJSONArray(key);
                    resJson.put(resKey, changeJsonArr(jsonArr, keyMap));
                } else {
                    //最后相当于简单的数据，直接添加到新的json当中
                    resJson.put(resKey, jsonObj.get(key));
                }
            }
        }
        return resJson;
    }

    /**
     * 递归转换 jsonarray
     * @param jsonArr
     * @return
     */
    private JSONArray changeJsonArr(JSONArray jsonArr, Map<String, String> keyMap) {
        // Each array element is read with getJSONObject, so arrays are expected to hold objects.
        JSONArray resJson = new JSONArray();
        for (int i = 0; i < jsonArr.size(); i++) {
            JSONObject jsonObj = jsonArr.getJSONObject(i);
            resJson.add(changeJsonObj(jsonObj, keyMap));
        }
        return resJson;
    }

    /**
     * 树形映射转换，委托给 TreeMappingTransformer 通用工具
     *
     * @param infoJson      接口返回的原始数据
     * @param interfaceJson 方案级上下文（含 entryEntities + keyMap）
     * @return 转换后的数据
     */
    private JSONObject transformByTreeMapping(JSONObject infoJson, JSONObject interfaceJson) {
        // Called only when the content has main-body rows; the context supplies entryEntities and
        // keyMap.
        return TreeMappingTransformer.transformByTreeMapping(infoJson, interfaceJson);
    }

    /**
     * Creates the execution log one content reports into: status "4", 0% and zero counts, with
     * org, book type, batch number, content and project from the given JSON. The callers here
     * ignore the returned id or null; a save failure is only logged, leaving no log for
     * getProjectExecLog to find.
     */
    private Object saveProjectExecLog(JSONObject interfaceJson) {
        DynamicObject execLog = BusinessDataServiceHelper.newDynamicObject("eafc_im_project_exec_log");
        execLog.set("eafc_category_name", interfaceJson.getString("categoryName"));
        execLog.set("eafc_project_name", interfaceJson.getString("projectName"));
        execLog.set("eafc_content_name", interfaceJson.getString("contentName"));
        execLog.set("eafc_period", interfaceJson.getString("period"));

        execLog.set("eafc_exec_progress", (0 + "%"));
        execLog.set("eafc_total_count", 0);
        execLog.set("eafc_sucess_count", 0);
        execLog.set("eafc_fail_count", 0);
        // archivist is the user id text from the request context, read back as Long for creator.
        execLog.set("creator", interfaceJson.getLong("archivist"));
        execLog.set("createtime", new Date());
        execLog.set("modifytime", new Date());
        execLog.set("eafc_arcorg", interfaceJson.get("org"));
        execLog.set("eafc_book_type", interfaceJson.get("bookType"));
        execLog.set("eafc_batch_num", interfaceJson.get("batchNum"));
        execLog.set("eafc_content", interfaceJson.get("content"));
        execLog.set("eafc_project", interfaceJson.get("project"));
        execLog.set("eafc_exec_status", "4");
        try {
            OperationResult result = SaveServiceHelper.saveOperate("eafc_im_project_exec_log",
                    new DynamicObject[]{execLog}, OperateOption.create());
            if(!result.isSuccess()) {
                String errMsg = StringUtil.join(result.getAllErrorOrValidateInfo().stream().map(item -> item.getMessage()).collect(Collectors.toList()), ",");
                throw new KDBizException(errMsg);
            }
            return result.getSuccessPkIds().get(0);
        } catch (Exception e) {
            LOGGER.error("保存方案执行日志失败", e);
        }
        return null;
    }

    /**
     * Finds the log saved for this batch, content and period; if a content appears twice in one
     * project, two logs match and queryOne returns just one of them.
     */
    private DynamicObject getProjectExecLog(JSONObject interfaceJson) {
        QFilter qFilter = new QFilter("eafc_batch_num", "=", interfaceJson.getString("batchNum"))
                .and("eafc_content", "=", ((DynamicObject) interfaceJson.get("content")).get("id"))
                .and("eafc_period", "=", interfaceJson.getString("period"));
        return QueryServiceHelper.queryOne("eafc_im_project_exec_log", "id,eafc_exec_status", qFilter.toArray());
    }

    /**
     * A log in status VAR_1 (marked failed) or VAR_5 (stopped by "stoptask") counts as stopped.
     */
    private static boolean isStopped(DynamicObject execLog) {
        String status = execLog.getString("eafc_exec_status");
        return EafcImProjectExecLogConstant.ExecStatus.VAR_1.getValue().equals(status)
                || EafcImProjectExecLogConstant.ExecStatus.VAR_5.getValue().equals(status);
    }

    /**
     *
     * @param logId
     * @param progress
     * @param totalCount 采集的总数可能会变
     * @param successCount
     * @param failCount
     */
    private void updateProjectExecLog(Object logId, String progress, int totalCount, int successCount, int failCount, String desc) {
        // Reloads the full log and writes counts and progress unless it is stopped, so a stop set
        // meanwhile is never overwritten. Status is "3" while running and at "100%" becomes "0"
        // when any record succeeded, else "5". A negative total such as -1 is stored as 0, and
        // desc is cut to 200 characters.
        DynamicObject execLog = BusinessDataServiceHelper.loadSingle(logId, "eafc_im_project_exec_log");
        if(isStopped(execLog)) {
            LOGGER.info("任务已终止");
            return;
        }

        execLog.set("eafc_total_count", Math.max(totalCount, 0));
        execLog.set("eafc_sucess_count", successCount);
        execLog.set("eafc_fail_count", failCount);
        execLog.set("eafc_exec_status", "3");
        execLog.set("eafc_exec_progress", progress);
        if(StringUtil.equals(progress, "100%")) {
            execLog.set("eafc_exec_status", successCount != 0 ? "0" : "5");
        }
        execLog.set("modifytime", new Date());
        execLog.set("fpy_executedesc", desc != null && desc.length() > 200 ? desc.substring(0, 200) : desc);
        SaveServiceHelper.update(new DynamicObject[]{execLog});
    }

    /**
     * Saves one sub-log per record of the page under logId, with the record's "id" or, if absent,
     * its "billid" as bill id. The JSON preview keeps the first 100 characters plus "...", the
     * _tag field the full text. Any failure is rethrown, and the private execute writes it to the
     * log after that page's XML was already uploaded.
     */
    private void saveProjectExecSubLog(JSONObject interfaceJson, JSONArray dataArray, String fileName) throws Exception {
        try {
            SaveServiceHelper.save(dataArray.stream().map(data -> {
                JSONObject dataJson = (JSONObject) data;
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_im_proj_exec_sub_log");
                dynamicObject.set("eafc_pro_logid", interfaceJson.get("logId"));
                dynamicObject.set("eafc_project", interfaceJson.get("project"));
                dynamicObject.set("eafc_content", interfaceJson.get("content"));
                dynamicObject.set("eafc_arcorg", interfaceJson.get("org"));
                dynamicObject.set("eafc_book_type", interfaceJson.get("bookType"));
                dynamicObject.set("eafc_period", interfaceJson.get("period"));
                Object billId = dataJson.get("id") != null ? dataJson.get("id") : dataJson.get("billid");
                dynamicObject.set("eafc_billid", billId);
                String jsonString = dataJson.toJSONString();
                dynamicObject.set("eafc_data_json", jsonString.length() <= 100 ? jsonString : jsonString.substring(0, 100) + "...");
                dynamicObject.set("eafc_data_json_tag", jsonString);
                dynamicObject.set("eafc_file_name", fileName);
                dynamicObject.set("eafc_status", "0");
                dynamicObject.set("creator", interfaceJson.getLong("archivist"));
                Date now = new Date();
                dynamicObject.set("createtime", now);
                dynamicObject.set("modifytime", now);
                return dynamicObject;
            }).collect(Collectors.toList()).toArray(new DynamicObject[0]));
        } catch (Exception e) {
            LOGGER.error("保存方案明细日志失败", e);
            throw new Exception("保存方案明细日志失败：" + e.getMessage());
        }
    }

    /**
     * Writes one request log per interface call with project, system, interface name, URL,
     * parameters, result, duration and status 0, or 1 when failInfo is non-blank. Parameter and
     * result get a 100-character preview plus the full text in _tag fields; a blank result leaves
     * both empty. Save failures are only logged, so a failed save does not change the outcome of
     * the call.
     */
    private void saveRequestLog(JSONObject interfaceJson, String dsName, String requestUrl, String param, String result, String failInfo, Long time) {
        DynamicObject requestLog = BusinessDataServiceHelper.newDynamicObject("eafc_im_ds_request_log");
        requestLog.set("eafc_project_name", interfaceJson.getString("projectName"));
        requestLog.set("eafc_system_name", interfaceJson.getString("systemName"));
        requestLog.set("eafc_ds_name", dsName);
        requestLog.set("eafc_request_url", requestUrl);
        requestLog.set("eafc_request_param", param.length() <= 100 ? param : param.substring(0, 100) + "...");
        requestLog.set("eafc_request_param_tag", param);
        if(StringUtil.isNotBlank(result)) {
            requestLog.set("eafc_request_result", result.length() <= 100 ? result : result.substring(0, 100) + "...");
            requestLog.set("eafc_request_result_tag", result);
        }
        requestLog.set("eafc_request_status", 0);
        requestLog.set("eafc_batch_num", interfaceJson.get("batchNum"));
        requestLog.set("eafc_project", interfaceJson.get("project"));
        if(StringUtil.isNotBlank(failInfo)) {
            requestLog.set("eafc_request_status", 1);
            requestLog.set("eafc_fail_info", failInfo);
        }
        requestLog.set("eafc_request_time", time);
        requestLog.set("creator", Long.valueOf(interfaceJson.getString("archivist")));
        requestLog.set("createtime", new Date());

        try {
            SaveServiceHelper.save(new DynamicObject[]{requestLog});
        } catch (Exception e) {
            LOGGER.error("保存请求日志失败", e);
            return;
        }
    }

    /**
     * Copies the eafc_im_fs connection fields into a FileSystem for FileSystemFactory; the service
     * built from it is closed by the private execute.
     */
    private FileSystem buildFileSystem(DynamicObject fs) {
        FileSystem fileSystem = new FileSystem();
        fileSystem.setType(fs.getString("eafc_fs_type"));
        fileSystem.setIp(fs.getString("eafc_fs_ip"));
        fileSystem.setPort(fs.getInt("eafc_fs_port"));
        fileSystem.setUser(fs.getString("eafc_fs_user"));
        fileSystem.setPassword(fs.getString("eafc_fs_pwd"));
        fileSystem.setBucket(fs.getString("eafc_fs_bucket"));
        fileSystem.setWorkDir(fs.getString("eafc_work_dir"));
        fileSystem.setNfsPath(fs.getString("eafc_nfs_path"));
        return fileSystem;
    }

    /**
     * A key made of integrate_request_page_size_ followed by the business type wins over the
     * global integrate_request_page_size, which defaults to "100"; for business type 3 the first
     * key is integrate_request_page_size_3. A non-numeric value throws NumberFormatException.
     */
    private int getPageSize(String eafcBusinesstype) {
        String pageSize = ConfigHelper.getValue("integrate_request_page_size_" + eafcBusinesstype);
        if(null != pageSize) {
            return Integer.parseInt(pageSize);
        }
        return Integer.parseInt(ConfigHelper.getValueIfEmpty("integrate_request_page_size", "100"));
    }

    /**
     * Updates only eafc_lastexecutetime by building an object that carries just the id;
     * executeDelete(Object) uses this time to pick the logs of the latest run.
     */
    private void updateLastExecuteTime(Object projectId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_im_project");
        dynamicObject.set("id", projectId);
        dynamicObject.set("eafc_lastexecutetime", new Date());
        SaveServiceHelper.update(dynamicObject);
    }

}
