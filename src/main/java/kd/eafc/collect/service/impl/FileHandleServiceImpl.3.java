package kd.eafc.collect.service.impl;
import com.google.common.collect.Maps;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.EafcImProjectExecLogConstant;
import kd.eafc.common.constant.collect.FpyUploadXmlDataConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    /**
     * Handles one uploaded XML data row. Every path sets fpy_status and saves the row: "2" on
     * success, VAR_4 on any failure, and only a failing save of that failure status is left as a
     * log entry.
     */
    private void processSlice(DynamicObject fpyXmlData, Map<String, Object> paramMap,
                              Map<String, Object> dynamicValues, Map<String, DynamicObject> fpyXmlfileDataMap,
                              Map<String, Map<String, Object>> btypeDetailInfoMap) {

        try {
            Object object = fpyXmlData.get("fpy_xmlid");
            // fpy_xmlid can arrive as a loaded reference object or as a raw id, so both become the
            // same string key. A null value throws here and the outer catch marks the row failed.
            String xmlid = object instanceof DynamicObject ? ((DynamicObject) object).get("id").toString() : object.toString();

            DynamicObject xmlFile = fpyXmlfileDataMap.get(xmlid);
            if (xmlFile == null) {
                LOGGER.info("未找到xmlData对应的xmlFile,xmlDataId:{},xmlFileId:{}", fpyXmlData.get("id"), xmlid);
                fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});
                return;
            }
            String btype = xmlFile.getString("eafc_businesstype");

            Map<String, Object> btypeDetail = btypeDetailInfoMap.get(btype);
            BusinessTypeDto businessTypeDto = btypeDetail != null ? (BusinessTypeDto) btypeDetail.get("businessTypeDto") : null;
            if (businessTypeDto == null) {
                LOGGER.info("不支持的业务类型,business:{}", btype);
                fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});
                return;
            }
            AbstractBusinessService businessService = (AbstractBusinessService) btypeDetail.get("businessService");
            DynamicObject dbBusinessType = (DynamicObject) btypeDetail.get("businessType");

            // Works on a copy so the business-type keys added below never reach the caller's
            // paramMap.
            Map<String, Object> newParamMap = new HashMap<>(paramMap);
            newParamMap.put("businessTypeDto", businessTypeDto);
            newParamMap.put("businessType", dbBusinessType);
            if (btypeDetail.containsKey("fieldRelation")) {
                newParamMap.put("fieldRelation", btypeDetail.get("fieldRelation"));
            }

            XmlHeaderDTO xmlHeader = SerializationUtils.fromJsonString(xmlFile.getString("fpy_header"), XmlHeaderDTO.class);
            if (StringUtil.isEmpty(xmlHeader.getRearchflag())) {
                xmlHeader.setRearchflag("addnew");
            }
            Map<String, Object> xmlDataMap = Maps.newHashMap();
            // Order matters: the row's own tag values are put after dynamicValues, so they win on
            // duplicate keys.
            xmlDataMap.putAll(dynamicValues);

            Map xmlDataValues = (Map) SerializationUtils.fromJsonString(fpyXmlData.getString("fpy_data_tag"), Map.class);
            xmlDataMap.putAll(xmlDataValues);

            // Runs before the lock key is built, so the key is read from the converted maps.
            convertData(xmlDataMap, newParamMap, xmlHeader);

            // Invoices are locked by their invoice identity, other types by period and bill id
            DLock dLock;
            // Invoices lock on their invoice identity, everything else on org, book type, period
            // and bill id. For example arcOrgId 1, bookType 2, period P1 and billid B7 give
            // "1_2_P1_B7". A missing value prints as "null", so rows lacking the same keys share
            // one lock.
            if (!"FP".equals(businessTypeDto.getNumber())) {
                dLock = DLock.create(String.format("%s_%s_%s_%s", newParamMap.get("arcOrgId"), newParamMap.get("bookType"), xmlDataMap.get("period"), xmlDataMap.get("billid")));
            } else {
                dLock = DLock.create(String.format("%s_%s_%s_%s_%s_%s", newParamMap.get("arcOrgId"), newParamMap.get("bookType"), xmlDataMap.get("invoiceNo"), xmlDataMap.get("invoiceCode"), xmlDataMap.get("serialNo"), xmlDataMap.get("sourceInOut")));
            }
            // The lock is taken outside the try, so the finally unlock only runs once the lock is
            // held.
            dLock.lock();
            try {
                LOGGER.info("processSlice 开始保存，批次号:{}，唯一id:{}，类型:{}，线程:{}", new Object[]{paramMap.get("batchNumber"), xmlDataMap.get("billid"), businessTypeDto.getName(), Thread.currentThread().getName()});

                businessService.saveMainData(xmlDataMap, newParamMap, xmlHeader);

                // saveMainData reports a failed detail-log save through this flag, not an
                // exception. The row is then marked failed even though the main data was saved.
                if (Boolean.TRUE.equals(newParamMap.get("saveDetailLogFailed"))) {
                    LOGGER.error("processSlice 明细日志保存失败，标记xmlData为失败，批次号:{}，唯一id:{}", paramMap.get("batchNumber"), xmlDataMap.get("billid"));
                    fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                } else {
                    fpyXmlData.set("fpy_status", "2");
                }
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});

                LOGGER.info("processSlice 结束保存，批次号:{}，唯一id:{}，类型:{}，线程:{}", new Object[]{paramMap.get("batchNumber"), xmlDataMap.get("billid"), businessTypeDto.getName(), Thread.currentThread().getName()});

            } catch (Exception e) {
                LOGGER.error("processSlice 保存出错，批次号:{}，唯一id:{}，类型:{}，线程:{}", new Object[]{paramMap.get("batchNumber"), xmlDataMap.get("billid"), businessTypeDto.getName(), Thread.currentThread().getName(), e});
                fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});
            } finally {
                dLock.unlock();
            }

        } catch (Exception e) {
            LOGGER.error("processSlice 出错,批次号：{}", paramMap.get("batchNumber"), e);
            // Nested so a failing status save is only logged and never escapes the slice.
            try {
                fpyXmlData.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_4.getValue());
                SaveServiceHelper.update(new DynamicObject[]{fpyXmlData});
            } catch (Exception ex) {
                LOGGER.error("processSlice 标记失败状态出错", ex);
            }
        }
    }

    /**
     * Stops early if the task was stopped or no batch record exists. In those cases taskEnd is not
     * called.
     */
    private void executePostProcess(Map<String, Object> paramMap) {
        if (isStop(paramMap.get("logId"))) {
            LOGGER.info("接收已停止-4,批次号：{}", paramMap.get("batchNumber"));
            return;
        }
        if (StringUtil.isEmpty(paramMap.get("rearchflag"))) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_inspect_batch", "eafc_xml_type", new QFilter[]{new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))});
            if (dynamicObject == null) {
                return;
            }
            // Batch xml type "1" means addnew and "2" means update. Any other value, including
            // empty, is treated as delete.
            paramMap.put("rearchflag", "1".equals(dynamicObject.getString("eafc_xml_type")) ? "addnew" : "2".equals(dynamicObject.getString("eafc_xml_type")) ? "update" : "delete");
        }

        // Delete batches skip the heartbeat, relation update and afterArchived. taskEnd runs for
        // every mode, after the relation update and before afterArchived.
        if (!"delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
            refreshTaskHeartbeat(paramMap);
            updateRelation(paramMap);
        }
        taskEnd(paramMap);
        if (!"delete".equalsIgnoreCase(paramMap.get("rearchflag").toString())) {
            afterArchived(paramMap);
        }
    }

    private void markArchiveTaskFailed(Map<String, Object> paramMap, Exception ex) {
        try {
            String errMsg = ex.getMessage();
            // Keeps only the first 200 characters of the message. A null message shows as "null"
            // in the description.
            if (errMsg != null && errMsg.length() > 200) {
                errMsg = errMsg.substring(0, 200);
            }
            String desc = ResManager.loadKDString("归档批次任务异常", "FileHandleServiceImpl_41", "eafc-collect") + ": " + errMsg;
            DynamicObject archiveLog = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
            if (archiveLog != null) {
                archiveLog.set("eafc_status", EafcArchiveLogConstant.Status.VAR_3.getValue());
                archiveLog.set("fpy_executedesc", desc);
                SaveServiceHelper.save(new DynamicObject[]{archiveLog});
                // Source system "2" also gets its integration execution log set to failed with the
                // same description.
                if (StringUtil.equals(archiveLog.getString("eafc_source_system"), "2")) {
                    updateIntegrateExecLogStatus(archiveLog.getString("eafc_batch_num"), EafcImProjectExecLogConstant.ExecStatus.VAR_15.getValue(), desc);
                }
            }
        } catch (Exception e2) {
            LOGGER.error("更新任务失败状态异常,批次号：{}", paramMap.get("batchNumber"), e2);
        }
    }

    private void cleanupAfterArchive(Map<String, Object> paramMap, Throwable ex) {
        if (ex != null) {
            LOGGER.error("解析完成后出错", ex);
        }
        // For example, batch number B001 gives the key "archive_repeat_B001". ex may be null on
        // the normal path.
        String key = "archive_repeat_" + paramMap.get("batchNumber");
        CacheHelper.remove(CacheDbEnum.EAFC, key);
        LOGGER.info("清除验重缓存成功,批次号：{}", paramMap.get("batchNumber"));
        //清除接受文件任务缓存
        removeTaskCache(paramMap.get("logId"));
    }

    /**
     * Heartbeat errors are only logged so post-processing continues.
     */
    private void refreshTaskHeartbeat(Map<String, Object> paramMap) {
        try {
            ArchiveUtil.taskUpdate(null, null, paramMap.get("batchNumber").toString(), null);
        } catch (Exception e) {
            LOGGER.error("刷新任务心跳失败,批次号:{}", paramMap.get("batchNumber"), e);
        }
    }

    /**
     * 登记归档月结记录；已封档时返回错误结果，否则返回 null
     */
    private Map<String, Object> archiveClosure(Map<String, Object> paramMap, Map<String, Object> resultMap, DynamicObject arcOrg, DynamicObject bookType) {
        try {
            // The period is normalised to "yyyy-MM" and stored as periodNew for later steps.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            Date period = parseSpecialDate(paramMap.get("period").toString());
            String periodNewString = sdf.format(period);
            paramMap.put("periodNew", periodNewString);

            Date[] periodStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(period);
            // Both month bounds are inclusive, so any closure record in the same month for this
            // org and book type counts as a match.
            QFilter archivalQFilter = new QFilter("eafc_period", ">=", periodStartAndEnd[0])
                    .and("eafc_period", "<=", periodStartAndEnd[1])
                    .and("eafc_arcorg", "=", arcOrg.getLong("id"))
                    .and("eafc_book_type", "=", bookType.getLong("id"));
            boolean ifExist = QueryServiceHelper.exists("eafc_archive_closure", archivalQFilter.toArray());
            //不存在，新增一条归档月结数据
            if (!ifExist) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_closure");
                dynamicObject.set("eafc_arcorg", arcOrg.get("id"));
                dynamicObject.set("eafc_book_type", bookType.get("id"));
                dynamicObject.set("eafc_period", period);
                dynamicObject.set("eafc_archived_status", "0");
                dynamicObject.set("eafc_archive_time", new Date());
                // 保存修改后的值
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                return null;
            } else {
                //修改月结记录
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_closure", archivalQFilter.toArray());
                // Only status "1" blocks archiving. A new record is created with status "0".
                if (!"1".equals(dynamicObject.getString("eafc_archived_status"))) {
                    dynamicObject.set("eafc_archive_time", new Date());
                    // 保存修改后的值
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    return null;
                } else {
                    resultMap.put("errcode", ErrorType.DEAL_ARCHIVE_FAIL.getErrcode());
                    resultMap.put("description", "数据已封档，无法进行归档操作！");
                    LOGGER.info("文件当前组织+机构+属期已封档，归档失败，返回:{}", resultMap);
                    return resultMap;
                }
            }
        } catch (Exception e) {
            //封档后生成日志失败
            LOGGER.info("封档后生成日志失败：", e);
            return null;
        }
    }

}
