package kd.eafc.collect.service.impl;
import com.google.common.collect.Maps;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;
import kd.eafc.common.constant.collect.FpyUploadXmlDataConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.ExecutorServiceUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 说明:归档服务<br>
 */
public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    @Override
    public Map<String, Object> startAnalysis(Map<String, Object> paramMap) {
        String intervalTime = ConfigHelper.getValueIfEmpty("PARAMS_XML_ARCHIVE_INTERVAL_TIME", "0");
        String intervalCount = ConfigHelper.getValueIfEmpty("PARAMS_XML_ARCHIVE_INTERVAL_COUNT", "0");
        paramMap.put("intervalTime", intervalTime);
        paramMap.put("intervalCount", intervalCount);
        LOGGER.info("startAnalysis paramMap={}", paramMap);
        convertOrgAndBookType(paramMap);

        Map<String, Object> resultMap = new HashMap<>(16);

        if (paramMap == null || paramMap.isEmpty() || StringUtil.isEmpty(paramMap.get("accountBookNo"))
                || StringUtil.isEmpty(paramMap.get("period")) || StringUtil.isEmpty(paramMap.get("batchNumber"))
                || StringUtil.isEmpty(paramMap.get("dataSource"))) {
            resultMap.put("errcode", ErrorType.DEAL_PARAM_IS_NULL.getErrcode());
            resultMap.put("description", ErrorType.DEAL_PARAM_IS_NULL.getDescription());
            LOGGER.info("文件解析返回:{}", resultMap);
            return resultMap;
        }
        // Only one request per batch number may pass at a time; a concurrent one gets
        // ARCHIVE_START_END back.
        DLock batchDLock = DLock.create("startAnalysis-execute-" + paramMap.get("batchNumber"),
                ResManager.loadKDString("归档通知处理锁", "FileHandleServiceImpl_6", "eafc-collect", new Object[0]));
        if (!batchDLock.tryLock()) {
            resultMap.put("errcode", ErrorType.ARCHIVE_START_END.getErrcode());
            resultMap.put("description",
                    ResManager.loadKDString("该批次数据已经在处理，请勿重复请求", "FileHandleServiceImpl_8", "eafc-collect",
                            new Object[0]));
            // Only scheduled-task requests carry a task cache entry to drop.
            if ("true".equals(paramMap.get("requestTask"))) {
                removeTaskCache(paramMap.get("logId"));
            }
            return resultMap;
        }
        try {
            Map<String, Object> baseMap = buildArchiveBaseMap(paramMap, resultMap);
            if (baseMap == null) {
                if ("true".equals(paramMap.get("requestTask"))) {
                    removeTaskCache(paramMap.get("logId"));
                }
                return resultMap;
            }

            // 判断状态
            QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
            DynamicObject logDynamicObject =
                    BusinessDataServiceHelper.loadSingle("eafc_archive_log", "id", qFilter.toArray());
            // With no archive log yet for this batch, the call only starts a task and
            // acknowledges; nothing is archived here.
            if (null == logDynamicObject) {
                // 没有归档日志时启动任务
                taskStart(paramMap);
                resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
                resultMap.put("description", "接收成功");
                LOGGER.info("文件解析返回:{}", resultMap);
                return resultMap;
            }

            // The log to update is loaded by logId, not the record just found by batch number.
            DynamicObject updateLog = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
            // Once a log exists, only requests flagged requestTask may proceed. Any other request
            // marks the log VAR_3 and is refused.
            if (!"true".equals(paramMap.get("requestTask"))) {
                // 非调度任务发起的请求，记录到日志
                resultMap.put("errcode", ErrorType.ARCHIVE_START_END.getErrcode());
                resultMap.put("description", "该批次请求不是归档请求调度任务发起");
                updateLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
                updateLog.set("fpy_executedesc", "该批次请求不是归档请求调度任务发起");
                SaveServiceHelper.save(new DynamicObject[] {updateLog});
                // Logs whose source system is "2" also mirror their status into the integration
                // execution log.
                if (StringUtil.equals(updateLog.getString("eafc_source_system"), "2")) {
                    updateIntegrateExecLogStatus(updateLog.getString("eafc_batch_num"),
                            EafcImProjectExecLogConstant.ExecStatus.VAR_15.getValue(), "该批次请求不是归档请求调度任务发起");
                }
                removeTaskCache(paramMap.get("logId"));
                LOGGER.info("文件解析返回:{}", resultMap);
                return resultMap;
            }

            DynamicObject[] xmlDynamicObjects = queryUploadXml(paramMap, "2");
            // An empty batch still returns the success code, with the failure-formatted
            // description.
            if (xmlDynamicObjects.length == 0) {
                resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
                resultMap.put("description",
                        String.format(ErrorType.DEAL_ARCHIVE_FAIL.getDescription(), "没有要归档的数据"));
                updateLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
                updateLog.set("fpy_executedesc", "没有要归档的数据");
                SaveServiceHelper.save(new DynamicObject[] {updateLog});
                if (StringUtil.equals(updateLog.getString("eafc_source_system"), "2")) {
                    updateIntegrateExecLogStatus(updateLog.getString("eafc_batch_num"),
                            EafcImProjectExecLogConstant.ExecStatus.VAR_15.getValue(), "没有要归档的数据");
                }
                removeTaskCache(paramMap.get("logId"));
                LOGGER.info("文件解析返回:{}", resultMap);
                return resultMap;
            }

            ExecutorService archiveExecutor =
                    ExecutorServiceUtil.getOrCreateExecutor("archiveProcess", "archive_process_threads", "10");
            // Processing runs on another thread, so the request lock is released as soon as this
            // hands off. executeArchiveProcessing takes its own batch lock to keep two runs of the
            // same batch apart.
            archiveExecutor.execute(() -> executeArchiveProcessing(xmlDynamicObjects, paramMap, baseMap, updateLog));

            resultMap.put("errcode", ErrorType.SUCCESS.getErrcode());
            resultMap.put("description",
                    ResManager.loadKDString("接收成功", "FileHandleServiceImpl_11", "eafc-collect", new Object[0]));
        } catch (Exception e) {
            LOGGER.info("文件解析失败：", e);
            resultMap.put("errcode", ErrorType.DEAL_ARCHIVE_FAIL.getErrcode());
            resultMap.put("description", String.format(ErrorType.DEAL_ARCHIVE_FAIL.getDescription(), e.getMessage()));
            if ("true".equals(paramMap.get("requestTask"))) {
                removeTaskCache(paramMap.get("logId"));
            }
        } finally {
            batchDLock.unlock();
        }

        LOGGER.info("文件解析返回:{}", resultMap);
        return resultMap;
    }

    /**
     * Returns null after writing the error into resultMap when the org or book type cannot be
     * found, or when the closure check stops the archive.
     */
    private Map<String, Object> buildArchiveBaseMap(Map<String, Object> paramMap, Map<String, Object> resultMap) {
        Map<String, Object> baseMap = Maps.newHashMap();
        DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(paramMap.get("accountBookNo").toString());
        if (arcOrg == null) {
            resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description",
                    String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
            LOGGER.info("文件解析返回:{}", resultMap);
            return null;
        }
        DynamicObject bookType =
                BookTypeUtil.getBookType(paramMap.get("accountBookNo").toString(), (String)paramMap.get("institutionIssuesNo"), (String)paramMap.get("institutionIssuesName"));
        if (bookType == null) {
            resultMap.put("errcode", ErrorType.DEAL_ORG_VALID_FAIL.getErrcode());
            resultMap.put("description",
                    String.format(ErrorType.DEAL_ORG_VALID_FAIL.getDescription(), paramMap.get("accountBookNo")));
            LOGGER.info("文件解析返回:{}", resultMap);
            return null;
        }
        DynamicObject org = arcOrg.getDynamicObject("eafc_orgfield");
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);

        baseMap.put("arcOrgId", arcOrg.get("id"));
        baseMap.put("arcOrgName", arcOrg.get("name"));
        baseMap.put("arcOrg", arcOrg);
        // baseMap only gets generalOrg when it exists, while paramMap always gets the key,
        // possibly with a null value.
        if(null!=generalOrg){
            baseMap.put("generalOrg", generalOrg);
        }
        baseMap.put("orgId", org.get("id"));
        baseMap.put("orgName", org.get("name"));
        baseMap.put("bookType", bookType.get("id"));
        baseMap.put("batchNum", paramMap.get("batchNumber"));
        baseMap.put("archiveUser", paramMap.get("archivist"));
        baseMap.put("dutyUser", arcOrg.get("name"));
        baseMap.put("archiveTime", DateUtils.getDateTime());
        baseMap.put("encryptType", "2");
        baseMap.put("openLog", "1");
        baseMap.put("fileStatus", "3");
        baseMap.put("entityStatus", "1");
        baseMap.put("billStatus", "C");

        paramMap.put("org", org);
        paramMap.put("orgId", baseMap.get("orgId"));
        paramMap.put("arcOrg", arcOrg);
        paramMap.put("generalOrg", generalOrg);
        paramMap.put("arcOrgId", baseMap.get("arcOrgId"));
        paramMap.put("orgName", baseMap.get("orgName"));
        paramMap.put("bookType", baseMap.get("bookType"));
        paramMap.put("bookTypeName", bookType.get("name"));

        // 关账处理
        String value = ConfigHelper.getValue("eafc_archive_closure");
        // A non-null result from archiveClosure means archiving must stop; its details are
        // expected in resultMap.
        if (StringUtils.isNotBlank(value) && "1".equals(value)) {
            Map<String, Object> resultMap1 = archiveClosure(paramMap, resultMap, arcOrg, bookType);
            if (resultMap1 != null) {
                return null;
            }
        }
        return baseMap;
    }

    private void executeArchiveProcessing(DynamicObject[] xmlDynamicObjects, Map<String, Object> paramMap, Map<String, Object> baseMap, DynamicObject updateLog) {
        LOGGER.info("接收文件开始,批次号：{}", paramMap.get("batchNumber"));
        DLock batchLock = DLock.create("executeArchiveProcessing_" + paramMap.get("batchNumber"), ResManager.loadKDString("归档处理批次锁", "FileHandleServiceImpl_12", "eafc-collect", new Object[0]));
        // A second run of the same batch returns at once without touching the log or the task
        // cache.
        if (!batchLock.tryLock()) {
            LOGGER.info("未获取到批次归档处理锁,已有线程在执行,跳过本次执行,批次号：{}", paramMap.get("batchNumber"));
            return;
        }
        try {
            // 更新归档任务的状态和进度
            updateLog.set("eafc_progress",
                    EafcArchiveLogConstant.Status.VAR_10.getValue().equals(updateLog.get("eafc_status")) ? "0%" : updateLog.getString("eafc_progress"));
            updateLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_1.getValue());
            SaveServiceHelper.save(new DynamicObject[] {updateLog});
            if (StringUtil.equals(updateLog.getString("eafc_source_system"), "2")) {
                updateIntegrateExecLogStatus(updateLog.getString("eafc_batch_num"), EafcImProjectExecLogConstant.ExecStatus.VAR_13.getValue(), "");
            }
            LOGGER.info("更新任务状态为入库中,批次号：{}", paramMap.get("batchNumber"));
            // 分片大小
            int sliceSize = Integer.parseInt(ConfigHelper.getValueIfEmpty("archive_slice_size", "200"));
            // 批次总数量
            int dataCount = Arrays.stream(xmlDynamicObjects).mapToInt(obj -> obj.getInt("fpy_data_count")).sum();

            Map<String, DynamicObject> xmlFileMap = new HashMap<>(16);
            Map<String, Map<String, Object>> businessDetailInfo = new HashMap<>();
            for (DynamicObject xmlDynamicObject : xmlDynamicObjects) {
                xmlFileMap.put(xmlDynamicObject.get("id").toString(), xmlDynamicObject);
                XmlHeaderDTO header =
                        SerializationUtils.fromJsonString(xmlDynamicObject.getString("fpy_header"), XmlHeaderDTO.class);
                // An empty flag is treated as "addnew". paramMap keeps the flag of the last XML
                // record read, which is what the slice threads see.
                if (StringUtil.isEmpty(header.getRearchflag())) {
                    header.setRearchflag("addnew");
                }
                paramMap.put("rearchflag", header.getRearchflag());
                String business = xmlDynamicObject.getString("eafc_businesstype");

                // Business type details are built once per business type per batch and reused by
                // every row of that type.
                if (!businessDetailInfo.containsKey(business)) {
                    businessDetailInfo.put(business, buildBusinessDetailInfo(business));
                }
                Map<String, Object> businessDetail = businessDetailInfo.get(business);

                // Each XML record gets its own copy, so the business-specific keys do not leak
                // into the shared paramMap.
                Map<String, Object> newParamMap = new HashMap<>(paramMap);
                newParamMap.put("businessTypeDto", businessDetail.get("businessTypeDto"));
                newParamMap.put("businessType", businessDetail.get("businessType"));
                addInspectBatch(newParamMap, xmlDynamicObject, header.getRearchflag());
            }

            // 更新归档日志的开始时间
            updateArchiveLogStartTime(paramMap);

            // 异步执行单据数据入库操作
            ExecutorService sliceExecutor = ExecutorServiceUtil.getOrCreateExecutor("archiveSlice", "archive_slice_threads", "20");
            // 打印的总数量
            paramMap.put("newPrintCount", new AtomicInteger(0));
            // XML非终态(分片时只取非终态的数据，已完成的不在处理)
            QFilter batchFilter = new QFilter("fpy_batch_num", "=", paramMap.get("batchNumber"));
            QFilter statusFilter = null;
            // A single re-run picks up rows in status VAR_3; a normal run only takes rows in
            // VAR_1. Rows already finished are never reloaded.
            if ("true".equals(paramMap.get("reRunSingle"))) {
                statusFilter = new QFilter("fpy_status", "=", FpyUploadXmlDataConstant.FpyStatus.VAR_3.getValue());
            } else {
                statusFilter = new QFilter("fpy_status", "=", FpyUploadXmlDataConstant.FpyStatus.VAR_1.getValue());
            }

            // 循环分页处理
            while (!isStop(paramMap.get("logId"))) {
                DynamicObject[] xmlDataSlice = BusinessDataServiceHelper.load("fpy_upload_xml_data",
                        "id,fpy_uniqueid,fpy_data,fpy_data_tag,fpy_status,fpy_xmlid,fpy_xmlname,fpy_businesstype,fpy_batch_num",
                        new QFilter[] {batchFilter, statusFilter}, "id", sliceSize);
                // 没有数据
                if (xmlDataSlice == null || xmlDataSlice.length == 0) {
                    break;
                }
                LOGGER.info("分片处理,批次号：{},本批数量：{}", paramMap.get("batchNumber"), xmlDataSlice.length);
                // One count per row. countDown sits in a finally block so a failing row cannot
                // leave this thread waiting for the full timeout.
                CountDownLatch latch = new CountDownLatch(xmlDataSlice.length);
                for (DynamicObject xmlData : xmlDataSlice) {
                    sliceExecutor.execute(() -> {
                        try {
                            processSlice(xmlData, paramMap, baseMap, xmlFileMap, businessDetailInfo);
                        } finally {
                            latch.countDown();
                        }
                    });
                }
                try {
                    // 604800 seconds is seven days. A timeout is only logged; the loop then counts
                    // progress and loads the next slice anyway.
                    boolean finished = latch.await(604800, TimeUnit.SECONDS);
                    if (!finished) {
                        LOGGER.warn("分片处理等待超时,批次号：{}", paramMap.get("batchNumber"));
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("分片处理等待超时,批次号：{}", paramMap.get("batchNumber"), e);
                    // Restores the interrupt flag so later blocking calls on this pool thread can
                    // see it.
                    Thread.currentThread().interrupt();
                }

                // 完成的条数
                QFilter doneFilter = new QFilter("fpy_batch_num", "=", paramMap.get("batchNumber")).and(
                        "fpy_status", "in", new String[] {FpyUploadXmlDataConstant.FpyStatus.VAR_2.getValue(), FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue()});
                int doneCount = ORM.create().count(this.getClass().getName(), "fpy_upload_xml_data", new QFilter[] {doneFilter});
                // Progress is integer percent of finished rows across the whole batch, not just
                // this slice: 150 of 400 done gives "37%". When every row is done it reports
                // "99%", leaving completion to the post-processing step.
                String progress = doneCount != dataCount ? doneCount * 100 / dataCount + "%" : "99%";
                ArchiveUtil.taskUpdate(progress, EafcArchiveLogConstant.Status.VAR_1.getValue(), paramMap.get("batchNumber").toString(), null);
            }
            // This also runs when the loop ended because the task was stopped, not only when no
            // rows remain.
            executePostProcess(paramMap);
        } catch (Exception ex) {
            LOGGER.error("归档处理异常,批次号：{}", paramMap.get("batchNumber"), ex);
            markArchiveTaskFailed(paramMap, ex);
        } finally {
            // The nested finally releases the batch lock even if cleanup throws.
            try {
                cleanupAfterArchive(paramMap, null);
            } finally {
                batchLock.unlock();
            }
        }
    }

    private Map<String, Object> buildBusinessDetailInfo(String business) {

        Map<String, Object> info = new HashMap<>();

        BusinessTypeDto dto =
                new BusinessTypeConfig().getBusinessObjByBusType(Integer.parseInt(business));
        info.put("businessTypeDto", dto);

        DynamicObject bt = getBusinessType(Integer.valueOf(business));
        info.put("businessType", bt);

        info.put("businessService", BusinessFactory.getBusinessService(business));

        // Field relations are only built for known types whose number is not "FP".
        if (dto != null && !"FP".equals(dto.getNumber())) {
            info.put("fieldRelation", getFieldRelation(bt));
        }

        return info;
    }

}
