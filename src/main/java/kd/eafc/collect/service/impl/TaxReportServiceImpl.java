/*
 * Archives tax declaration records received as parsed XML into the eafc_tax_declaration entity,
 * steered by the header's rearchflag. "delete" and "update" first find the live record matching
 * bill id, archive org, book type and period, set its status to "9", clear its file entries and
 * re-save its volume. "addnew" and "update" then reuse or create a record, fill it from the XML
 * map and business type, attach files or a print template, save it and record behaviors. Results
 * go back to the caller through xmlDataMap (fileCode, fileSign, baseBillId), and each outcome
 * message collects in one log string that saveDetailLog writes in the finally block.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Plugs tax declarations into AbstractBusinessService; helpers called here without qualification,
 * such as checkRepeat, getPeriodFilter, clearValues and saveDetailLog, come from that base class.
 */
public class TaxReportServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(TaxReportServiceImpl.class);

    private static final String ENTITY_NAME = "eafc_tax_declaration";
    /**
     * Entry collection that holds the record's attached files; it is emptied when a record is
     * withdrawn.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";


    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // Compared case-insensitively; "update" runs both branches in order, withdraw first and
        // then add, while any other value, null included, runs neither but still reaches the
        // finally log.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Only records in status 1, 2 or 3 match, so a record in any other status is
                // reported as missing or archived instead of being withdrawn; a missing "period"
                // key throws here and ends in the catch block.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
                if (null != dynamicObject) {
                    //防止更新时取不到编码
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // Read before the save so the owning volume can still be re-saved afterwards.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // The row is kept and only its status changes; the add branch's lookup has no
                    // status filter, so on "update" it finds this same row and reuses it.
                    dynamicObject.set("eafc_data_stauts", "9");
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format(ResManager.loadKDString("删除纳税申报表失败:%s;", "TaxReportServiceImpl_0", "eafc-collect"), getErrorInfo(result)));
                    } else {
                        // 重新保存所属案卷
                        if (volumeId != 0L) {
                            // A volume id of 0 means the record belongs to no volume; the volume's
                            // own save result is not checked.
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    }

                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "TaxReportServiceImpl_1", "eafc-collect"));
                }
            }
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Evaluated before the lookup, but its result only matters when a matching record
                // already exists.
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is fetched to test for existence; the full record is then loaded by
                // primary key.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // On a duplicate the stored codes are copied back to the caller and the method
                    // returns; the finally block still writes the log.
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据重复归档;", "TaxReportServiceImpl_2", "eafc-collect"));
                        return;
                    }
                    // Records already in the archived status are not overwritten; the caller gets
                    // their existing codes.
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据已归档;", "TaxReportServiceImpl_3", "eafc-collect"));
                        return;
                    }
                    // A reused record is reset before refilling so that values from the earlier
                    // archive cannot survive into the new one.
                    clearValues(dynamicObject);
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                // Both timestamps are reset even when an existing record is reused.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                // The serial key combines tenant id, the archive day formatted as yyyyMMdd, and
                // the business type's category code.
                UUID.getSerialNo(String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);
                // This default is replaced by the category's storage period when a category is
                // found below.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());//来源系统
                // 设置币别
                setCurrency(xmlDataMap);

                // Category settings are looked up by org, book type and business type id; each
                // value must parse as a long, and a parse failure is caught and logged.
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                        Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                    // An empty open-log setting on the category falls back to VAR_1.
                    xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
                }
                // The plain ids are swapped for loaded objects so that setDynamicObjectProperty
                // can assign them to reference fields.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                // The field mapping comes from paramMap under "fieldRelation".
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

                // 打印模板只更新打印模板，不再上传文件
                if (!isPrintTpl(xmlHeaderDTO)) {
                    // Without a file list the problem is logged but the record is still saved,
                    // with no main file.
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "TaxReportServiceImpl_4", "eafc-collect"));
                    }
                }

                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING"); //EAFC_OP_METHOD和归档一致
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // A single object was saved, so the first success pk is its id.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    // 将保存后的ID回写到动态对象
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    // The file code can be produced during the save; if the in-memory object lacks
                    // it, code and sign are read back from the database by the new id.
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }
                    // Runs after the save so that xmlDataMap already holds baseBillId and fileCode
                    // for the template.
                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }

                    // With no behavior rows, a single upstream behavior is saved against the new
                    // pk; otherwise each listed row is inserted.
                    List<JSONObject> behaviorList = getPartDataList(xmlDataMap, "behavior-list", "behavior");
                    if (CollectionUtils.isEmpty(behaviorList)) {
                        //如果没有多行行为，采用老的方式保存行为
                        BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                    } else {
                        insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                    }

                } else {
                    // The save failure is logged with the operation's error details, and no
                    // fileCode or baseBillId is set.
                    logString.append(String.format(ResManager.loadKDString("保存纳税申报表失败:%s;", "TaxReportServiceImpl_5", "eafc-collect"), getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            // Exceptions are not rethrown, so the caller sees failure only through the log message
            // written below.
            LOGGER.error("保存纳税申报表失败", e);
            logString.append(String.format(ResManager.loadKDString("保存纳税申报表失败:%s;", "TaxReportServiceImpl_5", "eafc-collect"), e.getMessage()));
        } finally {
            // Runs on every path, including the early returns for duplicates and already archived
            // records.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // A fresh object carries only the id and the two archive fields; other values held by the
        // caller's object are not copied.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        // Same pattern as updateArchiveNum, applied to the check result and inspection fields.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        // Returns 0 unconditionally for this entity.
        return 0;
    }
}
