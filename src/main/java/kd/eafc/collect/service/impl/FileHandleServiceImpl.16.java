package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.collect.common.util.XmlUtils;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.constant.collect.FpyUploadXmlDataConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.ExecutorServiceUtil;
import kd.eafc.common.util.StringUtil;
import org.apache.commons.collections4.CollectionUtils;

public class FileHandleServiceImpl implements FileHandleService {

    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);

    private Map<String, Set<String>> manualAttachUrlsMap;

    /**
     * 使用重试机制解析XML文件
     * @param fileUrl 文件URL
     * @param fileName 文件名称（用于日志）
     * @param fileId 文件ID（用于日志）
     * @param batchNum 批次号（用于日志）
     * @param retryCount 重试次数
     * @return 解析成功返回XmlDocinfo，失败返回null
     */
    private XmlDocinfo parseXmlWithRetry(String fileUrl, String fileName, Object fileId, String batchNum, int retryCount) {
        // retryCount is the number of retries, not attempts, so 2 gives 3 attempts with waits of
        // 1s and 2s between them. A negative value skips the loop and returns null without any
        // attempt.
        int totalAttempts = retryCount + 1;  // 总尝试次数 = 重试次数 + 1次首次尝试
        Exception lastException = null;

        for (int attempt = 1; attempt <= totalAttempts; attempt++) {
            try {
                try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
                    if (inputStream == null) {
                        throw new KDBizException(String.format("文件流获取失败，文件:%s，URL:%s", fileName, fileUrl));
                    }
                    XmlDocinfo xmlDocinfo = XmlUtils.dataConversion(inputStream);
                    // An empty parse result is thrown as an exception so that it is retried like a
                    // read failure rather than returned.
                    if (xmlDocinfo == null || xmlDocinfo.getDataList() == null || xmlDocinfo.getDataList().getData() == null) {
                        throw new KDBizException(String.format("文件%s解析结果为空", fileName));
                    }
                    if (attempt > 1) {
                        LOGGER.info("文件解析第{}次尝试(第{}次重试)成功，文件ID:{}，批次号:{}", attempt, attempt - 1, fileId, batchNum);
                    }
                    return xmlDocinfo;
                }
            } catch (Exception e) {
                lastException = e;
                LOGGER.info("文件解析第{}次尝试失败，文件ID:{}，批次号:{}，错误:{}", attempt, fileId, batchNum, e.getMessage());
                if (attempt < totalAttempts) {
                    try {
                        // 线性退避: 1秒, 2秒, 3秒, ...
                        TimeUnit.MILLISECONDS.sleep(1000L * attempt);
                    } catch (InterruptedException ie) {
                        // Restore the interrupt flag and give up at once instead of sleeping
                        // through the remaining attempts.
                        Thread.currentThread().interrupt();
                        LOGGER.error("重试等待被中断，文件ID:{}，批次号:{}", fileId, batchNum);
                        return null;
                    }
                }
            }
        }
        // 所有重试都失败，返回null
        LOGGER.error("文件解析失败，已重试{}次，文件ID:{}，批次号:{}", retryCount, fileId, batchNum, lastException);
        return null;
    }

    /**
     * 保存XML数据条目
     */
    private void saveXmlDataEntries(XmlDocinfo xmlDocinfo, Object xmlId, String batchNum) {
        List<?> dataList = xmlDocinfo.getDataList().getData();
        List<DynamicObject> xmlDataObjs =  Lists.newArrayListWithExpectedSize(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {

            // Each data element must be a JSONObject. Any other element type fails the cast and
            // aborts the whole save.
            Map<String, Object> xmlDataMap = XmlUtils.parseJson2Map((JSONObject) dataList.get(i));
            String dataJson = SerializationUtils.toJsonString(xmlDataMap);

            DynamicObject xmlDataObj = BusinessDataServiceHelper.newDynamicObject("fpy_upload_xml_data");
            xmlDataObj.set("fpy_uniqueid", xmlDataMap.get("billid"));
            // fpy_data keeps only a preview of the first 100 characters plus "...". The full JSON
            // is kept in fpy_data_tag, which is the field the counting code reads back.
            xmlDataObj.set("fpy_data", dataJson.length() <= 100 ? dataJson : dataJson.substring(0, 100) + "...");
            xmlDataObj.set("fpy_data_tag", dataJson);
            xmlDataObj.set("fpy_status", FpyUploadXmlDataConstant.FpyStatus.VAR_1.getValue());
            xmlDataObj.set("fpy_xmlid", xmlId);
            xmlDataObj.set("fpy_batch_num", batchNum);
            xmlDataObjs.add(xmlDataObj);
        }
        SaveServiceHelper.save(xmlDataObjs.toArray(new DynamicObject[0]));
    }
    private DynamicObject getUploadXml(Map<String, Object> paramMap) {
        // Reusing an earlier upload by file hash is switched off while this config value is empty.
        if (StringUtil.isEmpty(ConfigHelper.getValue("archive_file_upload_check_hash"))) {
            return null;
        }
        QFilter qFilter = new QFilter("eafc_filehash", "=", paramMap.get("fileHash"));

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_upload_xml",
                "id,eafc_orgno,eafc_period,eafc_batch_num,eafc_businesstype,eafc_filename,eafc_filesize,eafc_fileurl,eafc_createtime,eafc_status,eafc_current_data,eafc_filehash,fpy_header,fpy_data_count",
                qFilter.toArray(), "id desc", 1);
        if (dynamicObjects.isEmpty()) {
            return null;
        }
        // The newest record with the same hash is returned only if its stored file still exists.
        // Otherwise the caller gets null, as if no earlier upload were found.
        if (!FileServiceFactory.getAttachmentFileService().exists(dynamicObjects.get(0).getString("eafc_fileurl"))) {
            return null;
        }
        return dynamicObjects.get(0);
    }
    /**
     * 查询上传的xml
     */
    private DynamicObject[] queryUploadXml(Map<String, Object> paramMap, String status) {
        QFilter qFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"))
                .and("fpy_data_count", ">", 0);
        if(null != status){
            qFilter.and("eafc_status", "=", status);
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_upload_xml",
                "id,eafc_orgno,eafc_period,eafc_batch_num,eafc_businesstype,eafc_filename,eafc_filesize,eafc_fileurl,eafc_createtime,eafc_status,eafc_current_data,eafc_filehash,fpy_header,fpy_data_count",
                qFilter.toArray(), "id");
        return dynamicObjects;
    }


    /**
     * 返回应归档总数、关联文件数，单据数量
     */
    private Map<String, Integer> getFileAndRefbillCount(Map<String, Object> paramMap) {
        LOGGER.info("开始获取应归总数和关联文件数,批次号：{}", paramMap.get("batchNumber"));

        Map<String, Integer> countMap = new HashMap<>(3);

        DynamicObject[] dynamicObjects = queryUploadXml(paramMap, null);
        // Records of business type "99" are left out of all three counts.
        List<DynamicObject> dynamicObjectList = Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> !"99".equals(dynamicObject.getString("eafc_businesstype")))
                .collect(Collectors.toList());
        AtomicInteger mainCount = new AtomicInteger(0);
        AtomicInteger appendCount = new AtomicInteger(0);
        AtomicInteger refbillCount = new AtomicInteger(0);

        // set去重关联单据
        String relationKey = paramMap.get("batchNumber") + "_refbill";
        // 计数关联单据
        String relationBillKey = paramMap.get("batchNumber") + "_refbill_";
        for (DynamicObject dynamicObject : dynamicObjectList) {
            XmlHeaderDTO header = SerializationUtils.fromJsonString(dynamicObject.getString("fpy_header"), XmlHeaderDTO.class);
            // 查询明细数据
            QFilter xmlDataFilter = new QFilter("fpy_xmlid", "=", dynamicObject.get("id"));
            DynamicObject[] xmlDataObjs = BusinessDataServiceHelper.load("fpy_upload_xml_data",
                    "id,fpy_uniqueid,fpy_data,fpy_data_tag,fpy_status,fpy_xmlid,fpy_xmlname,fpy_businesstype,fpy_batch_num",
                    xmlDataFilter.toArray());

            String printtplnumber = header.getPrinttplnumber();
            for (DynamicObject xmlData : xmlDataObjs) {
                Map<String, Object> xmlDataMap = SerializationUtils.fromJsonString(xmlData.getString("fpy_data_tag"), Map.class);
                List<XmlFileDTO> fileList = getFileList(xmlDataMap);
                List<XmlRefbillDTO> refbillList = getRefBillList(xmlDataMap);
                // 主单个数
                mainCount.incrementAndGet();
                // 附件个数
                if (StringUtil.isNotEmpty(xmlDataMap.get("billid"))) {
                    if (!fileList.isEmpty()) {
                        // Without a print template, one file of the list is not counted as an
                        // attachment. For example, 3 files give 2 with no printtplnumber and 3
                        // with one.
                        appendCount.addAndGet(StringUtil.isEmpty(printtplnumber) ? fileList.size() - 1 : fileList.size());
                    }
                    for (XmlRefbillDTO xmlRefbillDTO : refbillList) {
                        xmlRefbillDTO.setSrcBillId(xmlDataMap.get("billid").toString());
                        // 避免重复添加，正反两个方向的key都放进去
                        if (CacheHelper.addToSet(CacheDbEnum.EAFC, relationKey, new String[]{xmlRefbillDTO.getSrcBillId() + xmlRefbillDTO.getBillid(),
                                xmlRefbillDTO.getBillid() + xmlRefbillDTO.getSrcBillId()}, 3600 * 24 * 7) == 2) {
                            refbillCount.incrementAndGet();
                            // 按单据累计关联次数
                            CacheHelper.inc(CacheDbEnum.EAFC, relationBillKey + xmlRefbillDTO.getSrcBillId(), 3600 * 24 * 7);
                            CacheHelper.inc(CacheDbEnum.EAFC, relationBillKey + xmlRefbillDTO.getBillid(), 3600 * 24 * 7);
                        }
                    }
                } else {
                    // billid为空时，关联单据全部计入
                    refbillCount.addAndGet(refbillList.size());
                }
            }
        }
        // The dedup set is dropped after counting so that a later count of the same batch starts
        // empty and counts every relation again.
        CacheHelper.remove(CacheDbEnum.EAFC, relationKey);
        countMap.put("mainCount", mainCount.get());
        countMap.put("appendCount", appendCount.get());
        countMap.put("refbillCount", refbillCount.get());
        LOGGER.info("结束获取应归总数和关联文件数,批次号：{},countMap:{}", paramMap.get("batchNumber"), countMap);

        return countMap;
    }

    public static List<XmlFileDTO> getFileList(Map<String, Object> xmlDataMap) {
        List<XmlFileDTO> fileList = new ArrayList<>();
        // "file-list" may hold one file as an object or several as an array, and both shapes are
        // turned into a list. Any other shape gives an empty list.
        if (StringUtil.isEmpty(xmlDataMap.get("file-list"))) {
            return fileList;
        }
        JSONObject attachmentJsonObject = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("file-list")));
        if (StringUtil.isNotEmpty(attachmentJsonObject) && attachmentJsonObject.containsKey("file")) {
            if (attachmentJsonObject.get("file") instanceof JSONArray) {
                fileList = JSONObject.parseArray(attachmentJsonObject.get("file").toString(), XmlFileDTO.class);
            } else if (attachmentJsonObject.get("file") instanceof JSONObject) {
                XmlFileDTO fileOne = JSONObject.parseObject(JSON.toJSONString(attachmentJsonObject.get("file")), XmlFileDTO.class);
                fileList.add(fileOne);
            }
        }
        return fileList;
    }

    /**
     * 获取关联单据信息
     */
    public static List<XmlRefbillDTO> getRefBillList(Map<String, Object> xmlDataMap) {
        List<XmlRefbillDTO> fileList = new ArrayList<>();
        if (StringUtil.isEmpty(xmlDataMap.get("refbill-list"))) {
            return fileList;
        }
        JSONObject voucherRelationJson = JSON.parseObject(JSON.toJSONString(xmlDataMap.get("refbill-list")));
        if (StringUtil.isNotEmpty(voucherRelationJson) && voucherRelationJson.containsKey("refbill")) {
            if (voucherRelationJson.get("refbill") instanceof JSONArray) {
                fileList = JSONObject.parseArray(voucherRelationJson.get("refbill").toString(), XmlRefbillDTO.class);

            } else if (voucherRelationJson.get("refbill") instanceof JSONObject) {

                XmlRefbillDTO fileOne = JSONObject.parseObject(JSON.toJSONString(voucherRelationJson.get("refbill")), XmlRefbillDTO.class);
                fileList.add(fileOne);

            }
        }
        // Related bills without a billid are dropped, so callers never get a blank billid to build
        // keys from.
        return fileList.stream().filter(file -> StringUtil.isNotBlank(file.getBillid())).collect(Collectors.toList());
    }



    /**
     * 根据业务类型获取对应的线程池
     *
     * @param typeDto 业务类型DTO
     * @return 对应的线程池
     */
    private ExecutorService getAnalysisExecutor(BusinessTypeDto typeDto) {
        // Each business type gets its own named pool, so a large batch of one type does not wait
        // behind another type's tasks.
        if ("PZ".equals(typeDto.getNumber())) {
            // 凭证业务使用专用线程池
            return ExecutorServiceUtil.getOrCreateExecutor(
                    "startAnalysis-voucher",
                    "analysis_voucher_threads",
                    "10"
            );
        } else if ("DY".equals(typeDto.getNumber())) {
            // 单据业务使用专用线程池
            return ExecutorServiceUtil.getOrCreateExecutor(
                    "startAnalysis-bill",
                    "analysis_bill_threads",
                    "10"
            );
        } else if ("HD".equals(typeDto.getNumber())) {
            // 回单业务使用专用线程池
            return ExecutorServiceUtil.getOrCreateExecutor(
                    "startAnalysis-bank",
                    "analysis_bank_threads",
                    "10"
            );
        } else {
            // 其他业务使用通用线程池
            return ExecutorServiceUtil.getOrCreateExecutor(
                    "startAnalysis-other",
                    "analysis_other_threads",
                    "10"
            );
        }
    }

    /**
     * 判断是否停止执行
     * @return true：停止执行, false：继续执行
     */
    private boolean isStop(Object logId) {
        // A null or zero logId counts as stop, so a call without a log never keeps running.
        if (logId == null) {
            LOGGER.error("isStop: logId 为空或为0，属于异常调用,终止当前任务,logId:{}", logId);
            return true;
        }
        if(logId instanceof Long && 0 == (long)logId){
            LOGGER.error("isStop: logId 为空或为0，属于异常调用,终止当前任务,logId:{}", logId);
            return true;
        }
        DynamicObject archiveLog = BusinessDataServiceHelper
                .loadSingleFromCache(logId, "eafc_archive_log", "eafc_status");
        if (archiveLog == null) {
            LOGGER.error("isStop: 归档日志不存在,logId:{}", logId);
            return true;
        } else {
            // Only status VAR_11 stops the task. Any other status lets it continue.
            return EafcArchiveLogConstant.Status.VAR_11.getValue().equals(archiveLog.get("eafc_status"));
        }
    }
    /**
     * 收集应删除的附件，并清空单据的分录数据
     *
     * @param dynamicObject             单据数据
     * @param attachmentInterIdsMap     附件对应的单据主键
     * @param attachmentPaths           应删除的附件路径
     */
    private void deleteEntry(DynamicObject dynamicObject,
                             Map<String, List<Object>> attachmentInterIdsMap,
                             List<String> attachmentPaths) {
        String entityName = getBusinessTypeFormId(dynamicObject);
        List<Object> attachmentInterIds = attachmentInterIdsMap.get(entityName);

        if (CollectionUtils.isEmpty(attachmentInterIds)) {
            attachmentInterIds = new ArrayList<>();

            if (StringUtils.isNotEmpty(entityName)) {
                attachmentInterIdsMap.put(entityName, attachmentInterIds);
            }
        }

        // The key is the business entity name, so base bills of different business types are
        // grouped apart.
        attachmentInterIds.add(dynamicObject.getPkValue() + "");

        // 待删除的附件信息
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("eafc_entryfile");

        // 单据主键 -> 手工补扫的附件path
        String pkKey = dynamicObject.getPkValue() + "";
        Set<String> manualUrls = new HashSet<>();
        for (DynamicObject fileObj : collection) {
            // Collect type "2" marks manually re-scanned files. Their paths are recorded per bill
            // pk only while manualAttachUrlsMap is set.
            if ("2".equals(fileObj.getString("fpy_collect_type"))) {
                String url = fileObj.getString("eafc_fileurl");
                if (StringUtils.isNotEmpty(url)) {
                    manualUrls.add(url);
                }
            }
        }
        if (!manualUrls.isEmpty() && manualAttachUrlsMap != null) {
            manualAttachUrlsMap.put(pkKey, manualUrls);
        }

        // 其他分录中存在当前需要删除的附件信息的，无法进行文件删除
        DynamicObjectCollection query = QueryServiceHelper.query(
                dynamicObject.getDataEntityType().getName(),
                "eafc_entryfile.eafc_fileurl",
                new QFilter[]{new QFilter("eafc_entryfile.id", "not in",
                        collection.stream().map(fileObj -> fileObj.get("id")).toArray()),
                        new QFilter("eafc_entryfile.eafc_fileurl", "in",
                                collection.stream().map(fileObj -> fileObj.get("eafc_fileurl")).toArray())}
        );

        // 排除手工补扫的文件，不进行清理
        List<String> fileUrls = Lists.newArrayList(collection.stream()
                .filter(fileObj -> !"2".equals(fileObj.getString("fpy_collect_type")))
                .map(fileObj -> fileObj.getString("eafc_fileurl"))
                .collect(Collectors.toSet()));

        if (!query.isEmpty()) {
            fileUrls.removeAll(query.stream().map(fileObj -> fileObj.getString("eafc_entryfile.eafc_fileurl"))
                    .collect(Collectors.toSet()));
        }

        // Only urls that resolve into the archive directory are queued. Files stored elsewhere are
        // left alone.
        attachmentPaths.addAll(fileUrls.stream()
                .filter(fileUrl -> EafcUtil.isArchiveDir(FileUtils.getRealPath(fileUrl)))
                .collect(Collectors.toSet()));

        // 清空分录，附件分录只保留手工补扫的数据
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        // This must run after the urls are collected above, because it empties the collection they
        // were read from. Every entry is cleared except eafc_entryfile, which keeps only its
        // manual rows.
        dynamicObjectType.getProperties().stream()
                .filter(p -> p instanceof EntryProp)
                .forEach(p -> {
                    DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection(p.getName());
                    if ("eafc_entryfile".equals(p.getName())) {
                        // 过滤掉非手工补扫的数据
                        entryCol.removeIf(entry -> !"2".equals(entry.getString("fpy_collect_type")));
                    } else {
                        entryCol.clear();
                    }
                });
    }

    /**
     * 获取单据对象的实体名称，基础单据取其业务类型对应的单据标识
     *
     * @param baseBill 单据对象
     * @return 单据对应实体名称
     */
    private String getBusinessTypeFormId(DynamicObject baseBill) {
        String entityName = baseBill.getDataEntityType().getName();

        // Only eafc_base_bill is mapped through its business type's eafc_billid. Every other
        // entity uses its own name.
        if (!entityName.equals("eafc_base_bill")) {
            return entityName;
        }

        // 获取业务类型
        Long businessTypeId = baseBill.getDynamicObject("eafc_business").getLong("id");
        DynamicObject businessType = BusinessDataServiceHelper.loadSingleFromCache(businessTypeId, "eafc_business_type");

        return businessType.getString("eafc_billid");
    }

    /**
     * Removes, in place from the caller's list, every upper bill that is already linked to this
     * voucher number, so the same relation is not written twice.
     */
    private void checkUpperBillExist(List<DynamicObject> upperBills, DynamicObject voucherBill) {
        List<DynamicObject> existsBills = new ArrayList<>();
        for (DynamicObject upperBill : upperBills) {
            QFilter filter = new QFilter("eafc_bill_no", "=", upperBill.getString("eafc_upper_uniqueid"))
                    .and("eafc_voucher_no", "=", voucherBill.getString("eafc_voucher_no"));
            boolean exists = QueryServiceHelper.exists("eafc_voucher_bill", filter.toArray());
            if (exists) {
                existsBills.add(upperBill);
            }
        }
        if (!existsBills.isEmpty()) {
            upperBills.removeAll(existsBills);
            LOGGER.info("存在重复的上游单据与凭证关系 {}条", existsBills.size());
        }
    }
}
