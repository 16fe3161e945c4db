package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.helper.ArchiveAttachmentHelper;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.BoxUtil;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.ExecutorServiceUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Handles reverse archiving. It checks closure and concurrent archive tasks, then deletes
 * collected bills, their relations, attachments and files for an org, book and period.
 */
public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);
    // 记录每个单据的手工附件URL,用于清理平台附件时避免误删
    private Map<String, Set<String>> manualAttachUrlsMap;

    /**
     * Reverse archive for one org, book and period. paramMap is filled in place with the resolved
     * org, book type and period values, which later steps read. The reply always carries errcode
     * and description, and a data list when some bills could not be deleted.
     */
    @Override
    public Map<String,Object> isRepeatArchive(Map<String,Object> paramMap) throws ParseException{
        // A batch number is generated only when the caller gives none. It tags the file-deletion
        // log lines.
        if (StringUtil.isEmpty(paramMap.get("batchNumber"))){
            paramMap.put("batchNumber", UUID.randomUuid());
        }
        LOGGER.info("开始反归档："+paramMap);
        // This runs before any lookup, so the org and book queries below see its result.
        convertOrgAndBookType(paramMap);
        Map<String,Object> resultMap = new HashMap<>();
        // 获取业务组织
        DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber( paramMap.get("accountBookNo").toString());
        if (arcOrg == null) {
            resultMap.put("errcode",ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description",String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
            LOGGER.info("反归档返回:{}",resultMap);
            return resultMap;
        }
        // 账簿
        DynamicObject bookType = BookTypeUtil.getBookType(paramMap.get("accountBookNo").toString(), (String) paramMap.get("institutionIssuesNo"), (String) paramMap.get("institutionIssuesName"));
        // A missing book type returns the same error code and text as a missing org.
        if (bookType == null){
            resultMap.put("errcode",ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description",String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(),paramMap.get("accountBookNo")));
            LOGGER.info("反归档返回:{}",resultMap);
            return resultMap;
        }

        DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
        paramMap.put("arcOrgId", arcOrg.get("id"));
        paramMap.put("arcOrgName", arcOrg.get("name"));
        paramMap.put("arcOrg", arcOrg);
        if (null != generalOrg){
            paramMap.put("generalOrg", generalOrg);
        }
        paramMap.put("org",org);
        paramMap.put("orgId", org.get("id"));
        paramMap.put("bookTypeObj",bookType);
        paramMap.put("bookType", bookType.get("id"));
        paramMap.put("bookTypeName", bookType.get("name"));

        // 封档后，不可删除
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            Date period = parseSpecialDate(paramMap.get("period").toString());
            String periodNewString = sdf.format(period);
            paramMap.put("periodNew",periodNewString);
            // The bounds cover the whole month of the given period, so any closure row stored with
            // a day inside that month matches.
            Date[] periodStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(period);
            QFilter archivalQFilter = new QFilter("eafc_period", ">=", periodStartAndEnd[0])
                    .and("eafc_period", "<=", periodStartAndEnd[1])
                    .and("eafc_arcorg", "=", arcOrg.getLong("id"))
                    .and("eafc_book_type", "=", bookType.getLong("id"));
            boolean ifExist = QueryServiceHelper.exists("eafc_archive_closure", archivalQFilter.toArray());
            // If no closure row exists for this org, book and month, one is created with status
            // "0". Only status "1" on an existing row blocks the operation.
            if (!ifExist){
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_closure");
                dynamicObject.set("eafc_arcorg",arcOrg.get("id"));
                dynamicObject.set("eafc_book_type",bookType.get("id"));
                dynamicObject.set("eafc_period", period);
                dynamicObject.set("eafc_archived_status","0");
                dynamicObject.set("eafc_archive_time", new Date());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
            else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_closure", archivalQFilter.toArray());
                if ("1".equals(dynamicObject.getString("eafc_archived_status"))){
                    resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                    resultMap.put("description","数据已封档，无法进行反归档操作！");
                    LOGGER.info("文件当前组织+机构+属期已封档，反归档失败，返回:{}",resultMap);
                    return resultMap;
                }

            }
        }catch (Exception e){
            LOGGER.info("封档后生成日志失败：",e);
        }

        // The switch is read once, with false as the default. It decides between queued and
        // synchronous handling for the whole call.
        boolean queueSwitch = Boolean.parseBoolean(ConfigHelper.getValueIfEmpty("delete_task_queue_switch", "false"));
        // 若非请求任务，检测任务模式
        if (!("true".equals(paramMap.get("requestTask")))){
            if (!queueSwitch){
                // 判断组织+机构+属期下是否有正在归档的任务
                if (CacheHelper.getListLength(CacheDbEnum.EAFC, "request_task_wait_list") > 0){
                    String[] logIds = CacheHelper.getList(CacheDbEnum.EAFC, "request_task_wait_list");
                    Date[] periods = VolumeUtil.getDateMonthStartAndEnd(PeriodUtils.formatPeriod(paramMap.get("period") + ""));
                    if (QueryServiceHelper.exists("eafc_archive_log"
                            , new QFilter[]{new QFilter("id", "in", Arrays.stream(logIds).map(Long::parseLong)
                                    .toArray()), new QFilter("fpy_request_type", "=", EafcArchiveLogConstant.FpyRequestType.VAR_1.getValue())
                                    , new QFilter("eafc_arcorg.id", "=", arcOrg.get("id")), new QFilter("eafc_book_type.id", "=", bookType.get("id")),
                                    new QFilter("eafc_period", ">=", periods[0]), new QFilter("eafc_period", "<=", periods[1])})){
                        resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                        resultMap.put("description","该组织+机构+属期存在正在归档的任务，请稍候再执行");
                        LOGGER.info("该组织+机构+属期存在正在归档的任务，反归档失败，返回:{}",resultMap);
                        return resultMap;
                    }
                }

                // 并发控制检测
                String formatCheckConflictValue = String.format("%s_%s_%s_1", arcOrg.get("number"), bookType.get("number"), paramMap.get("period").toString().replace("-", ""));
                if (CacheHelper.isSetMember(CacheDbEnum.EAFC, "request_task_conflict_exec_set", formatCheckConflictValue) ||
                        CacheHelper.isSetMember(CacheDbEnum.EAFC, "request_task_conflict_wait_set", formatCheckConflictValue)){
                    resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                    resultMap.put("description","该组织+机构+属期存在正在归档的任务，请稍候再执行");
                    LOGGER.info("该组织+机构+属期存在正在归档的任务，反归档失败，返回:{}",resultMap);
                    return resultMap;
                }
                // 增加至并发检测集合
                CacheHelper.addToSet(CacheDbEnum.EAFC, "request_task_conflict_exec_set", String.format("%s_%s_%s_2", arcOrg.get("number"), bookType.get("number"), paramMap.get("period").toString().replace("-", "")));
            }

            // 记录任务开始
            deleteTaskStart(paramMap);
            // 增加至等待list
            if (queueSwitch){
                addTaskCache(paramMap.get("logId"));
                resultMap.put("errcode",ErrorType.SUCCESS.getErrcode());
                resultMap.put("description","反归档成功");
                return resultMap;
            }
        }

        // The task runs on a pool of 10 threads. The map it returns is the same resultMap object
        // as the one filled above.
        Future<?> submit = ExecutorServiceUtil.getOrCreateExecutor("isRepeatArchiveThread", "isRepeatArchiveThread_threads", "10").submit(() -> {
            Object taskId = null;
            Set<Long> relVolumeIds = new HashSet<>();
            List<Long> relBoxIds = new ArrayList<>(16);
            Map<String, List<Object>> attachmentInterIdsMap = new HashMap<>(16);
            List<String> attachmentPaths = Lists.newArrayList();
            manualAttachUrlsMap = new HashMap<>(16);
            // A distributed lock keyed by archive org id serializes reverse archives of the same
            // org across nodes. It is held through deletion, volume update and attachment-panel
            // cleanup, and released in the outer finally even when the work throws.
            DLock dLock = DLock.create("EAFC_ORG_IS_REPEAT_ARCHIVE:" + arcOrg.getString("id"));
            dLock.lock();
            try {
                try {
                    // 需要改变绑定关系的单据集合
                    List<ArcBaseDto> relBaseDtoList = new ArrayList<>();
                    //记录删除任务
                    DynamicObject logObj = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
                    taskId = logObj.get("id");
                    // The log is saved as VAR_4 before any deletion, so the in-progress state is
                    // visible while the work runs. It ends as VAR_5 on success or VAR_6 on
                    // exception.
                    logObj.set("eafc_status", EafcArchiveLogConstant.Status.VAR_4.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{logObj});
                    List<DynamicObject> delObjs = Lists.newArrayList();
                    List<DynamicObject> delFailObjs = Lists.newArrayList();
                    List<DynamicObject> delFailResObjs = Lists.newArrayList();
                    Set<String> notExistBillIds = Sets.newHashSet();
                    // done is increased only by the voucher-by-period path. Other business types,
                    // and the billids mode, report 0.
                    int done = 0;
                    // There are two modes. With no billids, each comma-separated business type is
                    // deleted by period. With billids, only the listed unique ids of a single
                    // business type are deleted.
                    if (StringUtil.isEmpty(paramMap.get("billids"))) {
                        String businessTypes = paramMap.get("businessType").toString();
                        // A blank or non-numeric code throws here. The catch at 464 marks the task
                        // failed.
                        String[] split = businessTypes.split(",");
                        // 支持多个类型
                        for (String businessType : split) {
                            int business = Integer.parseInt(businessType);
                            // 2按1处理，4按3处理
                            if (business == 2 ) {
                                business = 1;
                            } else if (business == 4 ) {
                                business = 3;
                            }
                            DynamicObject businessTypeObject = getBusinessType(business);
                            // In period mode, types 3 and 13 are skipped entirely, and 15 is
                            // skipped at 281. Only type 1 takes the paged voucher path.
                            if (3 != business && 13 != business) {
                                if (1 == business){
                                    // Vouchers whose source system equals the localized "手工" text
                                    // are excluded, as are rows with data status "9".
                                    QFilter qFilter5 = new QFilter("eafc_period_new","=",PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                                            .and("eafc_data_stauts","!=", "9")
                                            .and("eafc_arcorg.id","=",paramMap.get("arcOrgId"))
                                            .and("eafc_book_type","=",paramMap.get("bookType"))
                                            .and("eafc_source_system","!=",ResManager.loadKDString("手工","FileHandleServiceImpl_15","eafc-collect",new Object[0]));
                                    // 凭证
                                    List<Object> voucherIds = QueryServiceHelper.queryPrimaryKeys("eafc_voucher", qFilter5.toArray(), null, -1);
                                    // An atomic counter is used because the anonymous pager class
                                    // cannot reassign a local int.
                                    AtomicInteger voucherIdCount = new AtomicInteger();
                                    if (voucherIds.size() > 0){
                                        // The voucher ids are processed in pages, with 1000 passed
                                        // as the page size. Each page loads, filters and deletes
                                        // only its own vouchers.
                                        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper<>(voucherIds, 1000, new HashMap<>());
                                        dataHelper.execProvidePager(new IDataPagerExec<Object>(){
                                            @Override
                                            public void pageProvideList(List<Object> idList, Map<String, Object> params, int start, int end) {
                                                DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("eafc_voucher",
                                                        EafcUtil.getAllFieldSql("eafc_voucher"), new QFilter[]{new QFilter("id", "in", idList)});
                                                List<DynamicObject> voucherList = Lists.newArrayList(voucherObjs);
                                                // 过滤已冲销、已确认、生效中的 或是已入库
                                                List<DynamicObject> voucherFilterList = voucherList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue()
                                                        , EafcBaseBillConstant.DataStauts.VAR_3.getValue()).contains(item.getString("eafc_data_stauts"))
                                                        || item.getString("fpy_storage_status").equals("2")
                                                        || "3".equals(item.getString("eafc_box_status")))
                                                        .collect(Collectors.toList());
                                                delFailObjs.addAll(voucherFilterList);
                                                voucherList.removeAll(voucherFilterList);
                                                // filter掉非当前数据源删除的单据
                                                List<DynamicObject> voucherReFilterList = voucherList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                                                        && !item.getString("eafc_source_system").equalsIgnoreCase((String) EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource"))))
                                                        .collect(Collectors.toList());
                                                delFailResObjs.addAll(voucherReFilterList);
                                                voucherList.removeAll(voucherReFilterList);
                                                // Volume relation ids are gathered before deletion
                                                // so the affected volumes can be recomputed at 477.
                                                voucherList.forEach((Consumer<DynamicObject>) item -> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                                                // 删除单据
                                                deleteBill(voucherList, delObjs, attachmentInterIdsMap, attachmentPaths,relBoxIds);
                                                voucherIdCount.addAndGet(voucherList.size());
                                                // The page's id list is narrowed to the vouchers
                                                // that were actually deleted. This way the relation
                                                // clean-up below touches nothing that was kept.
                                                idList = voucherList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                                                List<Long> voucherIds = CollectionUtil.convertToLongList(idList);
                                                ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, true);
                                                // Relation data is collected page by page and synced
                                                // once, after all business types, at 433.
                                                relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
                                                // 删除凭证-单据关系
                                                deleteVoucherBillRelation(idList, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                                // 删除单据-银行关系-银行回单
                                                deleteVoucherBankRelation(idList, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                                // 恢复发票状态，删除单据-发票关系
                                                deleteVoucherInvoiceRelation(idList, delObjs, attachmentPaths, relBoxIds, paramMap);
                                                // 删除单据&单据，单据&凭证，单据&银行的关系
                                                deleteBillRelation(idList, paramMap);
                                            }
                                        } );
                                    }
                                    done += voucherIdCount.get();
                                    LOGGER.info("删除凭证"+voucherIdCount.get()+"条");
                                    // The archive number key is cleared for this business type
                                    // even when no voucher was deleted.
                                    deleteArchiveNumKey(paramMap,businessTypeObject.getString("id"));
                                }else if (15 != business ) {
                                    // 查询业务类型对应实体的单据
                                    String entityName = businessTypeObject.getString("eafc_billid");
                                    QFilter qFilter7 = new QFilter("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                                            .and("eafc_data_stauts", "!=", "9")
                                            .and("eafc_arcorg.id", "=", paramMap.get("arcOrgId"))
                                            .and("eafc_book_type", "=", paramMap.get("bookType"));
                                    // 银行流水/支付回单/银行回单 反归档数据过滤
                                    if (Arrays.asList(10,11,12,14).contains(business)) {
                                        // 数据类型
                                        if (StringUtil.isNotEmpty(paramMap.get("reportType"))) {
                                            qFilter7.and("eafc_type","=",paramMap.get("reportType"));
                                        }
                                        // 币别
                                        if (StringUtil.isNotEmpty(paramMap.get("currency"))) {
                                            String currency = paramMap.get("currency").toString().toUpperCase();
                                            // The currency is matched by number or by name after
                                            // upper-casing. If nothing matches, no currency filter
                                            // is added and all currencies are deleted.
                                            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", currency).or("name", "=", currency).toArray());
                                            if (currencyObject != null){
                                                qFilter7.and("eafc_currency","=",currencyObject.get("id"));
                                            }
                                        }
                                    }
                                    DynamicObject[] voucherObjs = BusinessDataServiceHelper.load(entityName,EafcUtil.getAllFieldSql(entityName)
                                            , qFilter7.toArray());
                                    List<DynamicObject> voucherList = Lists.newArrayList(voucherObjs);
                                    // 过滤已冲销、已确认、生效中的 或是已入库
                                    List<DynamicObject> voucherFilterList = voucherList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue()
                                            ,EafcBaseBillConstant.DataStauts.VAR_5.getValue(), EafcBaseBillConstant.DataStauts.VAR_3.getValue())
                                            .contains(item.getString("eafc_data_stauts"))
                                            || item.getString("fpy_storage_status").equals("2")
                                            || "3".equals(item.getString("eafc_box_status")))
                                            .collect(Collectors.toList());
                                    delFailObjs.addAll(voucherFilterList);
                                    voucherList.removeAll(voucherFilterList);
                                    // filter掉非当前数据源删除的单据
                                    List<DynamicObject> voucherReFilterList = voucherList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                                            && !item.getString("eafc_source_system").equalsIgnoreCase((String) EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource"))))
                                            .collect(Collectors.toList());
                                    delFailResObjs.addAll(voucherReFilterList);
                                    voucherList.removeAll(voucherReFilterList);
                                    voucherList.forEach((Consumer<DynamicObject>) item -> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                                    // 删除单据
                                    if(voucherList.size() > 0) {
                                        deleteBill(voucherList, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);
                                    }
                                    deleteArchiveNumKey(paramMap,businessTypeObject.getString("id"));
                                }
                            }
                        }
                    } else {
                        int business = Integer.parseInt(paramMap.get("businessType").toString());
                        // 2按1处理，4按3处理
                        if (business == 2 ) {
                            business = 1;
                        } else if (business == 4 ) {
                            business = 3;
                        }
                        String[] billids = paramMap.get("billids").toString().split(",");
                        DynamicObject businessType = getBusinessType(business);
                        // From here on, paramMap's businessType holds the business type
                        // DynamicObject, not the code string. Any helper called later in this
                        // branch reads the object.
                        paramMap.put("businessType",businessType);
                        // 非发票
                        if(!"FP".equals(businessType.getString("number"))){
                            // 接口查询的单据
                            QFilter qFilter = (new QFilter("eafc_arcorg.id", "=", paramMap.get("arcOrgId")))
                                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                                    .and("eafc_data_stauts", "!=", "9")
                                    .and("eafc_business.id", "=", businessType.get("id"))
                                    .and("eafc_uniqueid", "in", billids);
                            // 支持多种单据按属期删除
                            if (EafcCollectConstant.DELETE_PERIOD_FILTER.contains(businessType.getString("number"))){
                                qFilter.and("eafc_period_new","=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
                            }
                            DynamicObject[] baseBillObjs = BusinessDataServiceHelper.load("eafc_base_bill", EafcUtil.getAllFieldSql("eafc_base_bill"), qFilter.toArray());
                            List<DynamicObject> baseBillList = Lists.newArrayList(baseBillObjs);
                            // 接口传入单据但是系统不存在的关联单据提示
                            List<String> totalBillIds = Lists.newArrayList(billids);
                            List<String> existBillIds = baseBillList.stream().map(item -> item.getString("eafc_uniqueid")).collect(Collectors.toList());
                            totalBillIds.removeAll(existBillIds);
                            notExistBillIds = Sets.newHashSet(totalBillIds);
                            // 过滤已冲销、已确认的 或是已入库
                            List<DynamicObject> baseBillFilterList = baseBillList.stream().filter(item -> Arrays.asList(EafcBaseBillConstant.DataStauts.VAR_4.getValue(),  EafcBaseBillConstant.DataStauts.VAR_5.getValue())
                                    .contains(item.getString("eafc_data_stauts"))
                                    || item.getString("fpy_storage_status").equals("2")
                                    || "3".equals(item.getString("eafc_box_status")))
                                    .collect(Collectors.toList());
                            delFailObjs.addAll(baseBillFilterList);
                            baseBillList.removeAll(baseBillFilterList);
                            // filter掉非当前数据源删除的单据
                            List<DynamicObject> baseBillReFilterList = baseBillList.stream().filter(item -> !item.getString("eafc_source_system").equalsIgnoreCase((String) paramMap.get("dataSource"))
                                    && !item.getString("eafc_source_system").equalsIgnoreCase((String) EafcCollectConstant.SOURCE_TRANSFER.get(paramMap.get("dataSource"))))
                                    .collect(Collectors.toList());
                            delFailResObjs.addAll(baseBillReFilterList);
                            baseBillList.removeAll(baseBillReFilterList);
                            // 移除已组卷的凭证数据
                            removeVolumedVoucherData(business, baseBillList, delFailObjs);
                            baseBillList.forEach(item -> relVolumeIds.add(item.getLong("eafc_volume_relationid")));
                            // This array can be empty, and the relation helpers below are still
                            // called with it.
                            Object[] baseBillIds = baseBillList.stream().map(DataEntityBase::getPkValue).toArray();
                            // 凭证
                            if (1 == business) {
                                List<Long> voucherIds = CollectionUtil.convertToLongList(baseBillIds);
                                ArcCollectionDataDto voucherCollectionDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, true);
                                relBaseDtoList.addAll(voucherCollectionDto.getFlagBaseDtoList());
                                // 删除凭证-单据关系
                                deleteVoucherBillRelation(Arrays.asList(baseBillIds), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                // 删除单据-银行关系-银行回单
                                deleteVoucherBankRelation(Arrays.asList(baseBillIds), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                // 恢复发票状态，删除单据-发票关系
                                deleteVoucherInvoiceRelation(Arrays.asList(baseBillIds), delObjs, attachmentPaths, relBoxIds, paramMap);
                                // 删除单据&单据，单据&凭证，单据&银行的关系
                                deleteBillRelation(Arrays.asList(baseBillIds), paramMap);
                            }
                            // 结算单
                            else if (3 == business) {
                                // 删除单据-凭证关系
                                softDeleteBillRelation("eafc_voucher_bill", "eafc_billid", baseBillIds, paramMap);
                                // 删除实单发票-结算单关系
                                deleteBillInvoiceRelation(Arrays.asList(baseBillIds), delObjs, attachmentPaths, relBoxIds, paramMap);
                                // 删除单据-银行关系-银行流水
                                deleteBillBankRelation(Arrays.asList(baseBillIds), delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds, paramMap);
                                // 删除单据&单据，单据&凭证，单据&银行的关系
                                deleteBillRelation(Arrays.asList(baseBillIds), paramMap);
                                // Settlement bills also drop their custom-bill links, not just the
                                // voucher, invoice and bank ones.
                                deleteCustomBillRelation(Arrays.asList(baseBillIds), paramMap);
                            }
                            // 银行回单
                            else if( 13 == business){
                                // 软删除回单与凭证、单据的关系
                                softDeleteBillRelation("eafc_voucher_bank_receipt", "eafc_bankreceiptid", baseBillIds, paramMap);
                                softDeleteBillRelation("eafc_bill_bank_receipt", "eafc_bankreceiptid", baseBillIds, paramMap);
                            } else if( business >= 500){
                                // 删除自定义单据关系
                                deleteCustomCustomRelation(Arrays.asList(baseBillIds), paramMap);
                                // 删除自定义单据关系
                                deleteCustomBillRelation(Arrays.asList(baseBillIds), paramMap);
                            }
                            // 删除单据
                            deleteBill(baseBillList, delObjs, attachmentInterIdsMap, attachmentPaths, relBoxIds);
                        } else {
                            // 发票
                            QFilter qFilter = (new QFilter("eafc_arcorg.id", "=", paramMap.get("arcOrgId")))
                                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                                    .and("serial_no", "in", billids);
                            List<Object> invoiceIds = QueryServiceHelper.queryPrimaryKeys("eafc_invoice", qFilter.toArray(), null,-1);
                            if (!invoiceIds.isEmpty()) {
                                // 删除实单发票-凭证关系
                                DeleteServiceHelper.delete("eafc_voucher_invoice", (new QFilter("eafc_invoiceid", "in", invoiceIds)).toArray());
                                // 删除实单发票-结算单关系
                                DeleteServiceHelper.delete("eafc_bill_invoice", (new QFilter("eafc_invoiceid", "in", invoiceIds)).toArray());
                                // 删除发票
                                deleteInvoice(invoiceIds, delObjs, attachmentPaths, relBoxIds);
                            }
                        }
                    }
                    // The sync runs once with every relation gathered across types and pages.
                    BusRelationHelper.syncVoucherRelStatus(relBaseDtoList);
                    // 保存删除明细
                    saveDeleteDetailLog(delObjs, delFailObjs, notExistBillIds, paramMap, delFailResObjs);
                    // 删除单据日志记录
                    BehaviorSaveService.saveBehavior(delObjs.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_0.getValue());
                    // 删除后处理
                    afterDelete(delObjs);
                    // 影响盒子状态更新
                    BoxUtil.updateBoxNum(relBoxIds);
                    // 删除当期下的差异明细
                    deleteDiffDetail(paramMap, delObjs);
                    // 更新反归档任务状态
                    deleteTaskUpdate(paramMap, taskId,done, EafcArchiveLogConstant.Status.VAR_5.getValue(),"");
                    // 保存集成日志需要放在更新反归档任务状态后
                    saveIntegrateDeleteLog(paramMap);
                    resultMap.put("errcode",ErrorType.SUCCESS.getErrcode());
                    resultMap.put("description","反归档成功");
                    // Only rows that were locked by status, storage or box go into delFailObjs,
                    // and they alone turn the reply into a partial failure listing each billid.
                    // Rows skipped for another data source sit in delFailResObjs and only reach
                    // the detail log.
                    if (delFailObjs.size() > 0){
                        List<Map<String,String>> failList = Lists.newArrayListWithExpectedSize(16);
                        for (DynamicObject failObj : delFailObjs) {
                            String desc = getDelArchiveFailDescription(failObj);
                            Map<String,String> failMap = Maps.newHashMap();
                            failMap.put("billid",failObj.getString("eafc_uniqueid"));
                            failMap.put("message",desc);
                            failList.add(failMap);
                        }
                        resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                        resultMap.put("description","反归档部分失败。");
                        resultMap.put("data",failList);
                    }

                }catch (Exception e1){
                    LOGGER.info("反归档失败：",e1);
                    if (null != taskId) {
                        deleteTaskUpdate(paramMap, taskId,0, EafcArchiveLogConstant.Status.VAR_6.getValue(),e1.getMessage());
                    }
                    resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                    resultMap.put("description",String.format(ErrorType.DEAL_DELETE_FAIL.getDescription(),e1.getMessage()));
                }
                // This test must stay in step with the literals at 449 and 460. A partial failure
                // still counts as success here, so volume status and attachment-panel cleanup run
                // for the rows that were deleted. Only a caught exception, which rewrites the
                // description, turns cleanup off.
                boolean isSuccess = ErrorType.SUCCESS.getErrcode().equals(resultMap.get("errcode")) ||
                        "反归档部分失败。".equals(resultMap.get("description"));
                if (isSuccess && relVolumeIds.size() > 0){
                    try{
                        LOGGER.info("开始更新案卷状态,relVolumeIds:{}",relVolumeIds);
                        // A failed volume update is only logged and does not change the reply.
                        updateVolumeStatus(relVolumeIds);
                    }catch(Exception e1){
                        LOGGER.info("更新案卷状态失败：",e1);
                    }
                }

                // 删除业务单据附件面板上的附件
                TXHandle tx = TX.requiresNew();
                try {
                    if (isSuccess && attachmentInterIdsMap.size() > 0){
                        for (Map.Entry<String, List<Object>> entry : attachmentInterIdsMap.entrySet()) {
                            String formId = entry.getKey();
                            List<Object> attachmentInterIds = entry.getValue();
                            if (CollectionUtils.isNotEmpty(attachmentInterIds)) {
                                for (Object pkId : attachmentInterIds) {
                                    // For each bill, the URLs recorded for manual attachments are
                                    // kept, and every other panel attachment is removed.
                                    Set<String> excludeUrls = manualAttachUrlsMap != null
                                            ? manualAttachUrlsMap.getOrDefault(pkId.toString(), Collections.emptySet())
                                            : Collections.emptySet();
                                    ArchiveAttachmentHelper.removeAttachmentByPkIdExcludeUrls(formId, pkId, excludeUrls);
                                }
                                LOGGER.info("删除附件面板上的附件数据(保留手工附件),formId:{},FInterID:{}", formId, attachmentInterIds);
                            }
                        }
                    }
                }catch (Exception e2){
                    tx.markRollback();
                    LOGGER.info("删除附件面板上的附件数据失败：",e2);
                }finally {
                    if (tx != null){
                        tx.close();
                    }
                }
                // 批量删除文件
                ThreadPools.executeOnceIncludeRequestContext("deleteFileThread", () -> {
                    if (attachmentPaths.size() > 0) {
                        LOGGER.info("开始删除文件,批次号:{},文件数量:{}", paramMap.get("batchNumber"), attachmentPaths.size());
                        // 使用CountDownLatch同步等待所有删除任务完成
                        CountDownLatch latch = new CountDownLatch(attachmentPaths.size());
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        // Each path is deleted on a separate pool named isRepeatArchive with 10
                        // threads. This keeps file I/O off the isRepeatArchiveThread pool that
                        // runs the main task.
                        attachmentPaths.forEach(path -> ExecutorServiceUtil.getOrCreateExecutor("isRepeatArchive", "isRepeatArchive_threads", "10").execute(() -> {
                            try {
                                attachmentFileService.delete(path);
                                LOGGER.info("删除文件成功,批次号:{},文件路径:{}",paramMap.get("batchNumber"),path);
                            } finally {
                                latch.countDown();
                            }
                        }));
                        // 等待所有文件删除任务完成（最长7天）
                        try {
                            // The wait is bounded to 7 days. A timeout is only logged, and deletes
                            // still in flight are not cancelled.
                            boolean finished = latch.await(7, TimeUnit.DAYS);
                            if (!finished) {
                                LOGGER.warn("删除文件等待超时,批次号:{}", paramMap.get("batchNumber"));
                            } else {
                                LOGGER.info("结束删除文件,批次号:{}", paramMap.get("batchNumber"));
                            }
                        } catch (InterruptedException e3) {
                            LOGGER.error("latch await fail", e3);
                            // Restores the interrupt flag that await cleared, so the pool thread
                            // can see it.
                            Thread.currentThread().interrupt();
                        }
                    }
                });
                LOGGER.info("反归档返回:{}",resultMap);
                return resultMap;
            }finally {
                // The lock is released, and in queue mode the task is taken off the cache list,
                // whether the work succeeded or threw.
                dLock.unlock();
                // 移除缓存中的任务
                if (queueSwitch){
                    removeTaskCache(paramMap.get("logId"));
                }
            }
        });
        // In queue mode the reply does not wait for the submitted task, so success here means only
        // that the work was handed off.
        if (queueSwitch){
            resultMap.put("errcode",ErrorType.SUCCESS.getErrcode());
            resultMap.put("description","反归档成功");
            LOGGER.info("反归档返回:{}",resultMap);
            return resultMap;
        } else {
            try {
                // In synchronous mode the caller waits at most 86400 seconds, which is 24 hours.
                // On timeout or failure a failure reply is returned, but the submitted task is not
                // cancelled.
                Map<String,Object> result = (Map<String, Object>) submit.get(86400L, TimeUnit.SECONDS);
                LOGGER.info("反归档返回:{}",result);
                return result;
            } catch (Exception e) {
                LOGGER.error("获取反归档结果失败", e);
                resultMap.put("errcode",ErrorType.DEAL_DELETE_FAIL.getErrcode());
                resultMap.put("description","获取反归档结果失败，请重新执行");
                LOGGER.info("反归档返回:{}",resultMap);
                return resultMap;
            }finally {
                // 移除并发检测集合中的任务
                CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_exec_set", String.format("%s_%s_%s_2", arcOrg.get("number"), bookType.get("number"), paramMap.get("period").toString().replace("-", "")));
            }
        }
    }

}
