/*
 * Takes one parsed XML record of a bank deposit journal and writes it into the journal entity,
 * steered by the header's rearchflag. For "delete" and "update" it first finds the matching record
 * and retires it: it sets status 9, empties both entry collections and re-saves the owning volume.
 * For "addnew" and "update" it builds or reuses a record, maps header fields, rebuilds the journal
 * lines and attaches files or a print template. It then saves with an archiving option and stores
 * process behaviors. Results pass back through xmlDataMap keys such as fileCode, fileSign and
 * baseBillId, and every path ends by writing the accumulated log text.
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
import kd.eafc.collect.model.XmlJournalJelineDTO;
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
 * Helpers called without a qualifier, such as getPeriodFilter, checkRepeat, insertAppend,
 * strToDouble and saveDetailLog, are not declared here and come from the superclass chain.
 */
public class JournalDepositServiceImpl extends AbstractBusinessService {
    private static final Log LOGGER = LogFactory.getLog(JournalDepositServiceImpl.class);

    private static final String ENTITY_NAME = "eafc_journal_deposit";
    /**
     * Entry collection that holds the journal lines; it is cleared and refilled from jeline-list
     * on every add or update.
     */
    private static final String ENTRY_ENTITY_NAME = "eafc_eafc_entryentity";
    /**
     * Same key as the file entry collection that the retire step clears by its literal name.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    /**
     * For "update" both blocks run in order, retire and then add. The add block runs even when the
     * retire step failed or found nothing. Any other flag value, or null, skips both blocks but
     * still reaches saveDetailLog.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // The status restriction to 1, 2 and 3 excludes records already retired (9), so a
                // repeated delete of the same bill ends in the "not found or archived" message. A
                // missing period throws on toString and is caught below.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
                if (null != dynamicObject) {
                    // Copied into xmlDataMap so later steps and the final saveDetailLog call
                    // receive the retired record's code, sign and business id; in update mode the
                    // add block overwrites business and, after a successful save, fileCode and
                    // fileSign.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    // A record with no business reference throws here, and the catch block turns
                    // that into a failure message.
                    xmlDataMap.put("business", ((DynamicObject) dynamicObject.get("eafc_business")).get("id"));
                    // Read before the save so the volume can be re-saved afterwards; zero is
                    // treated as "no volume".
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Status 9 lies outside the 1–3 search range, which is what keeps this record
                    // from being retired twice.
                    dynamicObject.set("eafc_data_stauts", "9");
                    dynamicObject.getDynamicObjectCollection("eafc_entryfile").clear();
                    dynamicObject.getDynamicObjectCollection("eafc_eafc_entryentity").clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format(ResManager.loadKDString("删除银行存款日记账失败:%s;", "JournalDepositServiceImpl_0", "eafc-collect"), getErrorInfo(result)));
                    } else {
                        if (volumeId != 0) {
                            // 重新保存所属案卷
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            // The volume is saved again after one of its members changed; the
                            // result of this save is not checked.
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[] {volume}, OperateOption.create());
                        }
                    }
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "JournalDepositServiceImpl_1", "eafc-collect"));
                }
            }

            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Computed before the lookup but consulted only when a matching record already
                // exists.
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                // Unlike the retire filter, this one has no status condition. In update mode it
                // therefore finds the record just set to status 9, and that same record id is
                // reused for the new data.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is selected here; the full object is loaded by id on the next line.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
                if (null != dynamicObject) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // Early returns still run the finally block, so the duplicate message is
                    // logged.
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据重复归档;", "JournalDepositServiceImpl_2", "eafc-collect"));
                        return;
                    }
                    // A record already in status VAR_5 is left untouched, and its existing code
                    // and sign are reported.
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据已归档;", "JournalDepositServiceImpl_3", "eafc-collect"));
                        return;
                    }
                    // Wipes the reused record's old values before the mapping below fills it
                    // again.
                    clearValues(dynamicObject);

                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }

                // Both timestamps are reset even when an existing record is reused.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());

                // An archiveTime that cannot be parsed throws, and the error is reported through
                // the catch block.
                String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                // The string passed combines the tenant id, the yyyyMMdd archive date and the
                // business type's category code.
                UUID.getSerialNo(String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(),archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);

                // This default from the business type is replaced at the next step when an archive
                // category configuration exists for the org, book type and business.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period")); // 保管期限
                xmlDataMap.put("fileWay", 2); // 收文方式
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue()); // 数据状态
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater()); // 来源系统
                setCurrency(xmlDataMap);
                // 加载档案分类配置
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()),
                        Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                    // An empty open-log setting in the category falls back to OpenLog.VAR_1.
                    xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
                }

                // Replaces the raw org and book type ids in xmlDataMap with loaded objects before
                // the field mapping below reads the map. This lookup uses xmlDataMap's orgId, not
                // paramMap's.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));

                // 设置父字段属性
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));
                // 设置分录

                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                    LOGGER.info("新增银行存款日记账分录开始.... billid ={}", xmlDataMap.get("billid"));
                    // Parses the jeline-list content into one DTO per journal line.
                    List<XmlJournalJelineDTO> ledgeEntryList = getJournalJelineList(xmlDataMap);
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
                    // Clearing first means a reused record's lines are replaced, not appended to.
                    objectCollection.clear();

                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (XmlJournalJelineDTO ledgeEntry : ledgeEntryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        entryDynamicObject.set("eafc_posting_date", ledgeEntry.getPostingdate());
                        entryDynamicObject.set("eafc_business_date", ledgeEntry.getBusinessdate());
                        entryDynamicObject.set("eafc_abstract", ledgeEntry.getFabstract());
                        // Debit, credit and balance arrive as strings and go through strToDouble;
                        // the date, abstract, trade type and counter-account values are copied
                        // unchanged.
                        entryDynamicObject.set("eafc_debit_amount", strToDouble(ledgeEntry.getDebitamount()));
                        entryDynamicObject.set("eafc_credit_amount", strToDouble(ledgeEntry.getCreditamount()));
                        entryDynamicObject.set("eafc_trade_type", ledgeEntry.getTradetype());
                        entryDynamicObject.set("eafc_balance", strToDouble(ledgeEntry.getBalance()));
                        entryDynamicObject.set("eafc_other_account", ledgeEntry.getOtheraccount());
                        objectCollection.add(entryDynamicObject);
                    }

                    LOGGER.info("新增银行存款日记账分录完毕....");
                }
                //设置文档分录
                if (!this.isPrintTpl(xmlHeaderDTO)) {
                    // Without a file-list the missing-file message is logged, but the record is
                    // still saved.
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "JournalDepositServiceImpl_4", "eafc-collect"));
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // The save carries this option variable so save-time logic can tell an archiving
                // save apart.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // Only the first successful primary key is used, since exactly one object is
                    // saved.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    // Writing the returned key back lets the behavior and print-template steps
                    // below work with the saved id.
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    // The file code may not be on the in-memory object after the save; if it is
                    // blank, code and sign are re-read from the database by id.
                    if(StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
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
                    if (this.isPrintTpl(xmlHeaderDTO)) {
                        // Runs only after a successful save, so baseBillId is already in
                        // xmlDataMap.
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                    // 保存单据流程节点行为
                    List<JSONObject> behaviorList = getPartDataList(xmlDataMap, "behavior-list", "behavior");
                    // With no behavior-list in the XML, the upstream behavior is saved by bill id
                    // instead.
                    if (CollectionUtils.isEmpty(behaviorList)) {
                        BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                    } else {
                        insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                    }

                } else {
                    logString.append(String.format(ResManager.loadKDString("保存银行存款日记账失败:%s;", "JournalDepositServiceImpl_5", "eafc-collect"), getErrorInfo(result)));
                }
            }

        } catch (Exception e) {
            // Any exception, including those from missing map keys, is logged and turned into a
            // message rather than rethrown.
            LOGGER.error("保存银行存款日记账失败", e);
            logString.append(String.format(ResManager.loadKDString("保存银行存款日记账失败:%s;", "JournalDepositServiceImpl_5", "eafc-collect"), e.getMessage()));
        } finally {
            // Runs on every path, including early returns and exceptions, with whatever messages
            // have been collected.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }

    }

    /**
     * Builds a bare object carrying only the id, archive number and expiry time, and updates those
     * columns by id without loading the stored record.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Same pattern as updateArchiveNum, limited to the check result and the inspection status and
     * detail fields.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Returns zero for this entity whatever record is passed.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
}
