/*
 * Runs the four-property inspection for one uploaded XML batch as a Runnable, so one caller can
 * inspect many batches in parallel. run takes a distributed lock on the batch id. It then loads
 * the batch, its XML header and its stored data rows, and passes each row to doSingleInspect,
 * which scores the matching base bill and queues it for saving. The counters, progress index and
 * latch are shared by every task the caller creates. Each task adds its results to the common
 * totals, reports progress as a percentage of allListSize, and counts the latch down so the caller
 * can wait for all batches.
 */
package kd.eafc.collect.common.service.inspect.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 四性检测
 */
public class AsynInspectXmlFile implements Runnable {
    private static final Log log = LogFactory.getLog(AsynInspectXmlFile.class);
    /**
     * Attachment file service, created on first use by getFileService; volatile so the
     * double-checked lock publishes a fully built instance to other threads.
     */
    private static volatile FileService fileService = null;

    private static FileService getFileService() {
        if (fileService == null) {
            synchronized (AsynInspectXmlFile.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating a service.
                if (fileService == null) {
                    fileService = FileServiceFactory.getAttachmentFileService();
                }
            }
        }
        return fileService;
    }

    /**
     * Id of the inspect batch record; it also names the distributed lock, so a second task for the
     * same batch skips it while the first holds the lock.
     */
    private Long xmlFileId;
    /**
     * Counters shared across tasks, each raised at most once per bill: strictNum for bills with
     * any strict-control failure, qualifiedNum for all others, and seriousNum and mildNum for
     * bills with any serious or mild items.
     */
    private AtomicInteger strictNum;
    private AtomicInteger seriousNum;
    private AtomicInteger qualifiedNum;
    private AtomicInteger mildNum;
    /**
     * Count of batches finished so far across all tasks; run divides it by allListSize to get the
     * progress percentage.
     */
    private AtomicInteger currentDataIndex;
    private DynamicObject inspectResult;
    private InspectInfo inspectInfo;
    private DynamicObject schemaObj;
    private int allListSize;
    /**
     * Shared with the caller; each run counts it down once, whichever path it takes.
     */
    private CountDownLatch latch;

    public AsynInspectXmlFile(Long xmlFileId, AtomicInteger strictNum, AtomicInteger seriousNum,
                              AtomicInteger qualifiedNum, AtomicInteger mildNum, AtomicInteger currentDataIndex,
                              DynamicObject inspectResult, InspectInfo inspectInfo, DynamicObject schemaObj,
                              int allListSize, CountDownLatch latch) {
        this.xmlFileId = xmlFileId;
        this.strictNum = strictNum;
        this.seriousNum = seriousNum;
        this.qualifiedNum = qualifiedNum;
        this.mildNum = mildNum;
        this.currentDataIndex = currentDataIndex;
        this.inspectResult = inspectResult;
        this.inspectInfo = inspectInfo;
        this.schemaObj = schemaObj;
        this.allListSize = allListSize;
        this.latch = latch;
    }

    /**
     * Field list for loading eafc_base_bill, built once by getBaseBillAllField and reused by every
     * task and row.
     */
    private static volatile String BASE_BILL_ALL_FIELD = null;

    public static String getBaseBillAllField() {
        if (BASE_BILL_ALL_FIELD == null) {
            synchronized (AsynInspectXmlFile.class) {
                if (BASE_BILL_ALL_FIELD == null) {
                    BASE_BILL_ALL_FIELD = EafcUtil.getAllFieldSql("eafc_base_bill", new String[]{"eafc_entryfile"});
                }
            }
        }
        return BASE_BILL_ALL_FIELD;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // The lock name is per batch id; try-with-resources releases the lock when run leaves,
        // including on return or exception.
        try (DLock dLock = DLock.create("AsynInspect-" + xmlFileId)) {
            if (dLock.tryLock()) {
                try {
                    DynamicObject inspectBatchObj = BusinessDataServiceHelper.loadSingle(xmlFileId, "eafc_inspect_batch");
                    // Status 1 marks a finished batch, so a batch already inspected by an earlier
                    // run is skipped but still counted as progress.
                    if (inspectBatchObj == null || "1".equals(inspectBatchObj.getString("eafc_inspect_status"))) {
                        log.info("四性检测文件不存在或者已经处理完成不再处理", xmlFileId);
                        currentDataIndex.getAndIncrement();
                        return;
                    }
                    String fxmlPath = inspectBatchObj.getString("eafc_xml_path");
                    log.info("四性检测文件开始：{}", fxmlPath);

                    DynamicObject businessType = inspectBatchObj.getDynamicObject("eafc_business");
                    // 根据配置，获取业务
                    BusinessTypeDto typeDto = new BusinessTypeConfig().getBusinessObjByBusType(businessType.getInt("eafc_businesstype"));
                    // Batches whose business type number is FP are marked finished without
                    // inspecting any row, so later runs skip them too.
                    if ("FP".equals(typeDto.getNumber())) {
                        log.info("四性检测文件， 发票类型的暂时不检测,已检测的内容也不再检测");
                        currentDataIndex.getAndIncrement();
                        inspectBatchObj.set("eafc_inspect_status", "1");
                        SaveServiceHelper.save(new DynamicObject[]{inspectBatchObj});
                        return;
                    }
                    AbstractBusinessService businesstypeService = BusinessFactory.getBusinessService(businessType.getString("eafc_businesstype"));
                    // 读取xml头信息及数据
                    Stopwatch resolveStopWatch = Stopwatch.createStarted();
                    // Header and rows come from the eafc_upload_xml and fpy_upload_xml_data
                    // records linked by the batch's fpy_xmlid, not from the file at eafc_xml_path.
                    DynamicObject xmlObj = QueryServiceHelper.queryOne("eafc_upload_xml", "fpy_header", new QFilter[]{new QFilter("id", "=", inspectBatchObj.get("fpy_xmlid"))});
                    XmlHeaderDTO header = SerializationUtils.fromJsonString(xmlObj.getString("fpy_header"), XmlHeaderDTO.class);
                    DynamicObjectCollection xmlDataObjs = QueryServiceHelper.query("fpy_upload_xml_data", "fpy_data_tag", new QFilter[]{new QFilter("fpy_xmlid", "=", inspectBatchObj.get("fpy_xmlid"))});
                    // With no data rows the batch status is left unchanged but the batch is still
                    // counted in progress; the finally block still reports and counts down.
                    if (xmlDataObjs.isEmpty()) {
                        log.info("四性检测文件:{}解析出错{}", typeDto.getName(), fxmlPath);
                        currentDataIndex.getAndIncrement();
                        return;
                    }
                    resolveStopWatch.stop();
                    log.info("四性检测解析文件结束：{},文件解析耗时:{}s", fxmlPath, resolveStopWatch.elapsed(TimeUnit.SECONDS));

                    // Bills are collected across all rows and saved in bulk after the loop rather
                    // than once per row.
                    List<DynamicObject> needUpdateBaseBill = new ArrayList<>(xmlDataObjs.size());
                    List<DynamicObject> needUpdateInvoice = new ArrayList<>(xmlDataObjs.size());
                    Stopwatch handleDataWatch = Stopwatch.createStarted();
                    for (int y = 0; y < xmlDataObjs.size(); y++) {
                        log.info("四性检测文件，进入doSingleInspect");
                        doSingleInspect(xmlDataObjs.get(y), header, typeDto, businesstypeService, needUpdateInvoice, needUpdateBaseBill);
                    }
                    handleDataWatch.stop();
                    log.info("四性检测处理数据结束耗时:{}s", handleDataWatch.elapsed(TimeUnit.SECONDS));
                    // Progress is counted before the saves below, so an exception while saving
                    // still leaves this batch counted.
                    currentDataIndex.getAndIncrement();
                    // 更新批次状态，
                    inspectBatchObj.set("eafc_inspect_status", "1");
                    // Batch status is saved before the bill saves that follow, so an exception
                    // from those saves is only logged by the catch below and does not undo this
                    // status.
                    SaveServiceHelper.save(new DynamicObject[]{inspectBatchObj});
                    log.info("四性检测更新基表状态耗时：{}", handleDataWatch.elapsed(TimeUnit.SECONDS));
                    // 处理完成一个xml更新待校验
                    if (needUpdateInvoice != null && !needUpdateInvoice.isEmpty()) {
                        // Bills with business type code 99 are saved directly here, while other
                        // bills go through VolumeUtil.syncBaseBillData below.
                        SaveServiceHelper.save(needUpdateInvoice.toArray(new DynamicObject[0]));
                        //保存检验记录
                        saveBehavior(needUpdateInvoice);
                    }
                    // 处理完成一个xml更新待校验
                    if (needUpdateBaseBill != null && !needUpdateBaseBill.isEmpty()) {
                        // 保存公共表信息
                        VolumeUtil.syncBaseBillData(needUpdateBaseBill.toArray(new DynamicObject[0]));
                        // 保存检验记录
                        saveBehavior(needUpdateBaseBill);
                    }
                    log.info("四性检测更新基表状态结束{}耗时{}", fxmlPath, handleDataWatch.elapsed(TimeUnit.SECONDS));
                } catch (Exception e) {
                    // Errors are logged and not rethrown, so the finally block still reports
                    // progress and counts the latch down.
                    log.error("四性检测异常，xml文件{}", xmlFileId, e);
                } finally {
                    try {
                        // Integer percent, rounded down: 3 finished of 8 gives 300 / 8 = 37,
                        // reported as 37%. An allListSize of zero throws ArithmeticException here,
                        // which the inner catch logs.
                        int processInt = currentDataIndex.get() * 100 / allListSize;
                        String process = processInt + "%";
                        long start2 = System.currentTimeMillis();
                        ArchiveUtil.taskUpdate(process, EafcArchiveLogConstant.Status.VAR_7.getValue(), inspectInfo.getBatchNo(), null);
                        log.info("四性检测结束：{},日志耗时{},总耗时{}", xmlFileId, (System.currentTimeMillis() - start2), (System.currentTimeMillis() - start));
                    } catch (Exception e) {
                        log.error("更新检测进度失败", e);
                    } finally {
                        // This countdown sits in the innermost finally, so every run that got the
                        // lock counts down exactly once (a run that did not get it counts down
                        // above). That holds for early returns and for exceptions, and the waiting
                        // caller relies on it.
                        latch.countDown();
                    }
                }
            } else {
                // Another lock holder is working on this batch; this task counts down without
                // touching currentDataIndex, so progress for the batch comes from the holder's
                // run.
                log.error("四性检测当前文件处理中", xmlFileId);
                latch.countDown();
            }
        }
    }

    /**
     * Records an inspection behavior entry for the bills whose eafc_check_result equals one of two
     * localized result texts; bills with other results are left out. Any Throwable is logged, so a
     * failure here never aborts the saves in run.
     */
    private void saveBehavior(List<DynamicObject> needUpdateBills) {
        try {
            List<DynamicObject> updateBills = needUpdateBills.stream()
                    .filter(dynamicObject -> ResManager.loadKDString("检测中", "AsynInspectXmlFile_0", "eafc-collect", new Object[0]).equals(dynamicObject.getString("eafc_check_result"))
                            || ResManager.loadKDString("检测通过", "AsynInspectXmlFile_1", "eafc-collect", new Object[0]).equals(dynamicObject.getString("eafc_check_result")))
                    .collect(Collectors.toList());
            BehaviorSaveService.saveBehavior(updateBills.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_2.getValue());
        } catch (Throwable e) {
            log.error("记录行为信息失败", e.getMessage());
        }
    }

    /**
     * Opens the file at fxmlPath from the attachment service and parses it with
     * XmlUtils.dataConversion. A missing stream counts the batch as progressed and returns null. A
     * read or parse exception is logged and also returns null, but without counting progress.
     * try-with-resources closes the stream.
     */
    private XmlDocinfo xmlConversion(String fxmlPath, BusinessTypeDto typeDto) {
        try (InputStream inputStream = getFileService().getInputStream(fxmlPath)) {//获取xml字节流
            Stopwatch.createStarted();
            log.info("四性检测解析文件：{}", fxmlPath);
            if (null == inputStream) {
                log.info("四性检测文件:{}文件找不到{}", typeDto.getName(), fxmlPath);
                currentDataIndex.getAndIncrement();
                return null;
            }
            return XmlUtils.dataConversion(inputStream);
        } catch (Exception e) {
            log.error("四性检测解析文件解析失败，文件{}", fxmlPath, e);
        }
        return null;
    }

    /**
     * Inspects one data row: it turns the row's JSON tag into a map, adds header values and the
     * business type, and finds the base bill for the row's billid in the current batch. It then
     * runs the four-property checks on that bill and queues it for saving. Returns true when the
     * row is skipped for having no base bill or a delete flag, and false otherwise; run ignores
     * the result.
     */
    private boolean doSingleInspect(DynamicObject xmlData, XmlHeaderDTO header, BusinessTypeDto typeDto,
                                    AbstractBusinessService businesstypeService, List<DynamicObject> needUpdateInvoice, List<DynamicObject> needUpdateBaseBill) {
        Map<String, Object> xmlDataMap = SerializationUtils.fromJsonString(xmlData.getString("fpy_data_tag"), Map.class);
        // Header values are copied into every row's map so the checks receive them together with
        // the row data.
        xmlDataMap.put("rearchflag", header.getRearchflag());
        xmlDataMap.put("doctype", header.getDoctype());
        xmlDataMap.put("businessTypeDto", typeDto);
        inspectInfo.getOrg();
        String batchNo = inspectInfo.getBatchNo();
        // Matching on both the row's billid and the batch number limits the lookup to the bill
        // recorded for this batch.
        QFilter filter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid")).and("eafc_batchnum", "=", batchNo);
        DynamicObject baseBill = BusinessDataServiceHelper.loadSingle("eafc_base_bill", getBaseBillAllField(), new QFilter[]{filter});
        if (baseBill == null) {
            log.info("找不到" + filter + "的公共表信息");
            return true;
        }
        log.info("四性检测，开始检测文件：{}" + baseBill.getString("eafc_file_code"));
        // Rows flagged delete are skipped before any status change, so their base bill is neither
        // inspected nor saved.
        if ("delete".equalsIgnoreCase(header.getRearchflag())) {
            return true;
        }
        baseBill.set("eafc_inspect_status", EafcBaseBillConstant.InspectStatus.VAR_3.getValue());
        if (null != schemaObj && null != baseBill) {
            log.info("四性检测，baseBill_id：{}, schemaObj={}", baseBill.getPkValue(), schemaObj.toString());
        } else {
            log.info("四性检测，baseBill 或 schemaObj 为空");
        }
        // The result holds counts of failed items under strict, serious and mild; fastjson's
        // getIntValue yields 0 for a missing key.
        JSONObject inspectItemNum = AbstractFourInspect.startFourInspect(xmlDataMap, businesstypeService, inspectInfo, baseBill, inspectResult, schemaObj);
        int itemStrictNum = inspectItemNum.getIntValue("strict");
        int itemSerious = inspectItemNum.getIntValue("serious");
        int itemMild = inspectItemNum.getIntValue("mild");
        StringBuilder checkResult = new StringBuilder();
        // The most severe level wins: 1 strict, 2 serious, 3 mild, 0 none. Example: strict 0,
        // serious 3, mild 1 gives level 2, increments qualifiedNum, seriousNum and mildNum, and
        // builds text for 3 serious and 1 mild items.
        int accessLevel = 0;
        if (itemStrictNum > 0) {
            accessLevel = 1;
            strictNum.getAndIncrement();
            checkResult.append(ResManager.loadKDString("严格管控:", "AsynInspectXmlFile_2", "eafc-collect", new Object[0])).append(itemStrictNum).append(ResManager.loadKDString("项未通过,", "AsynInspectXmlFile_3", "eafc-collect", new Object[0]));
        } else {
            // qualifiedNum counts every bill with no strict failure, including bills that still
            // have serious or mild items.
            qualifiedNum.getAndIncrement();
        }
        if (itemSerious > 0) {
            if (accessLevel != 1) {
                accessLevel = 2;
            }
            seriousNum.getAndIncrement();
            checkResult.append(ResManager.loadKDString("重度提醒:", "AsynInspectXmlFile_4", "eafc-collect", new Object[0])).append(itemSerious).append(ResManager.loadKDString("项,", "AsynInspectXmlFile_5", "eafc-collect", new Object[0]));
        }
        if (itemMild > 0) {
            if (accessLevel != 1 && accessLevel != 2) {
                accessLevel = 3;
            }
            mildNum.getAndIncrement();
            checkResult.append(ResManager.loadKDString("轻度提醒:", "AsynInspectXmlFile_6", "eafc-collect", new Object[0])).append(itemMild).append(ResManager.loadKDString("项,", "AsynInspectXmlFile_5", "eafc-collect", new Object[0]));
        }

        // The returned object only decides whether the bill is queued; baseBill itself is what
        // gets added below.
        DynamicObject needUpdateObj = AbstractFourInspect.updateBaseBillStatus(baseBill, accessLevel, inspectResult, checkResult.toString());
        // the batch's detail log, which ArchiveInpsect counts once every row is done
        ArchiveInpsect.delInspectDetailInfo(baseBill, inspectInfo);
        ArchiveInpsect.insertInspectDetailInfo(inspectInfo, baseBill);
        if (needUpdateObj != null) {
            DynamicObject businessTypeObj = baseBill.getDynamicObject("eafc_business");
            int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
            // Business type code 99 sends the bill to the list that run saves with
            // SaveServiceHelper; every other code sends it to the list synced through VolumeUtil.
            if (99 == businessTypeCode) {
                needUpdateInvoice.add(baseBill);
            } else {
                needUpdateBaseBill.add(baseBill);
            }
        }
        return false;
    }
}
