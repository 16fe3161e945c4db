/*
 * Runs the four-property inspection for one batch of archive records. doInsepect first checks that
 * the batch has records, that some are still uninspected and that none is flagged deleted. It then
 * picks the enabled schema with the lowest priority value, resets results and loads or builds the
 * aggregate result row. Each pending record goes to a shared thread pool as an AsynInspectXmlFile
 * task, and all tasks share atomic counters, the result row and a CountDownLatch. After the wait,
 * it tallies the detail log rows into the list log and saves the aggregate and item results. The
 * remaining helpers do the MD5 and file-type checks and write or delete the per-record detail log
 * rows.
 */
package kd.eafc.collect.common.service.inspect.impl;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.common.service.inspect.AbstractDoInspect;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.ContentTypeEnum;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.DataPagerExecHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 电子档案四性检测
 */
public class ArchiveInpsect extends AbstractDoInspect {

    private static final Log log = LogFactory.getLog(ArchiveInpsect.class);

    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * The pool is static, so every batch in the JVM shares it. Its size comes from the
     * "four_inspect_threads" setting, defaulting to 10; a non-numeric value makes parseInt throw
     * while the class initialises.
     */
    private static final ExecutorService inspectExecuteService = ThreadPools.newExecutorService("eafc_startInspect", Integer.parseInt(ConfigHelper.getValueIfEmpty("four_inspect_threads", "10")));

    /**
     * 60 × 60 × 24 × 7 = 604800 seconds, which is seven days. It is used as the upper bound for
     * the latch wait.
     */
    private static final int TIMEOUT = 60 * 60 * 24 * 7;

    /**
     * 字典表的查询ITEM
     */
    private String filePrefix = "File_usability_prefix:wps";


    @Override
    public void doInsepect(InspectInfo inspectInfo) {
        String batchNo = inspectInfo.getBatchNo();
        QFilter batchNoFilter = new QFilter("eafc_batch_num", "=", batchNo);
        // The full record count for the batch, which is later used to work out how many records an
        // earlier run already handled.
        List<Object> allXmlList = QueryServiceHelper.queryPrimaryKeys("eafc_inspect_batch", batchNoFilter.toArray(), null, -1);
        if (allXmlList == null || allXmlList.isEmpty()) {
            log.info("四性检测：没有可质检的数据" + batchNo);
            return;
        }
        int allXmlSize = allXmlList.size();
        // Records whose eafc_inspect_status is anything other than "1" still need inspecting. Only
        // their ids are fetched, ordered by id.
        QFilter qFilter = new QFilter("eafc_batch_num", "=", batchNo).and("eafc_inspect_status", "!=", "1");
        DynamicObjectCollection xmlList = QueryServiceHelper.query("eafc_inspect_batch", "id", new QFilter[]{qFilter}, "id");
        if (xmlList == null || xmlList.isEmpty()) {
            log.info("四性检测：该批次的数据已质检完成" + batchNo);
            return;
        }
        int listSize = xmlList.size();
        // If even one record in the batch has eafc_is_delete "2", the whole batch is skipped.
        QFilter deleteFilter = new QFilter("eafc_batch_num", "=", batchNo).and("eafc_is_delete", "=", "2");
        DynamicObjectCollection delXmlList = QueryServiceHelper.query("eafc_inspect_batch", "id", new QFilter[]{deleteFilter}, "id");
        if (delXmlList != null && !delXmlList.isEmpty()) {
            log.info("四性检测：该批次的数据已删除" + batchNo);
            return;
        }
        long start = System.currentTimeMillis();
        log.info("四性检测质检开始，批次号: {}", batchNo);
        final DynamicObject schemaObj;
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters = {enableFilter};
        // The load is limited to one row ordered by eafc_priority_level ascending, so the smallest
        // priority value wins. When no schema is enabled, schemaObj stays null and is passed on as
        // null to the tasks and result builders.
        DynamicObject[] schemaObjs = BusinessDataServiceHelper.load("eafc_inspect_schema", "eafc_real_config_tag, eafc_safe_config_tag, eafc_integrity_config_tag, eafc_usable_config_tag, name", filters, "eafc_priority_level asc", 1);
        if (schemaObjs != null && schemaObjs.length > 0) {
            schemaObj = schemaObjs[0];
            log.info("批次号: {}, 当前使用的四性检测方案配置名称为：{}", batchNo, schemaObj.getString("name"));
        } else {
            schemaObj = null;
        }
        String batchNum = inspectInfo.getBatchNo();
        // This calls the static ArchiveUtil helper, not the private method of the same name
        // declared below.
        ArchiveUtil.setDefaultInspectResult(batchNo, inspectInfo.getOrg(),false);
        ArchiveUtil.taskUpdate("0%", EafcArchiveLogConstant.Status.VAR_7.getValue(), batchNum, null);
        QFilter billNoFilter = new QFilter("billno", "=", batchNum);
        // An existing aggregate result row is reused, matched by billno equal to the batch number;
        // if several match, the first key is taken.
        List<Object> inspectResultPks = QueryServiceHelper.queryPrimaryKeys("eafc_four_inspect_result", billNoFilter.toArray(), null, -1);
        DynamicObject inspectResult = null;
        if (null != inspectResultPks && !inspectResultPks.isEmpty()) {
            inspectResult = BusinessDataServiceHelper.loadSingle(inspectResultPks.get(0), EntityMetadataCache.getDataEntityType("eafc_four_inspect_result"));
        }
        //没有已保存的检测结果时新建默认结果
        if (null == inspectResult) {
            inspectResult = AbstractFourInspect.buildDefaultInspectResult(inspectInfo, String.valueOf(inspectInfo.getInspectLink()), schemaObj);
        }
        // The counters are atomic because the tasks update them concurrently. They are read only
        // after the latch wait.
        AtomicInteger qualifiedNum = new AtomicInteger(0);
        AtomicInteger strictNum = new AtomicInteger(0);
        AtomicInteger seriousNum = new AtomicInteger(0);
        AtomicInteger mildNum = new AtomicInteger(0);
        //当前数据的索引数
        AtomicInteger currentDataIndex = new AtomicInteger(0);
        //判断之前是否有执行
        if (allXmlSize >= listSize) {
            // This resumes numbering after an earlier partial run. For example, with 100 records
            // in total and 40 still pending, the index starts at 60.
            currentDataIndex = new AtomicInteger(allXmlSize - listSize);
        }
        // The latch starts at one count per pending record, so each submitted task has to count it
        // down for the wait to finish before the timeout.
        CountDownLatch latch = new CountDownLatch(listSize);
        int idx = 0;
        for (DynamicObject dynamicObject : xmlList) {
            // The stop flag is checked before each submission. Returning here skips the wait, the
            // tally and every save below, while tasks already submitted keep running.
            if (inspectInfo.getLogId() != null && ArchiveUtil.isStop(inspectInfo.getLogId())) {
                log.info("四性检测第{}/{}已主动停止,停止时间{}", idx, listSize, DateUtils.format(new Date(),"HHmmssSSS"));
                return;
            }
            // idx is incremented after logging, so the first record is logged as 0.
            log.info("四性检测第{}/{}", idx++, listSize);
            log.info("xmlFileId={}, 批次号: {}, 当前使用的四性检测方案配置名称为：{}", dynamicObject.getLong("id"), batchNo, (null != schemaObj ? schemaObj.getString("name") : ""));
            inspectExecuteService.submit(new AsynInspectXmlFile(dynamicObject.getLong("id"), strictNum, seriousNum, qualifiedNum, mildNum, currentDataIndex, inspectResult, inspectInfo, schemaObj, allXmlSize, latch));
        }
        try {
            // await returns false on timeout. Both branches, and an interruption too, fall through
            // to the tally, which then reflects only the tasks that have finished.
            boolean await = latch.await(TIMEOUT, TimeUnit.SECONDS);
            if (await) {
                log.info(String.format("四性检测质检结束，批次号,线程:%s,结束时间:%s", batchNo,Thread.currentThread().getName(),DateUtils.format(new Date(),"HHmmssSSS")));
            }else{
                log.info(("四性检测latch await超时"));
            }
        } catch (InterruptedException e) {
            log.error("四性检测latch await fail",e);
        }
        ArchiveUtil.taskUpdate("100%", EafcArchiveLogConstant.Status.VAR_7.getValue(), batchNum, null);
        // The list-log totals are written before the aggregate and item results are saved.
        coutInspectInfo(inspectInfo);
        //保存中间表内容
        AbstractFourInspect.saveInspectResult(inspectResult, qualifiedNum.get(), strictNum.get(), seriousNum.get(), mildNum.get());
        //更新他的检测结果明细
        AbstractFourInspect.saveInspectItemResult(inspectInfo, inspectResult, schemaObj);
        // A report is generated only when this setting is exactly "1"; a missing or any other
        // value skips it.
        String value = ConfigHelper.getValue("generateInspectReport");
        //判断是否开启了报告生成接口
        if ("1".equals(value)) {
            //生成报告
            AbstractFourInspect.generateInspectReport(inspectResult);
        }
        log.info("四性检测结束：{}，批次号: {}， 耗时{}", DateUtils.format(new Date(),"HHmmssSSS"), inspectInfo.getBatchNo(), (System.currentTimeMillis() - start));
    }

    /**
     * 质检完成后统计数据
     */
    private void coutInspectInfo(InspectInfo inspectInfo) {
        // count is every detail log row of the batch, and pass is the subset with completeness
        // "1". For example, 50 rows with 45 passing store 50, 45 and 5 failed.
        QFilter qFilter = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo());
        int count;
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "eafc_standard_inspect_log", "id", new QFilter[]{qFilter}, "id");) {
            count = dataSet.count("id", true);
        }
        QFilter qFilter2 = new QFilter("eafc_inspect_completeness", "=", "1");
        int pass;
        try(DataSet dataSet2 = QueryServiceHelper.queryDataSet(getClass().getName(), "eafc_standard_inspect_log", "id,eafc_inspect_completeness", new QFilter[]{qFilter, qFilter2}, "id");) {
            pass = dataSet2.count("id", true);
        }
        QFilter qFilter3 = new QFilter("eafc_inspect_batchno", "=", inspectInfo.getBatchNo());
        // This loads the row written by insertInpsectList. If no row has this batch number, the
        // set on the next line gets null.
        DynamicObject inspectList = BusinessDataServiceHelper.loadSingle("eafc_inspect_list_log", "id,eafc_inspect_batchno,eafc_inspectnum,eafc_inspectpass,eafc_inspectfail,eafc_inspectstatus", new QFilter[]{qFilter3});
        inspectList.set("eafc_inspectnum", count);
        inspectList.set("eafc_inspectpass", pass);
        inspectList.set("eafc_inspectfail", count - pass);
        // Status "2" marks the batch as inspected.
        inspectList.set("eafc_inspectstatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{inspectList});
    }

    /**
     * @param batchNumber 清空该批次文件的检测结果
     */
    private void setDefaultInspectResult(String batchNumber, Long orgId) {
        // Only files of this batch and org that have a business type set are included.
        QFilter fileFilter = new QFilter("eafc_batchnum", "=", batchNumber).and("eafc_business", "is not null", null).and("org.id", "=", orgId);
        List<Object> fileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill", fileFilter.toArray(), null, -1);
        // Ids are processed in pages of 10000, with one load and one sync per page.
        DataPagerExecHelper<Object> dataHelper = new DataPagerExecHelper(fileIds, 10000, new HashMap<>());
        log.info("四性检测设置默认检测结果开始：{}", DateUtils.format(new Date(),"HHmmssSSS"));
        dataHelper.execProvidePager(new IDataPagerExec<Object>() {
            public void pageProvideList(List<Object> idList, Map<String, Object> param, int start, int end) {
                QFilter idFilter = new QFilter("id", "in", idList);
                DynamicObject[] fileList = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status", new QFilter[]{idFilter});
                // An empty load ends only the current page, not the remaining ones.
                if (fileList.length == 0) {
                    log.info("将当前状态设置为正常 批次号:{},文件数为0", batchNumber);
                    return;
                }
                for (DynamicObject fileObj : fileList) {
                    if (null != fileObj) {
                        // Clearing the check result is the reset; VolumeUtil.syncBaseBillData then
                        // receives the changed objects.
                        fileObj.set("eafc_check_result", "");
                    }
                }
                //同步档案数据
                VolumeUtil.syncBaseBillData(fileList);
            }
        });
        log.info("四性检测设置默认检测结果结束：{}", DateUtils.format(new Date(),"HHmmssSSS"));
    }

    /**
     * 安全性检测，目前不做校验
     */
    private String doSafetyInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill) {
        return "";
    }

    /**
     * 使用环节可用性检测，校验文件的类型
     */
    private String doUsabilityInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill) {
        StringBuilder builder = new StringBuilder();
        Boolean res = true;
        DynamicObjectCollection dynamicObjectCollection = baseBill.getDynamicObjectCollection("eafc_entryfile");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String fileName = dynamicObject.getString("eafc_filename");
            if (StringUtils.isNotEmpty(fileName)) {
                // The extension is the text after the last dot. A name without a dot gives
                // lastIndexOf -1, so the whole name is used: "a.PDF" gives "PDF" and "readme"
                // gives "readme".
                String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                ContentTypeEnum byExtension = ContentTypeEnum.getByExtension(fileType);
                res = checkByFilePrefix(fileType);
                // A file fails only when neither ContentTypeEnum nor the configured suffix list
                // accepts it. Messages accumulate across files, and each log call prints
                // everything appended so far.
                if (null == byExtension && !res) {
                    builder.append(fileName).append(ResManager.loadKDString("文件类型暂不支持;", "ArchiveInpsect_0", "eafc-collect"));
                    log.info(builder.toString());
                }
            }
        }
        return builder.toString();
    }

    /**
     * 读取配置的后缀列表，校验文件后缀
     * @return 返回校验结果
     */
    public Boolean checkByFilePrefix(String fileType) {
        // The value is split on commas and compared case-insensitively without trimming. With
        // "pdf, ofd", "ofd" does not match " ofd". A missing or empty setting rejects every type.
        String filePrefixValue = ConfigHelper.getValue(filePrefix);
        if (StringUtils.isNotEmpty(filePrefixValue)) {
            String[] split = filePrefixValue.split(",");
            for (String s : split) {
                if (fileType.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取xml中的MD5,并校验保存值和xml值是否一致
     */
    private String doTrustInspect(Map<String, Object> xmlDataMap, DynamicObject baseBill) {
        StringBuilder builder = new StringBuilder();
        List<XmlFileDTO> fileList = AbstractBusinessService.getFileList(xmlDataMap);
        // This holds one MD5 per file entry parsed from the XML, and may contain nulls.
        List<String> md5Lists = fileList.stream().map(XmlFileDTO::getFileMd5).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjectCollection = baseBill.getDynamicObjectCollection("eafc_entryfile");
        if (!CollectionUtils.isEmpty(fileList)) {
            // The check runs only when the first XML entry carries an MD5. Every stored
            // eafc_filehash must then appear somewhere in the XML list; neither order nor count is
            // compared.
            if (StringUtils.isNotEmpty(fileList.get(0).getFileMd5())) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    String filehash = dynamicObject.getString("eafc_filehash");
                    if (!md5Lists.contains(filehash)) {
                        log.info("文件真实性校验失败保存MD5值{}，实际xml值{}", md5Lists, filehash);
                        builder.append(ResManager.loadKDString("文件", "ArchiveInpsect_3", "eafc-collect"))
                                .append(dynamicObject.getString("eafc_filename"))
                                .append(ResManager.loadKDString("校验不通过，文件md5值为", "ArchiveInpsect_4", "eafc-collect"))
                                .append(filehash).append(";");
                    }
                }
            }
        }
        // The parsed list is stored in the map under "fileList" whether or not any comparison ran.
        xmlDataMap.put("fileList", fileList);
        return builder.toString();
    }

    /**
     * 删除检测记录
     */
    static void delInspectDetailInfo(DynamicObject baseBill, InspectInfo inspectInfo) {
        // Deletes only the rows matching both this record's unique id and the current batch, so
        // rows from other batches stay.
        QFilter uniqeIdQf = new QFilter("eafc_uniqueid", "=", baseBill.get("eafc_uniqueid"));
        QFilter batchNoQf = new QFilter("eafc_batchno", "=", inspectInfo.getBatchNo());
        DeleteServiceHelper.delete("eafc_standard_inspect_log", new QFilter[]{uniqeIdQf, batchNoQf});
    }

    private DynamicObject getInspectDetailBybillid(DynamicObject baseBill) {
        String selectClumn = "id";
        // Matching is by unique id alone, across batches; loadSingle returns one row or null.
        QFilter idQf = new QFilter("eafc_uniqueid", "=", baseBill.get("eafc_uniqueid"));
        return BusinessDataServiceHelper.loadSingle("eafc_standard_inspect_log", selectClumn, new QFilter[]{idQf});
    }

    /**
     * 新增检测明细记录
     */
    static DynamicObject insertInspectDetailInfo(InspectInfo inspectInfo, DynamicObject baseBill) {
        // Trust, safety and usability are fixed at "1" here. Only completeness depends on the
        // record, and coutInspectInfo counts that field.
        DynamicObject inspectLog = BusinessDataServiceHelper.newDynamicObject("eafc_standard_inspect_log");
        //文件唯一标识
        inspectLog.set("eafc_uniqueid", baseBill.get("eafc_uniqueid"));
        //批次号
        inspectLog.set("eafc_batchno", inspectInfo.getBatchNo());
        //文件类型
        Object type = baseBill.get("eafc_business");
        inspectLog.set("eafc_base_data_type", type);
        //文件真实性
        inspectLog.set("eafc_inspect_trust", "1");
        //文件安全性
        inspectLog.set("eafc_inspect_safety", "1");
        //文件可用性
        inspectLog.set("eafc_inspect_usability", "1");
        // passed ("1") when the file passed the inspection, which coutInspectInfo counts
        inspectLog.set("eafc_inspect_completeness", EafcBaseBillConstant.InspectStatus.VAR_1.getValue().equals(baseBill.getString("eafc_inspect_status")) ? "1" : "2");
        //检测环节
        inspectLog.set("eafc_inspect_link", inspectInfo.getInspectLink());
        //文件编号
        inspectLog.set("eafc_file_code", baseBill.get("eafc_file_code"));
        //文件标识
        inspectLog.set("eafc_file_sign", baseBill.get("eafc_file_code"));
        // The row is saved immediately, and the saved object is returned to the caller.
        SaveServiceHelper.save(new DynamicObject[]{inspectLog});
        return inspectLog;
    }

    /**
     * 拼接类的公有字段名（小写，逗号分隔）
     */
    public String getAllField(Class clazz) {
        StringBuilder builder = new StringBuilder();
        // getFields returns public fields only, including inherited ones. For example, fields A
        // and B give "a,b".
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            builder.append(field.getName().toLowerCase()).append(",");
        }
        // With no public fields the builder is empty, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return builder.substring(0, builder.length() - 1);
    }
}
