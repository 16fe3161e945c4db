/*
 * Archives subledger records from parsed XML data into the subledger entity, with entry rows,
 * attached files, print templates, behaviour records and a detail log. saveMainData branches on
 * the header's rearchflag. For "delete" and "update", the first block marks the matching record
 * with status "9" and empties its entries. For "addnew" and "update", the second block reuses or
 * creates a record, fills it from xmlDataMap and paramMap, and saves it with an archiving option.
 * After a successful save it stores the file code and sign back into xmlDataMap, where
 * saveDetailLog in the finally block reads them. The other overrides write selected fields onto a
 * record by id.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
 * Implements the subledger variant of AbstractBusinessService; the helpers it calls, such as
 * checkRepeat, insertAppend and saveDetailLog, are inherited, and only saveMainData carries
 * subledger-specific logic.
 */
public class SubLedgeServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(SubLedgeServiceImpl.class);

    /**
     * Entity key of the subledger header; ENTRY_ENTITY_NAME holds the ledger lines and
     * ENTRY_FILE_NAME the attached files, both as sub-collections of this entity.
     */
    private static final String ENTITY_NAME = "eafc_subledger";
    private static final String ENTRY_ENTITY_NAME = "eafc_entryentity";
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // The flag decides which blocks run: "delete" runs only the first block, "addnew" only the
        // second, "update" both in order, and any other value runs neither, so only the log is
        // written.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Matches on bill id, archive org, book type and period, and only records whose
                // status is "1", "2" or "3"; a record in any other status counts as not found and
                // produces the "not found or already archived" message.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList(new String[]{"1", "2", "3"}));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
                if (null != dynamicObject) {
                    // File code, sign and business id go into xmlDataMap before the record is
                    // changed so the detail log written in finally can still refer to the removed
                    // record.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // The volume id is read before the save; a value of 0 skips the volume step
                    // after saving.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Setting status "9" and clearing both sub-collections removes the entry rows
                    // and file rows when the record is saved, while the header row itself is kept.
                    dynamicObject.set("eafc_data_stauts", "9");
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME).clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format(ResManager.loadKDString("删除明细账失败:%s;", "SubLedgeServiceImpl_0", "eafc-collect", new Object[0]), getErrorInfo(result)));
                    }else if(volumeId != 0){
                        //更新电子卷
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                        // The volume is reloaded by id and saved unchanged, which only reruns its
                        // save operation; this happens only when the subledger save above
                        // succeeded.
                        SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                    }
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "SubLedgeServiceImpl_1", "eafc-collect", new Object[0]));
                }
            }

            // Returning here still runs the finally block, so a delete-only request logs its
            // outcome without creating a new record.
            if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
                return;
            }

            // The repeat check is computed up front but only consulted when a matching record
            // already exists.
            boolean repeat = checkRepeat(xmlDataMap, paramMap);
            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
            xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
            xmlDataMap.put("business", businessType.get("id"));
            QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                    .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                    .and(getPeriodFilter(xmlDataMap.get("period").toString()));

            // The first lookup fetches only the id; the second load by id brings the full record,
            // including its sub-collections, for editing.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
            if (dynamicObject != null) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                // Both early exits keep the stored file code and sign in xmlDataMap, so the log
                // points to the existing archive instead of a new one.
                if (repeat) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append(ResManager.loadKDString("数据重复归档;", "SubLedgeServiceImpl_2", "eafc-collect", new Object[0]));
                    return;
                }
                if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append(ResManager.loadKDString("数据已归档;", "SubLedgeServiceImpl_3", "eafc-collect", new Object[0]));
                    return;
                }
                // A reused record is cleared before being refilled so values from the previous
                // upload do not survive where the new data leaves a field empty.
                clearValues(dynamicObject);

            }else {
                //如果上游存在数据,在数据库不存在,用传输过来的数据
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            }
            // Creation and modification times are reset to now even when an existing record is
            // reused.
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());
            String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
            UUID.getSerialNo(String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);
            // The business type's storage period is the default; a matching category configuration
            // below overrides it.
            xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
            xmlDataMap.put("fileWay", 2);
            xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
            setCurrency(xmlDataMap);
            // Org, book type and business id are parsed as longs; a non-numeric value throws, is
            // caught below and ends up in the log as a save failure.
            DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
            if (null != categoryDyObj) {
                xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                // An empty open-log setting on the category falls back to OpenLog.VAR_1.
                xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue() :
                        categoryDyObj.getString("eafc_open_log"));
            }

            // Ids in xmlDataMap are replaced by loaded objects so that setDynamicObjectProperty
            // can assign them to reference fields; every put above must happen before that mapping
            // call, or the value will not reach the record.
            xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
            xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
            setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

            if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                LOGGER.info("新增明细账分录开始.... billid ={}", xmlDataMap.get("billid"));
                List<JSONObject> subLedgeEntryList = getJelineList(xmlDataMap);
                DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
                // Clearing first makes the incoming list replace any existing lines instead of
                // being appended to them.
                objectCollection.clear();
                DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                DynamicObject entryDynamicObject;
                for (JSONObject subLedgeEntry : subLedgeEntryList) {
                    entryDynamicObject = new DynamicObject(objectType);
                    entryDynamicObject.set("eafc_vouchertype", subLedgeEntry.get("vouchertype"));
                    entryDynamicObject.set("eafc_vouchernum", subLedgeEntry.get("vouchernum"));
                    entryDynamicObject.set("eafc_date", DateUtils.parseDate(subLedgeEntry.get("accountdate")));
                    entryDynamicObject.set("eafc_abstract", subLedgeEntry.get("desc"));
                    entryDynamicObject.set("eafc_tradetype", subLedgeEntry.get("tradetype"));
                    // Missing debit, credit or amount values are passed to strToDouble as an empty
                    // string rather than null.
                    entryDynamicObject.set("eafc_debit", strToDouble(StringUtil.isNotEmpty(subLedgeEntry.get("dr")) ? subLedgeEntry.getString("dr") : ""));
                    entryDynamicObject.set("eafc_credit", strToDouble(StringUtil.isNotEmpty(subLedgeEntry.get("cr")) ? subLedgeEntry.getString("cr") : ""));
                    entryDynamicObject.set("eafc_amount", strToDouble(StringUtil.isNotEmpty(subLedgeEntry.get("amount")) ? subLedgeEntry.getString("amount") : ""));
                    objectCollection.add(entryDynamicObject);
                }
                LOGGER.info("新增明细账分录完毕....");
            }

            // With a print template, files are not inserted here; the template is inserted only
            // after a successful save, once baseBillId and the file code are in xmlDataMap.
            if (!isPrintTpl(xmlHeaderDTO)) {
                if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                    insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                } else {
                    logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "SubLedgeServiceImpl_4", "eafc-collect", new Object[0]));
                }
            }
            OperateOption operateOption = OperateOption.create();
            // 标记为归档方式保存
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);
            if (result.isSuccess()) {
                // The first successful primary key becomes baseBillId and is written back into the
                // object, so the behaviour insert below sees the saved id.
                xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                dynamicObject.set("id", result.getSuccessPkIds().get(0));
                // When the save did not put a file code on the in-memory object, code and sign are
                // re-read from the database by id and copied to both xmlDataMap and the object.
                if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                }else {
                    LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                    DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME,"eafc_file_code,eafc_file_sign",new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                    xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                    dynamicObject.set("eafc_file_code",queryOne.getString("eafc_file_code"));
                    dynamicObject.set("eafc_file_sign",queryOne.getString("eafc_file_sign"));
                }
                if (isPrintTpl(xmlHeaderDTO)) {
                    insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                }
                List<JSONObject> behaviorList = getPartDataList(xmlDataMap, "behavior-list", "behavior");
                // Without a behaviour list from the source, behaviours are recorded against the
                // saved id through BehaviorSaveService; otherwise the supplied list is stored.
                if (CollectionUtils.isEmpty(behaviorList)) {
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                }
            } else {
                logString.append(String.format(ResManager.loadKDString("保存明细账失败:%s;", "SubLedgeServiceImpl_5", "eafc-collect", new Object[0]), getErrorInfo(result)));
            }
        } catch (Exception e) {
            // Any exception, including one from the delete block, is reduced to its message in the
            // log text instead of being rethrown to the caller.
            LOGGER.error("保存明细账失败", e);
            logString.append(String.format(ResManager.loadKDString("保存明细账失败:%s;", "SubLedgeServiceImpl_5", "eafc-collect", new Object[0]), e.getMessage()));
        } finally {
            // Runs after every path, including early returns and exceptions, with the accumulated
            // messages and the original flag.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Builds a fresh object carrying only the id and the archive number and expiry time, so
        // the full record is never loaded before SaveServiceHelper.update writes it.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        // Same pattern as updateArchiveNum, carrying the check result and inspection status and
        // detail for the record with this id.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
}
