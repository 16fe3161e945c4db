/*
 * Runs an archival "four-property" inspection on a base bill, an invoice or a volume record and
 * saves the outcome, using TrustInspect, SafetyInspect, CompletenessInspect and UsabilityInspect
 * as the four checkers. The entry points load or receive records and pass each one, directly or on
 * a thread pool, to the per-record startHandleInspect. That method builds an InspectInfo and an
 * unsaved result record, then runs the four checkers through startFourInspect. It turns the
 * per-level failure counts into an access level and summary text, writes status back to the
 * inspected record, then saves the result, its per-item rows and optionally a printed report.
 * InspectInfo is shared mutable state: each checker run overwrites its schema string, and the XML
 * completeness check reads that string right after the completeness run. saveInspectResult must
 * run before saveInspectItemResult, because the latter reloads the saved result record.
 */
package kd.eafc.collect.common.service.inspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.eafc.collect.common.service.inspect.impl.CompletenessInspect;
import kd.eafc.collect.common.service.inspect.impl.SafetyInspect;
import kd.eafc.collect.common.service.inspect.impl.TrustInspect;
import kd.eafc.collect.common.service.inspect.impl.UsabilityInspect;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlInvoiceListDTO;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.RegisterConfirmService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.collect.util.XinghanInvUtil;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcBillConstant;
import kd.eafc.common.constant.base.EafcVoucherConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.collect.InspectConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.archive.InspectResult;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import kd.eafc.common.enums.InspectDealOperateEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.InvoiceLogService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.NewPrintUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.VolumeUtil;

public abstract class AbstractFourInspect {
    /**
     * Entity holding the inspection schemes; getSchemaObj reads the single enabled scheme with the
     * lowest eafc_priority_level value.
     */
    public static final String SCHEMA_ENTITY = "eafc_inspect_schema";

    private static final Log logger = LogFactory.getLog(AbstractFourInspect.class);
    /**
     * Print template id used by generateInspectReport, also passed to EafcUtil.getInvoiceDir to
     * build the folder under which the report file is uploaded.
     */
    private static final String REPORT_TEMPLATE_ID = "eafc_four_inspect_result_prtpl";
    /**
     * Temp-file cache from which the printed report is read back, using the download URL built by
     * getTempFileDown.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Attachment file service that receives the uploaded report; the URL it returns is stored in
     * the result's fpy_report field.
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    /**
     * Shared pool for startHandleInspectWithParam. Its size comes from the handleInspect_threads
     * config value, defaulting to 5 when empty; a non-numeric value makes Integer.parseInt throw
     * while the class is initialized.
     */
    private static final ExecutorService HANDLE_INSPECT_EXECUTOR_SERVICE = ThreadPools.newExecutorService(
            "startHandleInspectWithParam", Integer.parseInt(ConfigHelper.getValueIfEmpty("handleInspect_threads", "5")));
    /**
     * 3600 × 24 × 7 = 604800 seconds, so startHandleInspectWithParam waits at most seven days for
     * its tasks.
     */
    private static final int TIMEOUT = 3600 * 24 * 7;
    /**
     * Separator between the expected total and the expected invoice count in a completeness reason
     * such as "5,2"; the record-based doXmlCompletenessInspect splits on it.
     */
    private static final String SPLIT_SYMBOL = ",";

    /**
     * Maps the codes 1 to 5 onto new checker instances, with codes 4 and 5 both giving a
     * SafetyInspect; every call builds a new map and new instances.
     */
    private static Map<Integer, AbstractFourInspect> getInspectTypeMap() {
        Map<Integer, AbstractFourInspect> inspectTypeMap = new HashMap<>();
        inspectTypeMap.put(1, new TrustInspect());
        inspectTypeMap.put(2, new CompletenessInspect());
        inspectTypeMap.put(3, new UsabilityInspect());
        inspectTypeMap.put(4, new SafetyInspect());
        inspectTypeMap.put(5, new SafetyInspect());
        return inspectTypeMap;
    }

    /**
     * Contract for each checker: it runs one dimension for inspectObj, using the schema JSON that
     * getInspectResult has just put into inspectInfo. The returned array must hold InspectResult
     * objects, because getAllReason and getDetailResult cast each element to InspectResult; a null
     * or empty array means no findings for that dimension.
     */
    public abstract JSONArray doInspect(InspectInfo inspectInfo, DynamicObject inspectObj);

    /**
     * A null pkValues array does nothing. isInvoice picks which entity the keys are loaded from,
     * and each loaded record then goes through the per-record flow with null params. Because
     * neither entity is eafc_volume, buildInspectInfo puts these records on the receive link with
     * data source "2".
     */
    public static void startHandleInspect(Object[] pkValues, boolean isInvoice) {
        if (pkValues == null) {
            return;
        }
        DynamicObject[] inspectObjs;
        // 发票入库,加载eafc_invoice实体
        if (isInvoice) {
            inspectObjs = BusinessDataServiceHelper.load(pkValues,
                    EntityMetadataCache.getDataEntityType("eafc_invoice"));
        }
        // 文件实体固定加载eafc_base_bill
        else {
            inspectObjs = BusinessDataServiceHelper.load(pkValues,
                    EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        }
        if (inspectObjs != null) {
            startHandleInspect(inspectObjs);
        }
    }

    /**
     * Runs the records one after another on the calling thread, skipping null entries. Each record
     * gets null params, so no volumeIds and the default data source are used.
     */
    public static void startHandleInspect(DynamicObject[] inspectObjs) {
        if (inspectObjs == null) {
            return;
        }
        for (DynamicObject inspectObj : inspectObjs) {
            if (inspectObj != null) {
                startHandleInspect(inspectObj, null);
            }
        }
    }

    /**
     * 批量处理检测对象，支持并发执行
     *
     * @param inspectObjs 待检测的对象数组
     * @param param 检测参数，可以包含volumeIds等信息
     */
    public static void startHandleInspectWithParam(DynamicObject[] inspectObjs, JSONObject param) {
        if (inspectObjs == null) {
            return;
        }
        // Every record's id is collected into volumeIds before any task starts, so each task's
        // InspectInfo carries the full id list. All tasks share this one param object, and the
        // shown per-record code only reads from it.
        List<Long> volumeIds = Arrays.stream(inspectObjs)
                .map(inspectObj -> inspectObj.getLong("id"))
                .collect(Collectors.toList());
        param.put("volumeIds", volumeIds);

        // 创建 CountDownLatch 用于等待所有任务完成
        CountDownLatch latch = new CountDownLatch(inspectObjs.length);
        // 遍历处理每个检测对象
        for (DynamicObject inspectObj : inspectObjs) {
            if (inspectObj == null) {
                latch.countDown();
                continue;
            }
            // countDown sits in a finally block so that a task that throws still releases its
            // latch slot; otherwise the caller would wait until the timeout.
            HANDLE_INSPECT_EXECUTOR_SERVICE.execute(() -> {
                try {
                    logger.info("开始执行四性检测，主键id：{}", inspectObj.getPkValue());
                    AbstractFourInspect.startHandleInspect(inspectObj, param);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // Returns when all tasks finish or TIMEOUT elapses, whichever comes first. The boolean
            // telling which of these happened is ignored, and any tasks still running keep
            // running. On interruption the thread's interrupt flag is set again so that callers
            // can see it.
            latch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("startHandleInspectWithParam 等待检测任务完成时被中断", e);
            Thread.currentThread().interrupt();
        }
    }

    public static JSONObject startHandleInspect(DynamicObject inspectObj, JSONObject params) {
        if (inspectObj == null) {
            return null;
        }
        // May be null when no scheme is enabled. In that case every dimension runs with an empty
        // schema string, and saveInspectItemResult falls back to the fixed completeness items.
        DynamicObject schemaObj = getSchemaObj();
        // Builds a new batch number for each call, so each record gets its own result record and
        // its own lock key in startFourInspect.
        InspectInfo inspectInfo = buildInspectInfo(inspectObj, params);
        // The result record is only built in memory here; it is first saved inside
        // saveInspectResult, after startFourInspect has added its detail row.
        DynamicObject inspectResult =
                AbstractFourInspect.buildDefaultInspectResult(inspectInfo, String.valueOf(inspectInfo.getInspectLink()), schemaObj);
        // For non-volume records, the in-memory inspection status is set to VAR_3 while the checks
        // run; updateBaseBillStatus later replaces it with VAR_0 or VAR_1.
        if (!InspectConstant.INSPECT_LINK_ARCHIVE.equals(inspectInfo.getInspectLink())) {
            inspectObj.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_3.getValue());
        }
        JSONObject inspectItemNum;
        // 四性检测开始
        inspectItemNum = AbstractFourInspect.startFourInspect(null, null, inspectInfo, inspectObj, inspectResult, schemaObj);
        StringBuilder checkResult = new StringBuilder();
        // accessLevel encodes the worst level found: 0 means nothing failed, 1 strict, 2 serious,
        // 3 mild. getIntValue returns 0 for missing keys, so a level with no failures counts as
        // zero.
        Integer accessLevel = 0;
        int itemStrictNum = inspectItemNum.getIntValue("strict");
        int itemSeriousNum = inspectItemNum.getIntValue("serious");
        int itemMildNum = inspectItemNum.getIntValue("mild");
        int qualifiedNum = 0;
        int strictNum = 0;
        int seriousNum = 0;
        int mildNum = 0;
        // For this single record, exactly one of strictNum and qualifiedNum becomes 1, and
        // seriousNum or mildNum is set only when no higher level has already been set. Example:
        // counts strict 0, serious 2, mild 1 give accessLevel 2, qualifiedNum 1, seriousNum 1,
        // mildNum 0, and text "serious:2 items,mild:1 item," in localized form.
        if (itemStrictNum > 0) {
            accessLevel = 1;
            strictNum = 1;
            checkResult.append(ResManager.loadKDString("严格管控:", "AbstractFourInspect_0", "eafc-collect")).append(itemStrictNum)
                    .append(ResManager.loadKDString("项未通过,", "AbstractFourInspect_1", "eafc-collect"));
        }
        else {
            qualifiedNum = 1;
        }
        // A serious count is always added to the text, but it raises the level only when no strict
        // failure was found.
        if (itemSeriousNum > 0) {
            if (!accessLevel.equals(1)) {
                seriousNum = 1;
                accessLevel = 2;
            }
            checkResult.append(ResManager.loadKDString("重度提醒:", "AbstractFourInspect_2", "eafc-collect")).append(itemSeriousNum)
                    .append(ResManager.loadKDString("项,", "AbstractFourInspect_3", "eafc-collect"));
        }
        if (itemMildNum > 0) {
            if (!accessLevel.equals(1) && !accessLevel.equals(2)) {
                mildNum = 1;
                accessLevel = 3;
            }
            checkResult.append(ResManager.loadKDString("轻度提醒:", "AbstractFourInspect_4", "eafc-collect")).append(itemMildNum)
                    .append(ResManager.loadKDString("项,", "AbstractFourInspect_3", "eafc-collect"));
        }
        // The text stays empty only when all three counts are zero; it then holds the localized
        // pass text, which the later trim-and-compare checks depend on.
        if (StringUtils.isEmpty(checkResult.toString())) {
            checkResult.append(ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect"));
        }
        // Volumes are updated with their own fields. The behavior log runs only when the text
        // equals the pass text exactly, meaning no level had failed items.
        if (InspectConstant.INSPECT_LINK_ARCHIVE.equals(inspectInfo.getInspectLink())) {
            updateVolumeStatus(inspectObj, accessLevel, inspectResult, checkResult.toString());
            //修改案卷检查行为日志
            if (ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect").equals(checkResult.toString().trim())) {
                updateVolumeBehavior(inspectObj);
            }
        } else { // 1、更新原文档的检测状态、检测结果、检测详情
            // Returns null when the record has no business type; the saving and syncing below are
            // then skipped entirely.
            DynamicObject baseBill = updateBaseBillStatus(inspectObj, accessLevel, inspectResult, checkResult.toString());
            // 2、同步案卷数据
            if (baseBill != null) {
                DynamicObject businessTypeObj = baseBill.getDynamicObject("eafc_business");
                int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
                // Business type code 99 saves the record directly; any other code hands it to
                // VolumeUtil.syncBaseBillData. In both cases the status changes made in
                // updateBaseBillStatus are persisted here.
                if (99 == businessTypeCode) {
                    SaveServiceHelper.save(new DynamicObject[] {baseBill});
                } else {
                    VolumeUtil.syncBaseBillData(new DynamicObject[] {baseBill});
                }
                try {
                    // Behavior logging runs only on a clean pass. It picks behavior VAR_5 for
                    // records whose data status is VAR_4 and VAR_2 otherwise. Any throwable is
                    // logged so that logging failures cannot stop the result from being saved.
                    if (ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect")
                            .equals(checkResult.toString().trim())) {
                        // 按数据状态选择要保存的行为
                        if (StringUtils.isNotEmpty(baseBill.getString("eafc_data_stauts"))
                                && EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(baseBill.getString("eafc_data_stauts"))) {
                            synSaveBehavior(new DynamicObject[] {baseBill}, FpyBehaviorLogConstant.Behavior.VAR_5.getValue());
                        } else {
                            synSaveBehavior(new DynamicObject[] {baseBill}, FpyBehaviorLogConstant.Behavior.VAR_2.getValue());
                        }
                    }
                } catch (Throwable e) {
                    logger.error("四性检测行为日志报错：" + e.getMessage());
                }
                logger.info("保存后的四性检测结果：" + baseBill.getString("eafc_check_result"));
            }
        }

        // Turns the per-record flags into summary text and saves the result record for the first
        // time; it must come before saveInspectItemResult, which reloads it by primary key.
        String result = AbstractFourInspect.saveInspectResult(inspectResult, qualifiedNum, strictNum, seriousNum, mildNum);
        AbstractFourInspect.saveInspectItemResult(inspectInfo, inspectResult, schemaObj);
        // The printed report is produced only when the generateInspectReport config value is
        // exactly "1".
        String value = ConfigHelper.getValue("generateInspectReport");
        if ("1".equals(value)) {
            AbstractFourInspect.generateInspectReport(inspectResult);
        }
        // Returns the batch number, the record id and the summary text from saveInspectResult (not
        // the item-level checkResult built above).
        JSONObject resultJSon = new JSONObject();
        resultJSon.put("batchNo", inspectInfo.getBatchNo());
        resultJSon.put("billId", inspectObj.getLong("id"));
        resultJSon.put("inspectResult", result);
        return resultJSon;
    }

    /**
     * 修改案卷检查行为
     */
    private static void updateVolumeBehavior(DynamicObject inspectObj) {
        // Only acts when the volume's status is VAR_3 on its first status field. It loads every
        // base bill whose eafc_volume_relationid matches the volume id and logs behavior VAR_5 for
        // them. Any error is logged, not rethrown.
        try {
            if (StringUtils.isNotEmpty(inspectObj.getString("eafc_volume_stauts"))
                    && EafcVolumeConstant.VolumeStauts.VAR_3.getValue().equals(inspectObj.getString("eafc_volume_stauts"))) {
                QFilter filterFile = new QFilter("eafc_volume_relationid", "in", inspectObj.get("id"));
                // This field list limits which base bill properties are loaded for the behavior
                // save; a property BehaviorSaveService needs must be listed here.
                DynamicObject[] fileInfos = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                        filterFile.toArray());
                if (fileInfos.length > 0) {
                    AbstractFourInspect.synSaveBehavior(fileInfos, FpyBehaviorLogConstant.Behavior.VAR_5.getValue());
                }
            }
        } catch (Throwable e) {
            logger.error("四性检测行为日志报错：" + e.getMessage());
        }
    }

    /**
     * 异步保存检测行为
     *
     * @param baseBills 文档
     * @param behavior 行为
     */
    private static void synSaveBehavior(DynamicObject[] baseBills, String behavior) {
        try {
            // A null or empty array returns before the thread pool is used.
            if (baseBills == null || baseBills.length==0) {
                return;
            }
            // Ids are taken on the calling thread only for the start log line; the array itself is
            // passed on to the background task.
            List<Long> ids = Arrays.stream(baseBills)
                    .map(item -> item.getLong("id"))
                    .collect(Collectors.toList());
            // Runs once on a background thread that carries the current request context. The
            // caller does not wait for it, so its errors appear only in the log and are never
            // reported back.
            ThreadPools.executeOnceIncludeRequestContext("synSaveBehavior", () -> {
                logger.info("异步保存四检行为开始，ids={}", JSONObject.toJSONString(ids));
                BehaviorSaveService.saveBehavior(baseBills, behavior);
                logger.info("异步保存档四检行为结束");
            });
        } catch (Exception e) {
            logger.error("synSaveBehavior error",e);
        }
    }


    /**
     * Summarizes one result record and saves it. Check type "2" fixes the file count at 1; any
     * other type uses qualifiedNum + strictNum, which is 1 when called from startHandleInspect
     * because only one of the two is set. highestLevel follows the same order as accessLevel: a
     * strict count blocks 2 and 3, a serious count blocks 3.
     */
    public static String saveInspectResult(DynamicObject inspectResult, int qualifiedNum, int strictNum, int seriousNum, int mildNum) {

        if ("2".equals(inspectResult.getString("eafc_check_type"))) {
            inspectResult.set("eafc_file_count", 1);
        }
        else {
            inspectResult.set("eafc_file_count", qualifiedNum + strictNum);
        }
        String inspectResultStr = "";
        int highestLevel = 0;
        if (strictNum > 0) {
            inspectResultStr = inspectResultStr
                    .concat(ResManager.loadKDString("严格管控:", "AbstractFourInspect_0", "eafc-collect")).concat(String.valueOf(strictNum))
                    .concat(ResManager.loadKDString("个未通过,", "AbstractFourInspect_6", "eafc-collect"));
            highestLevel = 1;
        }
        if (seriousNum > 0) {
            inspectResultStr = inspectResultStr
                    .concat(ResManager.loadKDString("重度提醒:", "AbstractFourInspect_2", "eafc-collect")).concat(String.valueOf(seriousNum))
                    .concat(ResManager.loadKDString("个,", "AbstractFourInspect_7", "eafc-collect"));
            if (strictNum <= 0) {
                highestLevel = 2;
            }
        }
        if (mildNum > 0) {
            inspectResultStr =
                    inspectResultStr.concat(ResManager.loadKDString("轻度提醒:", "AbstractFourInspect_4", "eafc-collect")).concat(String.valueOf(mildNum))
                            .concat(ResManager.loadKDString("个,", "AbstractFourInspect_7", "eafc-collect"));
            if (strictNum <= 0 && seriousNum <= 0) {
                highestLevel = 3;
            }
        }
        // Removes only the final trailing comma. For example, serious 1 and mild 0 give
        // "serious:1," which becomes "serious:1" with level 2.
        if (StringUtils.isNotEmpty(inspectResultStr) && inspectResultStr.endsWith(",")) {
            inspectResultStr = inspectResultStr.substring(0, inspectResultStr.length() - 1);
        }
        // When no count is positive, the text is replaced with the localized pass text, and the
        // saved warn level is "0".
        if (highestLevel == 0) {
            inspectResultStr = ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect");
        }
        inspectResult.set("eafc_result_warn_level", String.valueOf(highestLevel));
        inspectResult.set("eafc_result", inspectResultStr);
        // Progress becomes 100% and status "2", completing the 50%/"1" values set in
        // buildDefaultInspectResult.
        inspectResult.set("modifytime", new Date());
        inspectResult.set("fpy_progress", "100%");
        inspectResult.set("fpy_status", "2");
        SaveServiceHelper.save(new DynamicObject[] {inspectResult});
        return inspectResultStr;
    }

    /**
     * Prints the result record with the report template, reads the printed file back through the
     * temp-file download URL, uploads it under the template's folder, and stores the returned URL.
     * Any exception is only logged, so a failed report never affects the saved result; the stream
     * is closed in the finally block.
     */
    public static void generateInspectReport(DynamicObject inspectResult) {
        InputStream inputStream = null;
        try {
            PrtAttach.AttachDetail prtAttach = NewPrintUtil.newPrint(REPORT_TEMPLATE_ID, inspectResult.getPkValue());
            String tempUrl = getTempFileDown(prtAttach.getFilePath());
            inputStream = TEMP_FILE_CACHE.getInputStream(tempUrl);
            // The file name is the result's billno (the batch number) followed by the printed
            // file's own name, which separates reports from different batches.
            String fileName = inspectResult.getString("billno") + prtAttach.getFileName();
            String path = EafcUtil.getInvoiceDir(REPORT_TEMPLATE_ID) + fileName;
            FileItem fileItem = new FileItem(fileName, path, inputStream);

            String fileUrl = FILE_SERVICE.upload(fileItem);

            // A new object that only has the id set is used, so the update writes fpy_report to
            // the existing result record without saving its other loaded fields again.
            DynamicObject update =
                    BusinessDataServiceHelper.newDynamicObject("eafc_four_inspect_result");
            update.set("id", inspectResult.getPkValue());
            update.set("fpy_report", fileUrl);
            SaveServiceHelper.update(new DynamicObject[] {update});
        } catch (Exception ex) {
            logger.error("生成套打文件失败，模板id={}，表单id={}", REPORT_TEMPLATE_ID, inspectResult.getPkValue(), ex);
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("流关闭异常", e);
                }
            }
        }
    }

    /**
     * Turns a temp path into a full download URL. Both "p" and "/p" become
     * "<domain>/tempfile/download.do?p". It throws when no domain context URL is available, and
     * generateInspectReport catches and logs that.
     */
    private static String getTempFileDown(String tempUrl) {
        String domainUrl = UrlService.getDomainContextUrl();
        if (tempUrl.startsWith("/")) {
            tempUrl = tempUrl.substring(1);
        }
        if (domainUrl == null) {
            throw new RuntimeException("getDomainContextUrl is empty");
        }
        tempUrl = domainUrl + "/tempfile/download.do?" + tempUrl;
        return tempUrl;
    }

    /**
     * Skips volume inspections. Otherwise it reloads the saved result and reads the active
     * strategy items (those with a non-null strategy code) from cache. It builds one item row per
     * enabled strategy in each dimension config, or only the fixed completeness items when there
     * is no scheme, and adds those rows to fpy_inspect_item_detail before saving.
     */
    public static void saveInspectItemResult(InspectInfo inspectInfo, DynamicObject inspectResult, DynamicObject schemaObj) {
        if (InspectConstant.INSPECT_LINK_ARCHIVE.equals(inspectInfo.getInspectLink())) {
            return;
        }
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(inspectResult.getPkValue(), "eafc_four_inspect_result");
        DynamicObjectCollection inspectDetail = dynamicObject.getDynamicObjectCollection("eafc_inspect_detail");
        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache("eafc_inspect_base", "id,eafc_strategy_code,eafc_strategy_name,eafc_strategy_nature",
                        new QFilter[] {new QFilter("eafc_strategy_code", "is not null", null)});
        List<Map<Object, Object>> itemList = Lists.newArrayList();
        // Each call handles one dimension: the scheme's config column, the detail column holding
        // that dimension's JSON findings, and the column holding its joined reasons.
        if (null != schemaObj) {
            setItemList(inspectDetail, dynamicObjectMap, schemaObj, "eafc_real_config_tag", "eafc_real_check_detail_tag", "eafc_real_check",
                    itemList);
            setItemList(inspectDetail, dynamicObjectMap, schemaObj, "eafc_safe_config_tag", "eafc_safe_check_detail_tag", "eafc_safe_check", itemList);
            setItemList(inspectDetail, dynamicObjectMap, schemaObj, "eafc_integrity_config_tag", "eafc_complete_detail_tag", "eafc_complete_check",
                    itemList);
            setItemList(inspectDetail, dynamicObjectMap, schemaObj, "eafc_usable_config_tag", "eafc_usable_check_detail_tag", "eafc_usable_check",
                    itemList);
        } else {
            setItemList(inspectDetail, dynamicObjectMap, "eafc_complete_detail_tag", "eafc_complete_check", itemList);
        }
        DynamicObjectCollection itemDetail = dynamicObject.getDynamicObjectCollection("fpy_inspect_item_detail");
        for (Map<Object, Object> map : itemList) {
            DynamicObject addNew = itemDetail.addNew();
            addNew.set("fpy_item_base", map.get("id"));
            addNew.set("fpy_item_result", map.get("result"));
            addNew.set("fpy_item_desc", map.get("desc"));
        }
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }

    /**
     * Config keys are "js" plus the strategy code with dashes replaced by underscores, so code
     * "2-7" looks up "js2_7". A strategy is listed when its entry exists and eafc_enable is absent
     * or true. It is marked failed ("2") only when eafc_level is "1" and some detail row's
     * findings contain that number.
     */
    private static void setItemList(DynamicObjectCollection inspectDetail, Map<Object, DynamicObject> dynamicObjectMap, DynamicObject schemaObj,
            String schemaKey, String detailKey, String descKey, List<Map<Object, Object>> itemList) {
        String configTag = schemaObj.getString(schemaKey);
        if (StringUtils.isNotBlank(configTag)) {
            JSONObject jsonObject = JSON.parseObject(configTag);
            for (DynamicObject obj : dynamicObjectMap.values()) {
                String code = "js" + obj.getString("eafc_strategy_code").replace("-", "_");
                JSONObject jsonObject1 = jsonObject.getJSONObject(code);
                if (jsonObject1 != null && (jsonObject1.get("eafc_enable") == null || jsonObject1.getBooleanValue("eafc_enable"))) {
                    Map<Object, Object> map = Maps.newHashMapWithExpectedSize(3);
                    map.put("id", obj.get("id"));
                    map.put("result", "1");
                    // Items whose level is not "1" are recorded with result "1" even if a detail
                    // row lists them, so only strict-level findings show as failed items.
                    if (jsonObject1.get("eafc_level") != null && "1".equals(jsonObject1.getString("eafc_level"))) {
                        for (DynamicObject obj1 : inspectDetail) {
                            String checkDetailTag = obj1.getString(detailKey);
                            if (StringUtil.isNotBlank(checkDetailTag)) {
                                JSONArray jsonArray = JSONArray.parseArray(checkDetailTag);
                                // The detail tag holds the checker's serialized InspectResult
                                // array; each element's "number" is compared with the js-style
                                // code. When several rows match, the last one supplies the
                                // description.
                                if (jsonArray.stream().anyMatch(json -> code.equals(((JSONObject)json).getString("number")))) {
                                    map.put("result", "2");
                                    map.put("desc", obj1.getString(descKey));
                                }
                            }
                        }
                    }
                    itemList.add(map);
                }
            }
        }
    }

    /**
     * Used when no scheme exists. It lists only strategies of nature "2" with codes "2-7" or
     * "2-8", and unlike the scheme-based overload it applies no level or enable test before
     * marking a strategy failed.
     */
    private static void setItemList(DynamicObjectCollection inspectDetail, Map<Object, DynamicObject> dynamicObjectMap, String detailKey, String descKey,
            List<Map<Object, Object>> itemList) {
        Collection<DynamicObject> values =
                dynamicObjectMap.values().stream().filter(value -> "2".equals(value.getString("eafc_strategy_nature")) && ("2-7".equals(value.getString("eafc_strategy_code")) || "2-8".equals(value.getString("eafc_strategy_code")))).collect(Collectors.toList());
        for (DynamicObject obj : values) {
            String code = "js" + obj.getString("eafc_strategy_code").replace("-", "_");
            Map<Object, Object> map = Maps.newHashMapWithExpectedSize(3);
            map.put("id", obj.get("id"));
            map.put("result", "1");
            for (DynamicObject obj1 : inspectDetail) {
                String checkDetailTag = obj1.getString(detailKey);
                if (StringUtil.isNotBlank(checkDetailTag)) {
                    JSONArray jsonArray = JSONArray.parseArray(checkDetailTag);
                    if (jsonArray.stream().anyMatch(json -> code.equals(((JSONObject)json).getString("number")))) {
                        map.put("result", "2");
                        map.put("desc", obj1.getString(descKey));
                    }
                }
            }
            itemList.add(map);
        }
    }

    /**
     * 更新案卷检测状态
     * 
     * @param volumeObj 案卷
     * @param accessLevel 检测等级
     * @param inspectResult 检测结果
     * @param checkResult 检测结果描述
     */
    public static void updateVolumeStatus(DynamicObject volumeObj, int accessLevel, DynamicObject inspectResult, String checkResult) {
        // A blank checkResult falls back to the localized pass text. Only accessLevel 1 marks the
        // volume as failed ("2"); serious and mild reminders still count as passed ("1").
        volumeObj.set("eafc_check_result",
                StringUtils.isBlank(checkResult) ? ResManager.loadKDString("检测通过", "AbstractFourInspect_5", "eafc-collect") : checkResult);
        if (accessLevel == 1) {
            volumeObj.set("eafc_eafc_check_status", "2"); // 检测状态：不通过
        } else {
            volumeObj.set("eafc_eafc_check_status", "1"); // 检测状态：通过
        }
        // A non-zero level means getDetailResult counted failures, so startFourInspect has already
        // added a detail row; the newest row (the last one) is linked. Level 0 clears the link
        // with 0.
        if (accessLevel != 0) {
            DynamicObjectCollection inspectDetails = inspectResult.getDynamicObjectCollection("eafc_inspect_detail");
            volumeObj.set("eafc_inspect_detail", inspectDetails.get(inspectDetails.size() - 1).get("id")); // 检测详情
        } else {
            volumeObj.set("eafc_inspect_detail", 0L);
        }
        // Uses update rather than save, writing the volume's loaded fields directly.
        SaveServiceHelper.update(new DynamicObject[] {volumeObj});
    }

    /**
     * Changes the base bill only in memory and returns it for the caller to save or sync; null is
     * returned when there is no business type. Only accessLevel 1 counts as failed. On a pass,
     * records waiting for confirmation (VAR_12) can move on, and a failed voucher marks its linked
     * volume as abnormal.
     */
    public static DynamicObject updateBaseBillStatus(DynamicObject baseBill, int accessLevel, DynamicObject inspectResult, String checkResult) {
        DynamicObject businessTypeObj = baseBill.getDynamicObject("eafc_business");
        if (businessTypeObj == null) {
            logger.info("四性检测-updateBaseBillStatus:找不到base_bill表的三级门类");
            return null;
        }
        int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
        // Fills in the default data status before the pass branch reads it, so a record with an
        // empty status never matches VAR_12.
        if (StringUtils.isEmpty(baseBill.getString("eafc_data_stauts"))) {// 数据状态为空时才设置默认值
            baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue()); // 数据状态：暂存数据
        }
        logger.info("四性检测结果:{}，文件编号：{}", checkResult, baseBill.getString("eafc_file_code"));
        // A blank checkResult is stored as the localized "in progress" text; startHandleInspect
        // always passes non-blank text.
        baseBill.set("eafc_check_result",
                StringUtils.isBlank(checkResult) ? ResManager.loadKDString("检测中", "AbstractFourInspect_8", "eafc-collect") : checkResult);
        if (accessLevel == 1) {
            baseBill.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_0.getValue()); // 检查状态：不通过
        } else {
            baseBill.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_1.getValue()); // 检查状态：通过

            String dataStauts = baseBill.getString("eafc_data_stauts");
            // 数据状态处于待确认
            if (EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(dataStauts)) {
                // 如果启用了登记确认，检测通过后不自动流转，交由登记确认操作处理
                if (RegisterConfirmService.isRegisterConfirmEnabled()) {
                    logger.info("已启用登记确认参数，检测通过后不自动流转，文件编号：{}", baseBill.getString("eafc_file_code"));
                } else {
                    // 检测通过后自动流转：
                    // 1）原始凭证类流转进档案管理
                    // 2）文件聚合层级流转进档案管理
                    // 3）其他类型流转至暂存数据
                    BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
                    // DY, HD and FP codes count as original vouchers and go straight to archive
                    // management. For other types the aggregation level is looked up, and any
                    // lookup error leaves isFileLevel false, which sends the record to temporary
                    // data (VAR_2).
                    boolean isOriginalVoucher = businessTypeConfig.isMatch(businessTypeCode, "DY")
                            || businessTypeConfig.isMatch(businessTypeCode, "HD")
                            || businessTypeConfig.isMatch(businessTypeCode, "FP");
                    boolean isFileLevel = false;
                    // 不是原始凭证类型
                    if (!isOriginalVoucher) {
                        try {
                            CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
                            CategoryScheme categoryScheme = cateHelper.defaultScheme();
                            ManagementStandard managementStandard = categoryScheme.getManagementStandard(businessTypeObj.getLong("id")); // 查询三级节点的管理规范
                            if (managementStandard != null) {
                                // 是否文件聚合层级
                                isFileLevel = ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(managementStandard.getAggregLevel());
                            }
                        } catch (Exception ex) {
                            logger.error("获取聚合层次异常", ex);
                        }

                    }
                    // 不是原始凭证类型，并且也不是文件聚合层级
                    if (!isOriginalVoucher && !isFileLevel) {
                        baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue()); // 数据状态：暂存数据
                    } else {
                        baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue()); // 数据状态：档案管理
                    }
                }
            }

        }
        if (accessLevel != 0) {
            DynamicObjectCollection inspectDetails = inspectResult.getDynamicObjectCollection("eafc_inspect_detail");
            // Unlike updateVolumeStatus, this checks for an empty detail collection and stores 0
            // instead of reading past the end.
            if (inspectDetails != null && !inspectDetails.isEmpty()) {
                baseBill.set("eafc_inspect_detail", inspectDetails.get(inspectDetails.size() - 1).get("id")); // 检测详情
            } else {
                baseBill.set("eafc_inspect_detail", 0L);
            }
        } else {
            baseBill.set("eafc_inspect_detail", 0L);
        }
        long startTime = System.currentTimeMillis();
        logger.info("四性检测更新卷状态为异常开始：{}", DateUtils.format(new Date(), "HHmmssSSS"));
        boolean isCheckFail = (accessLevel == 1);
        // 凭证检测不通过时，将关联案卷状态置为异常
        if (isCheckFail) {
            // Only strict failures on PZ-type records reach the volume. The save is skipped when
            // the record has no linked volume, when the volume is not found, or when its status is
            // already "7", which avoids a redundant write.
            if (new BusinessTypeConfig().isMatch(businessTypeCode, "PZ")) {
                if (baseBill.getLong("eafc_volume_relationid") != 0) {
                    QFilter idFilter = new QFilter("id", "=", baseBill.get("eafc_volume_relationid"));
                    DynamicObject[] volume = BusinessDataServiceHelper.load("eafc_volume", "id, eafc_volume_stauts", idFilter.toArray());
                    if (volume != null && volume.length > 0) {
                        if (!StringUtil.equals(volume[0].getString("eafc_volume_stauts"), "7")) {
                            volume[0].set("eafc_volume_stauts", "7"); // 7 异常
                            SaveServiceHelper.save(volume);
                        }
                    }
                }
            }
        }
        logger.info("四性检测更新卷状态为异常结束：{}", DateUtils.format(new Date(), "HHmmssSSS"));
        return baseBill;
    }

    /**
     * Runs the four dimensions in a fixed order (trust, safety, completeness, usability) because
     * each run overwrites the schema in inspectInfo. It merges their results, counts failed items
     * per level, and when any exist adds one detail row to inspectResult. It returns a JSON with
     * "strict", "serious" and "mild" keys only for levels that have counts, so a clean record
     * yields an empty object.
     */
    public static JSONObject startFourInspect(Map<String, Object> xmlDataMap, AbstractBusinessService businesstypeService, InspectInfo inspectInfo,
            DynamicObject inspectObj, DynamicObject inspectResult, DynamicObject schemaObj) {
        JSONObject inspectItemNum = new JSONObject();
        JSONArray trustResultArray = getInspectResult(schemaObj, inspectObj, inspectInfo, "eafc_real_config_tag");
        JSONArray safetyResultArray = getInspectResult(schemaObj, inspectObj, inspectInfo, "eafc_safe_config_tag");
        JSONArray completenessResultArray = getInspectResult(schemaObj, inspectObj, inspectInfo, "eafc_integrity_config_tag");
        //收文环节追加信息包元数据完整性检测
        if (InspectConstant.INSPECT_LINK_RECEIVE.equals(inspectInfo.getInspectLink())) {
            if (xmlDataMap != null && !xmlDataMap.isEmpty()) {
                completenessResultArray.addAll(doXmlCompletenessInspect(xmlDataMap, inspectObj, businesstypeService, inspectInfo));
            } else {
                completenessResultArray.addAll(doXmlCompletenessInspect(inspectObj, inspectInfo));
            }
        }
        JSONArray usabilityResultArray = getInspectResult(schemaObj, inspectObj, inspectInfo, "eafc_usable_config_tag");
        // When all four arrays are null or empty, the empty count object is returned and no detail
        // row is added.
        if ((trustResultArray == null || trustResultArray.isEmpty()) && (safetyResultArray == null || safetyResultArray.isEmpty())
                && (completenessResultArray == null || completenessResultArray.isEmpty())
                && (usabilityResultArray == null || usabilityResultArray.isEmpty())) {
            return inspectItemNum;
        }
        JSONArray allResultArray = new JSONArray();
        boolean isTrustResultNotEmpty = (trustResultArray != null && !trustResultArray.isEmpty());
        if (isTrustResultNotEmpty) {
            allResultArray.addAll(trustResultArray);
        }
        boolean isSafetyResultNotEmpty = (safetyResultArray != null && !safetyResultArray.isEmpty());
        if (isSafetyResultNotEmpty) {
            allResultArray.addAll(safetyResultArray);
        }
        boolean isCompletenessResultNotEmpty = (!completenessResultArray.isEmpty());
        if (isCompletenessResultNotEmpty) {
            allResultArray.addAll(completenessResultArray);
        }
        boolean isUsabilityResultNotEmpty = (usabilityResultArray != null && !usabilityResultArray.isEmpty());
        if (isUsabilityResultNotEmpty) {
            allResultArray.addAll(usabilityResultArray);
        }
        // Only failed items that have non-empty detail lists are counted, so findings whose
        // details were all removed by manualFilter do not add to any level.
        Map<Integer, Integer> levelResult = getDetailResult(allResultArray);
        if (levelResult != null && !levelResult.isEmpty()) {
            // Locks on the batch number, so that detail-row creation for the same batch is
            // serialized across nodes; the finally block always releases the lock.
            DLock dLock = DLock.create("inspect_batchNo:" + inspectInfo.getBatchNo());
            dLock.lock();
            try {
                DynamicObject inspectResultDetail = inspectResult.getDynamicObjectCollection("eafc_inspect_detail").addNew();
                // A global long id is assigned at once so that updateVolumeStatus and
                // updateBaseBillStatus can link this row before the result record is first saved.
                inspectResultDetail.set("id", DB.genGlobalLongId());
                if (InspectConstant.INSPECT_LINK_ARCHIVE.equals(inspectInfo.getInspectLink())) {
                    inspectResultDetail.set("eafc_period", inspectObj.getDate("eafc_eafc_period"));
                    inspectResultDetail.set("eafc_base_billid", inspectObj.getPkValue());
                } else {
                    inspectResultDetail.set("eafc_file_sign", inspectObj.getString("eafc_file_sign"));
                    inspectResultDetail.set("eafc_file_code", inspectObj.getString("eafc_file_code"));
                    // eafc_period is copied only when the inspected entity has that property, so
                    // invoice records without it do not fail here.
                    if (inspectObj.getDataEntityType().getProperties().contains("eafc_period")) {
                        inspectResultDetail.set("eafc_period", inspectObj.getDate("eafc_period"));
                    }
                    DynamicObject businessTypeObj = inspectObj.getDynamicObject("eafc_business");
                    if (businessTypeObj != null) {
                        inspectResultDetail.set("businesstype", businessTypeObj.getLong("id"));
                        String bsTypeNumber = businessTypeObj.getString("number");
                        DynamicObject baseBill = null;
                        // Period text uses "yyyy-MM", or a localized pattern when the request
                        // language is zh_CN. For PZ and DY records this text replaces the date set
                        // just above.
                        String format = "yyyy-MM";
                        if (RequestContext.get().getLang() == Lang.zh_CN) {
                            format = ResManager.loadKDString("yyyy年MM月", "AbstractFourInspect_9", "eafc-collect");
                        }
                        // PZ records reload the voucher entity and DY records the bill entity with
                        // the same primary key, to get category, number and period; other business
                        // type numbers leave these fields unset.
                        if ("PZ".equals(bsTypeNumber)) {
                            baseBill = BusinessDataServiceHelper.loadSingle(inspectObj.getPkValue(), EafcVoucherConstant.DT);
                            inspectResultDetail.set("businesscategory", baseBill.get("eafc_voucher_type"));
                            inspectResultDetail.set("businessnumber", baseBill.get("eafc_vouchernum"));
                            String period = baseBill.getDate("eafc_period") == null ? "" : DateUtils.format(baseBill.getDate("eafc_period"), format);
                            inspectResultDetail.set("eafc_period", period);
                        } else if ("DY".equals(bsTypeNumber)) {
                            baseBill = BusinessDataServiceHelper.loadSingle(inspectObj.getPkValue(), EafcBillConstant.DT);
                            inspectResultDetail.set("businesscategory", baseBill.get("eafc_billname"));
                            inspectResultDetail.set("businessnumber", baseBill.get("billno"));
                            String period = baseBill.getDate("eafc_period") == null ? "" : DateUtils.format(baseBill.getDate("eafc_period"), format);
                            inspectResultDetail.set("eafc_period", period);
                        }
                    }
                    inspectResultDetail.set("eafc_base_billid", inspectObj.getPkValue());
                }
                // Each non-empty dimension stores its full findings as JSON (read later by
                // setItemList and by the record-based completeness check) and its joined reasons
                // capped at 2000 characters.
                if (isTrustResultNotEmpty) {
                    inspectResultDetail.set("eafc_real_check_detail_tag", trustResultArray.toJSONString());
                    inspectResultDetail.set("eafc_real_check", getAllReason(trustResultArray));
                }
                if (isSafetyResultNotEmpty) {
                    inspectResultDetail.set("eafc_safe_check_detail_tag", safetyResultArray.toJSONString());
                    inspectResultDetail.set("eafc_safe_check", getAllReason(safetyResultArray));
                }
                if (isCompletenessResultNotEmpty) {
                    inspectResultDetail.set("eafc_complete_detail_tag", completenessResultArray.toJSONString());
                    inspectResultDetail.set("eafc_complete_check", getAllReason(completenessResultArray));
                }
                if (isUsabilityResultNotEmpty) {
                    inspectResultDetail.set("eafc_usable_check_detail_tag", usabilityResultArray.toJSONString());
                    inspectResultDetail.set("eafc_usable_check", getAllReason(usabilityResultArray));
                }
                // Level keys other than 1, 2 or 3 are ignored both here and in the returned
                // counts.
                for (Map.Entry<Integer, Integer> levelEntry : levelResult.entrySet()) {
                    int level = levelEntry.getKey();
                    int itemNum = levelEntry.getValue();
                    if (level == 1) {
                        inspectResultDetail.set("eafc_strict_item_num", itemNum);
                        inspectItemNum.put("strict", itemNum);
                    } else if (level == 2) {
                        inspectResultDetail.set("eafc_serious_item_num", itemNum);
                        inspectItemNum.put("serious", itemNum);
                    } else if (level == 3) {
                        inspectResultDetail.set("eafc_mild_item_num", itemNum);
                        inspectItemNum.put("mild", itemNum);
                    }
                }
            } finally {
                dLock.unlock();
            }
            return inspectItemNum;
        }
        return inspectItemNum;
    }

    /**
     * Loads at most one enabled scheme, sorted by ascending priority level, with only the four
     * config columns and the name; it returns null and logs when none exists.
     */
    private static DynamicObject getSchemaObj() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters = {enableFilter};
        DynamicObject[] schemaObjs = BusinessDataServiceHelper.load(SCHEMA_ENTITY,
                "eafc_real_config_tag, eafc_safe_config_tag, eafc_integrity_config_tag, eafc_usable_config_tag, name", filters,
                "eafc_priority_level asc", 1);
        if (schemaObjs == null || schemaObjs.length == 0) {
            logger.info("四性检测：未配置四性检测方案");
            return null;
        }
        return schemaObjs[0];
    }

    /**
     * Joins the reasons without any separator and keeps the first 2000 characters. For example,
     * the reasons "5,2" and "x" become "5,2x", which is why the record-based completeness check
     * only reuses reasons that split into exactly two parts.
     */
    private static String getAllReason(JSONArray inspectResultArray) {
        if (inspectResultArray == null || inspectResultArray.isEmpty()) {
            return "";
        }
        String allReason = "";
        for (int i = 0; i < inspectResultArray.size(); i++) {
            InspectResult inspectResult = (InspectResult)inspectResultArray.get(i);
            if (inspectResult != null && !StringUtils.isEmpty(inspectResult.getReason())) {
                allReason = allReason.concat(inspectResult.getReason());
            }
        }
        return truncateString(allReason, 2000);
    }

    /**
     * A null string is returned unchanged, and strings of length n or less are kept whole. For
     * example, ("abcdef", 4) gives "abcd", and ("abc", 3) gives "abc".
     */
    public static String truncateString(String str, int n) {
        if (str == null || str.length() <= n) {
            return str; // 字符串为空或短于n，直接返回原字符串
        } else {
            return str.substring(0, n); // 截取前n个字符
        }
    }

    /**
     * Counts failed results per level. For example, failed results at levels 1, 1 and 3 that all
     * have details give {1:2, 3:1}. Passed results and failed ones with null or empty detail lists
     * are not counted.
     */
    private static Map<Integer, Integer> getDetailResult(JSONArray inspectResultArray) {
        if (inspectResultArray == null || inspectResultArray.isEmpty()) {
            return new HashMap<>();
        }
        Map<Integer, Integer> detailLevel = Maps.newHashMap();
        for (int i = 0; i < inspectResultArray.size(); i++) {
            InspectResult inspectResult = (InspectResult)inspectResultArray.get(i);
            int level = inspectResult.getLevel();
            if (!inspectResult.isAccess() && inspectResult.getDetail() != null && !inspectResult.getDetail().isEmpty()) {
                Integer currentNum = detailLevel.get(level);
                if (currentNum == null) {
                    currentNum = 0;
                }
                detailLevel.put(level, ++currentNum);
            }
        }
        return detailLevel;
    }

    /**
     * Without a scheme the config stays an empty string, but the checker still runs. The config is
     * written into inspectInfo before dispatch, which is the shared state the XML completeness
     * check reads next. An unknown schemaType returns null.
     */
    private static JSONArray getInspectResult(DynamicObject schemaObj, DynamicObject baseBill, InspectInfo inspectInfo, String schemaType) {
        String schemaConfig = "";
        if (schemaObj != null) {
            schemaConfig = schemaObj.getString(schemaType);
            if (StringUtils.isNotBlank(schemaConfig)) {
                logger.info(
                        "baseBill_id = " + baseBill.getPkValue() + "， 四性检测方案类型为【" + schemaType + "】的检测方案详情为：" + schemaConfig);
            }
        }
        JSONArray resultArray = null;
        long start = System.currentTimeMillis();
        inspectInfo.setInspectSchema(schemaConfig);
        switch (schemaType) {
            case "eafc_real_config_tag":
                resultArray = new TrustInspect().doInspect(inspectInfo, baseBill);
                break;
            case "eafc_safe_config_tag":
                resultArray = new SafetyInspect().doInspect(inspectInfo, baseBill);
                break;
            case "eafc_integrity_config_tag":
                resultArray = new CompletenessInspect().doInspect(inspectInfo, baseBill);
                break;
            case "eafc_usable_config_tag":
                resultArray = new UsabilityInspect().doInspect(inspectInfo, baseBill);
                break;
            default:
        }
        logger.info("四性检测单个维度耗时{},方案类型{}", System.currentTimeMillis() - start, schemaType);
        return resultArray;
    }

    /**
     * Compares the files and invoices the XML package says to expect with what was stored. It
     * returns at most one js2_11 result with one or two details, or an empty array when the schema
     * is empty or nothing differs. If js2_11 is missing from the config, eafc_level is read from
     * the top level of the config.
     */
    private static JSONArray doXmlCompletenessInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill,
        AbstractBusinessService businesstypeService, InspectInfo inspectInfo) {
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        String dataSource = inspectInfo.getDataSource();
        JSONArray inspectArray = new JSONArray();
        if (org.apache.commons.lang3.StringUtils.isEmpty(inspectSchemaStr)) {
            return inspectArray;
        }
        JSONObject inspectSchema = JSON.parseObject(inspectSchemaStr);
        if (inspectSchema == null) {
            return inspectArray;
        }
        // the level of the item js2_11 of the completeness config
        int level = (inspectSchema.containsKey("js2_11") ? inspectSchema.getJSONObject("js2_11") : inspectSchema).getIntValue("eafc_level");
        StringBuilder builder = new StringBuilder();
        int archiveInvoiceCount = 0;
        DynamicObjectCollection fileObjects = baseBill.getDynamicObjectCollection("eafc_entryfile");
        List<XmlFileDTO> fileList = AbstractBusinessService.getFileList(xmlDataMap);
        // 实体文件 xml
        List<XmlInvoiceListDTO> invoiceXmlList = new ArrayList<>();
        // getXmlInvoice fills invoiceXmlList from the package, or clears it when a remote query
        // returned invoices, so one of the two counts is always zero.
        JSONArray invoiceData = getXmlInvoice(xmlDataMap, invoiceXmlList);
        // The archived invoice count is only fetched when invoices are expected; otherwise it
        // stays 0 and businesstypeService is not used.
        if (invoiceXmlList.size() + invoiceData.size() > 0) {
            archiveInvoiceCount = businesstypeService.getInoiveRloationCout(baseBill);
        }
        // 总数相加
        int expectedFileCount = fileList.size() + invoiceXmlList.size() + invoiceData.size();
        List<JSONObject> details = new ArrayList<>(2);
        String reason = String.valueOf(expectedFileCount);
        JSONObject detailJson = new JSONObject();
        String sumDetail = String.valueOf(expectedFileCount);
        // The reason stores the expected counts, not the actual ones, so that the record-based
        // overload can later compare them again with fresh actual counts.
        if (expectedFileCount != fileObjects.size() + archiveInvoiceCount) {
            //完整性检测失败后保存具体的原因
            builder.append(ResManager.loadKDString("校验总文件数为", "AbstractFourInspect_10", "eafc-collect")).append(expectedFileCount)
                .append(ResManager.loadKDString("实际入库文件数", "AbstractFourInspect_11", "eafc-collect"))
                .append(fileObjects.size() + archiveInvoiceCount);
            logger.info("{}完整性校验失败，{}", xmlDataMap.get("billid"), builder.toString());
            sumDetail =
                sumDetail.concat(ResManager.loadKDString("_应归文件数", "AbstractFourInspect_12", "eafc-collect")).concat(String.valueOf(expectedFileCount))
                    .concat(ResManager.loadKDString(",实际入库数:", "AbstractFourInspect_13", "eafc-collect"))
                    .concat(String.valueOf(fileObjects.size() + archiveInvoiceCount));
            detailJson.put("result", sumDetail);
            detailJson.put("deal", InspectDealOperateEnum.JS2_11_0.getInspectId());
            details.add(detailJson);
        }
        boolean isInvoiceEqual = (invoiceXmlList.size() + invoiceData.size() == archiveInvoiceCount);
        reason = reason.concat(",").concat(String.valueOf(invoiceXmlList.size() + invoiceData.size()));
        if (!isInvoiceEqual) {
            String invoiceReason = dataSource.concat(ResManager.loadKDString("_缺失发票数", "AbstractFourInspect_14", "eafc-collect"))
                .concat(String.valueOf(invoiceXmlList.size() + invoiceData.size() - archiveInvoiceCount));
            JSONObject invoiceDetail = new JSONObject();
            invoiceDetail.put("result", invoiceReason);
            invoiceDetail.put("deal", InspectDealOperateEnum.JS2_11_1.getInspectId());
            details.add(invoiceDetail);
        }
        if (!details.isEmpty()) {
            InspectResult contentDataResult =
                new InspectResult("js2_11", ResManager.loadKDString("信息包元数据完整性检测", "AbstractFourInspect_15", "eafc-collect"), level, false, reason,
                    details);
            inspectArray.add(contentDataResult);
        }
        return inspectArray;
    }

    /**
     * Gets the invoices expected for a package. For FPY bills that are not simulations, a remote
     * query configured by eafc_inv_config runs when eafc_inv_status is "true". Otherwise it parses
     * the package's invoice-list into the caller's list. It returns the remote invoices or an
     * empty array and saves any query logs in one batch.
     */
    public static JSONArray getXmlInvoice(Map<String, Object> xmlDataMap, List<XmlInvoiceListDTO> invoiceXmlList) {
        InvoiceLogService logService = new InvoiceLogService();
        JSONArray invoiceData = null;
        XinghanInvUtil.defaultSetting();
        String invConfig = ConfigHelper.getValue("eafc_inv_config");
        String invConfigStatus = ConfigHelper.getValue("eafc_inv_status");
        List<InvoiceLogDto> logDtoList = new ArrayList<>();
        // 重算不查询
        if ("true".equals(xmlDataMap.get("isFPYBill")) && StringUtil.isEmpty(xmlDataMap.get("isFPYSIM"))) {
            // billid is split at its last underscore. For example, "a_b_12" gives entityId "a_b"
            // and billId "12".
            String billid = xmlDataMap.get("billid").toString();// 单据id
            Map<String, Object> param = new HashMap<>();
            param.put("billId", StringUtil.substringAfterLast(billid, "_"));// 单据表单id
            param.put("entityId", StringUtil.substringBeforeLast(billid, "_"));// 单据表单名
            if ("invOuter".equals(invConfig) && "true".equals(invConfigStatus)) {
                InvoiceLogDto logDto = new InvoiceLogDto();
                logDto.setArchiveType("invOuter");
                JSONObject resultJson = XinghanInvUtil.getXinghanInvOuter(param, logDto);
                logDtoList.add(logDto);
                logger.info("结束发票查询,billid:{},返回:{}", billid, resultJson);
                // An outer query counts as successful only with errcode "0000" and a non-empty
                // data.invoice array; any other reply leaves invoiceData null and only logs.
                if (resultJson == null || !"0000".equals(resultJson.getString("errcode")) || resultJson.getJSONObject("data").getJSONArray("invoice") == null
                    || resultJson.getJSONObject("data").getJSONArray("invoice").isEmpty()) {
                    logger.info("查询不到发票,billid:{}", billid);
                } else {
                    invoiceData = resultJson.getJSONObject("data").getJSONArray("invoice");
                }
            } else if ("invInner".equals(invConfig) && "true".equals(invConfigStatus)) {
                InvoiceLogDto logDto = new InvoiceLogDto();
                logDto.setArchiveType("invInner");
                logDto.setRequestParams(JSON.toJSONString(param));
                JSONObject resultJson = (JSONObject)DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryInvoice", new Object[] {param});
                logDto.setResult(JSON.toJSONString(resultJson));
                // The inner query succeeds when errcode equals the SUCCESS code and data is
                // non-empty; the outcome is recorded on the log entry in both cases.
                if (StringUtil.isNotEmpty(resultJson.getString("errcode"))
                    && resultJson.getString("errcode").equals(ErrorType.SUCCESS.getErrcode())
                    && StringUtil.isNotEmpty(resultJson.getJSONArray("data"))) {
                    logDto.setSuccess(true);
                    invoiceData = resultJson.getJSONArray("data");
                } else {
                    logDto.setSuccess(false);
                    logger.info("{}查询出错不到发票", billid);
                }
                logDtoList.add(logDto);
            }

        } else if (StringUtil.isNotEmpty(xmlDataMap.get("invoice-list"))) {
            JSONObject invoiceXmlJson = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("invoice-list")));
            // 解析结果写回调用方传入的列表
            List<XmlInvoiceListDTO> parsedInvoiceList = new ArrayList<>();
            if (StringUtil.isNotEmpty(invoiceXmlJson) && invoiceXmlJson.containsKey("invoice")) {
                // 数组 形如[{},{},...]
                if (invoiceXmlJson.get("invoice") instanceof JSONArray) {
                    parsedInvoiceList =
                        JSONObject.parseArray(JSON.toJSONString(invoiceXmlJson.get("invoice")), XmlInvoiceListDTO.class);// 所有列表
                }
                // 对象 形如{}
                else if (invoiceXmlJson.get("invoice") instanceof JSONObject) {
                    XmlInvoiceListDTO xmlInvoiceListDTO =
                        JSONObject.parseObject(JSON.toJSONString(invoiceXmlJson.get("invoice")), XmlInvoiceListDTO.class);
                    parsedInvoiceList.add(xmlInvoiceListDTO);
                }
            }
            // Because && binds tighter than ||, an entry is kept when it has a serial number, or
            // when it has both an invoice number and an invoice code.
            List<XmlInvoiceListDTO> validInvoiceList = parsedInvoiceList.stream()
                .filter(a -> org.apache.commons.lang3.StringUtils.isNotEmpty(a.getSerialNo())
                    || org.apache.commons.lang3.StringUtils.isNotEmpty(a.getInvoiceno())
                        && org.apache.commons.lang3.StringUtils.isNotEmpty(a.getInvoicecode()))
                .collect(Collectors.toList());
            invoiceXmlList.clear();
            invoiceXmlList.addAll(validInvoiceList);
        }

        // When a remote query returned invoices, the caller's list is cleared so the same invoices
        // are not counted twice.
        if (null == invoiceData) {
            invoiceData = new JSONArray();
        } else {
            invoiceXmlList.clear();
        }

        if (!logDtoList.isEmpty()) {
            logService.batchSave(logDtoList);
        }
        return invoiceData;
    }

    /**
     * Repeats the package check using counts saved by an earlier inspection. It returns an empty
     * array when there is no schema, no linked detail, no stored reason of the form
     * "total,invoices", no business type, or when the counts cannot be parsed. Otherwise it always
     * returns one js2_11 result, whose detail list is empty when the stored and actual counts
     * match.
     */
    private static JSONArray doXmlCompletenessInspect(DynamicObject baseBill, InspectInfo inspectInfo) {
        String inspectSchemaStr = inspectInfo.getInspectSchema();
        String dataSource = inspectInfo.getDataSource();
        JSONArray inspectArray = new JSONArray();
        if (StringUtils.isEmpty(inspectSchemaStr)) {
            return inspectArray;
        }
        JSONObject inspectSchema = JSON.parseObject(inspectSchemaStr);
        if (inspectSchema == null) {
            return inspectArray;
        }
        if (!baseBill.getDataEntityType().getProperties().contains("eafc_inspect_detail")) {
            return inspectArray;
        }
        long inspectDetailId = baseBill.getLong("eafc_inspect_detail");
        if (inspectDetailId == 0L) {
            return inspectArray;
        }
        // Reads the completeness reasons from the detail row linked to the record, through the
        // result entity's nested detail collection.
        QFilter filter = new QFilter("eafc_four_inspect_result.eafc_inspect_detail.id", "=", inspectDetailId);
        DynamicObject currentBillDetail = QueryServiceHelper.queryOne("eafc_four_inspect_result",
                "eafc_four_inspect_result.eafc_inspect_detail.eafc_complete_check as complete_check_reason", filter.toArray());
        if (currentBillDetail == null) {
            return inspectArray;
        }
        String completeCheckReason = currentBillDetail.getString("complete_check_reason");
        // Reasons joined from several findings can contain extra commas; the check requires
        // exactly two parts, so any other shape is skipped rather than misread.
        if (StringUtils.isEmpty(completeCheckReason) || !(completeCheckReason.contains(SPLIT_SYMBOL))) {
            return inspectArray;
        }
        String[] xmlCountStrArray = completeCheckReason.split(SPLIT_SYMBOL);
        if (xmlCountStrArray.length != 2) {
            return inspectArray;
        }
        DynamicObject businessTypeObj = baseBill.getDynamicObject("eafc_business");
        if (businessTypeObj == null) {
            return inspectArray;
        }
        AbstractBusinessService businesstypeService = BusinessFactory.getBusinessService(businessTypeObj.getString("eafc_businesstype"));
        int allCount = 0;
        int invoiceCount = 0;
        try {
            allCount = Integer.parseInt(xmlCountStrArray[0]);
            invoiceCount = Integer.parseInt(xmlCountStrArray[1]);
        } catch (Exception e) {
            logger.info("四性检测-完整性检测-转换xml标准入库数量失败：{}", Arrays.toString(xmlCountStrArray));
            return inspectArray;
        }
        // the level of the item js2_11 of the completeness config
        int level = (inspectSchema.containsKey("js2_11") ? inspectSchema.getJSONObject("js2_11") : inspectSchema).getIntValue("eafc_level");
        DynamicObjectCollection fileObjects = baseBill.getDynamicObjectCollection("eafc_entryfile");
        int archiveInvoiceCount = businesstypeService.getInoiveRloationCout(baseBill);
        StringBuilder builder = new StringBuilder();
        List<JSONObject> details = new ArrayList<>(2);
        String reason = String.valueOf(allCount);
        String sumDetail = String.valueOf(allCount);
        if (allCount != fileObjects.size() + archiveInvoiceCount) {
            builder.append(ResManager.loadKDString("校验总文件数为", "AbstractFourInspect_10", "eafc-collect")).append(allCount)
                .append(ResManager.loadKDString("实际入库文件数", "AbstractFourInspect_11", "eafc-collect"))
                .append(fileObjects.size() + archiveInvoiceCount);
            logger.info("{}完整性校验失败，{}", baseBill.get("id"), builder.toString());
            sumDetail =
                sumDetail.concat(ResManager.loadKDString("_应归文件数", "AbstractFourInspect_12", "eafc-collect")).concat(String.valueOf(allCount))
                    .concat(ResManager.loadKDString(",实际入库数:", "AbstractFourInspect_13", "eafc-collect"))
                    .concat(String.valueOf(fileObjects.size() + archiveInvoiceCount));
            JSONObject sumDetailJson = new JSONObject();
            sumDetailJson.put("result", sumDetail);
            sumDetailJson.put("deal", InspectDealOperateEnum.JS2_11_0.getInspectId());
            details.add(sumDetailJson);
        }
        reason = reason.concat(",").concat(String.valueOf(invoiceCount));
        // A negative missing count is possible when more invoices are archived than the stored
        // count says; the difference is reported as it is.
        if (invoiceCount != archiveInvoiceCount) {
            String invoiceReason = dataSource.concat(ResManager.loadKDString("_缺失发票数", "AbstractFourInspect_14", "eafc-collect"))
                .concat(String.valueOf(invoiceCount - archiveInvoiceCount));
            JSONObject invoiceDetail = new JSONObject();
            invoiceDetail.put("result", invoiceReason);
            invoiceDetail.put("deal", InspectDealOperateEnum.JS2_11_1.getInspectId());
            details.add(invoiceDetail);
        }
        // This result is added even when details are empty; getDetailResult then does not count it
        // toward any level, but its reason still becomes part of the stored completeness reasons.
        InspectResult contentDataResult =
            new InspectResult("js2_11", ResManager.loadKDString("信息包元数据完整性检测", "AbstractFourInspect_15", "eafc-collect"), level, false, reason, details);
        inspectArray.add(contentDataResult);
        return inspectArray;
    }

    /**
     * Builds an unsaved result record for the current user and org. Check type "1" is set only
     * when the data source equals the localized online-receive label; anything else, including the
     * default "2" from buildInspectInfo, gives type "2". Progress starts at 50% with status "1".
     */
    public static DynamicObject buildDefaultInspectResult(InspectInfo inspectInfo, String process, DynamicObject schemaObj) {
        DynamicObject inspectResultObj = BusinessDataServiceHelper.newDynamicObject("eafc_four_inspect_result");
        inspectResultObj.set("createtime", new Date());
        inspectResultObj.set("modifytime", new Date());
        inspectResultObj.set("creator", RequestContext.get().getUserId());
        inspectResultObj.set("billno", inspectInfo.getBatchNo());
        if (StringUtil.equals(ResManager.loadKDString("在线接收", "AbstractFourInspect_16", "eafc-collect"), inspectInfo.getDataSource())) {
            inspectResultObj.set("eafc_check_type", "1");
        } else {
            inspectResultObj.set("eafc_check_type", "2");
        }
        inspectResultObj.set("eafc_check_process", process);
        inspectResultObj.set("eafc_check_user", RequestContext.get().getUserId());
        inspectResultObj.set("org", RequestContext.get().getOrgId());
        inspectResultObj.set("fpy_progress", "50%");
        inspectResultObj.set("fpy_status", "1");
        // The archive org is loaded from InspectInfo's org id, and its general org is resolved
        // through EafcOrgUtil.
        DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle(inspectInfo.getOrg(), "eafc_arc_org");
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
        inspectResultObj.set("fpy_general_org", generalOrg);
        if (schemaObj != null) {
            inspectResultObj.set("eafc_inspect_schema", schemaObj.getPkValue());
        }
        return inspectResultObj;
    }

    /**
     * Volumes are put on the archive link and read the recording person, eafc_eafc_book_type and
     * inspectIds; all other entities are put on the receive link and read the archive user,
     * eafc_book_type and dataType. Without params, the volume list is null, the string fields are
     * empty, and the data source becomes "2".
     */
    private static InspectInfo buildInspectInfo(DynamicObject inspectObj, JSONObject params) {
        InspectInfo inspectInfo = new InspectInfo();
        String entityName = inspectObj.getDataEntityType().getName();
        String batchNum = UUID.getBatchNumber();
        inspectInfo.setBatchNo(batchNum);
        inspectInfo.setVolumeIds(params != null ? (List)params.get("volumeIds") : null);
        if ("eafc_volume".equals(entityName)) {
            inspectInfo.setInspectUser(inspectObj.getString("eafc_record_person"));// 登记人
            inspectInfo.setOrg(inspectObj.getLong("eafc_arcorg.id"));// 档案馆
            inspectInfo.setBookTypeId(inspectObj.getLong("eafc_eafc_book_type.id"));// 档案门类
            inspectInfo.setInspectLink(InspectConstant.INSPECT_LINK_ARCHIVE);
            inspectInfo.setInspectIds(params != null ? params.getString("inspectIds") : "");
        } else {
            inspectInfo.setInspectUser(inspectObj.getString("eafc_archive_user"));// 接收用户
            inspectInfo.setOrg(inspectObj.getLong("eafc_arcorg.id"));// 档案馆
            inspectInfo.setBookTypeId(inspectObj.getLong("eafc_book_type.id"));// 档案门类
            inspectInfo.setInspectLink(InspectConstant.INSPECT_LINK_RECEIVE);
            inspectInfo.setDataType(params != null ? params.getString("dataType") : "");
        }
        inspectInfo.setDataSource(
            params != null && !StringUtils.isEmpty(params.getString("dataSource")) ? params.getString("dataSource") : "2");
        return inspectInfo;
    }

    /**
     * 手动过滤
     * 检测结果在详情的detail字段中，过滤条件在单据的eafc_manual_items字段中
     *
     * @param bill 单据
     * @param inspectResult 检测结果
     */
    protected void manualFilter(DynamicObject bill, InspectResult inspectResult) {
        // Removes findings the user has marked as handled by hand, leaving inspectResult's details
        // in place for a null or empty list and for volumes.
        List<JSONObject> detailList = inspectResult.getDetail();
        if (detailList == null || detailList.isEmpty()) {
            return;
        }
        if ("eafc_volume".equals(bill.getDynamicObjectType().getName())) {
            return;
        }
        String manualItemsStr = bill.getString("eafc_manual_items");
        List<String> manualItems = new ArrayList<>();
        // The item list is split on commas with no trimming, so "a, b" yields " b", which does not
        // match a deal value of "b". A blank field filters nothing.
        if (manualItemsStr != null && !manualItemsStr.trim().isEmpty()) {
            manualItems = Arrays.asList(manualItemsStr.split(","));
        }
        //保留deal不在manualItems中的detail
        List<JSONObject> filterDetails = new ArrayList<>();
        for (JSONObject item : detailList) {
            if (!manualItems.contains(item.getString("deal"))) {
                filterDetails.add(item);
            }
        }
        // The result keeps only details whose deal code is not listed. If every detail is removed,
        // getDetailResult stops counting this finding.
        inspectResult.setDetail(filterDetails);
    }
}
