/*
 * Archives cash journal records sent by a source system into the eafc_journal_cash entity.
 * saveMainData reads the rearchflag from the XML header. For delete and update it first logically
 * removes the matching record. For addnew and update it then builds or reuses a record, fills its
 * fields and journal lines, attaches files or a print template, saves it and stores behavior data.
 * All messages collect in one StringBuilder, which the finally block always passes to
 * saveDetailLog, and the other overrides patch a few columns of an existing record by id.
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
 * @Description: 电子会计档案-现金日记账归档服务
 **/
public class JournalCashServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER= LogFactory.getLog(JournalCashServiceImpl.class);

    /**
     * Entity key used for every load, query and save of the journal record in this class.
     */
    private static final String ENTITY_NAME = "eafc_journal_cash";

    /**
     * Entry collection holding one row per journal line; it is cleared on delete and rebuilt from
     * jeline-list on archive.
     */
    private static final String ENTRY_ENTITY_NAME = "eafc_eafc_entryentity";

    /**
     * Attachment collection of the record; it is cleared together with the journal lines on
     * delete.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    /**
     * The flag is compared case-insensitively, and update runs both branches in order: the old
     * record is first marked deleted, then the same key is looked up again and reused. Any other
     * flag value does nothing but still writes the detail log. xmlDataMap is both input and
     * output, because fileCode, fileSign, business and baseBillId are written back into it.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // Read before the try so the finally block can pass the flag to the log.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        // Every branch appends its message here, each ending with a semicolon, and the whole text
        // goes to saveDetailLog at the end.
        StringBuilder logString = new StringBuilder();
        try{
            //删除、更新数据时
            if("delete".equalsIgnoreCase(rearchflag)
                    || "update".equalsIgnoreCase(rearchflag)){
                // The record is identified by source bill id, archive org, book type and period,
                // and only statuses 1, 2 and 3 qualify. A record in any other status is reported
                // as missing or already archived. A null period makes toString throw, which the
                // catch reports as a save failure.
                QFilter qFilter = new QFilter("eafc_uniqueid","=",xmlDataMap.get("billid"))
                        .and("eafc_arcorg","=",paramMap.get("arcOrgId"))
                        .and("eafc_book_type","=",paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts","in", Arrays.asList("1","2","3"));
                // The field list comes from EafcUtil.getAllFieldSql, and the loaded object is
                // saved back whole below.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,EafcUtil.getAllFieldSql(ENTITY_NAME),qFilter.toArray());
                // 逻辑删除
                if(null != dynamicObject){
                    // The old file code, sign and business id are copied into the map before the
                    // record is changed; on update, business is overwritten again from
                    // businessType below.
                    xmlDataMap.put("fileCode",dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign",dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business",dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // Read before the save; 0 is treated as no linked volume and skips the volume
                    // step.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Logical delete: the row stays but gets status 9, which is outside the 1 to 3
                    // range accepted above, so this lookup will not find it again.
                    dynamicObject.set("eafc_data_stauts","9");
                    // 删除文件行、分录行
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME).clear();
                    // A failed result becomes a message, not an exception.
                    OperationResult saveop = SaveServiceHelper.saveOperate(ENTITY_NAME,new DynamicObject[]{dynamicObject},OperateOption.create());
                    if(!saveop.isSuccess()){
                        logString.append(String.format(ResManager.loadKDString("删除现金日记账失败:%s;","JournalCashServiceImpl_0","eafc-collect",new Object[0]), getErrorInfo(saveop)));
                    }else{
                        // The linked volume is loaded and saved without changes, which reruns its
                        // save operation after this record's status change.
                        if(volumeId!=0L){
                            DynamicObject volumeDynamicObject = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume",new DynamicObject[]{volumeDynamicObject},OperateOption.create());
                        }
                    }
                }else{
                    logString.append(ResManager.loadKDString("数据不存在或已归档;","JournalCashServiceImpl_1","eafc-collect",new Object[0]));
                }
            }
            // 归档、更新数据时
            if("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag) ) {
                // checkRepeat sees the map as received, before the keys below are added or
                // replaced.
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject)paramMap.get("businessType");
                xmlDataMap.put("baseDataField",businessType.get("eafc_category"));
                xmlDataMap.put("business",businessType.get("id"));
                // Same key as the delete lookup but without a status condition, so on update the
                // record just given status 9 is found and reused instead of creating a new one.
                QFilter idqf = new QFilter("eafc_uniqueid","=",xmlDataMap.get("billid"))
                        .and("eafc_arcorg","=",paramMap.get("arcOrgId"))
                        .and("eafc_book_type","=",paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is selected first; the full object with all fields and entries is
                // then loaded by primary key.
                DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,"id", idqf.toArray());
                if(dynamicObj != null){
                    dynamicObj = BusinessDataServiceHelper.loadSingle(dynamicObj.get("id"),ENTITY_NAME);
                    // A repeat or a record already in status VAR_5 ends the method early. The
                    // return still runs the finally block, so the message and the existing file
                    // code and sign reach saveDetailLog.
                    if(repeat){
                        xmlDataMap.put("fileCode", dynamicObj.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObj.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据重复归档;","JournalCashServiceImpl_2","eafc-collect",new Object[0]));
                        return;
                    }
                    if(EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObj.getString("eafc_data_stauts"))){
                        xmlDataMap.put("fileCode", dynamicObj.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObj.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据已归档;","JournalCashServiceImpl_3","eafc-collect",new Object[0]));
                        return;
                    }
                    // clearValues is called on the reused record before the new values are set.
                    clearValues(dynamicObj);
                }else{
                    dynamicObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                // Both timestamps are set to now, so on reuse the earlier createtime is replaced.
                dynamicObj.set("createtime",new Date());
                dynamicObj.set("modifytime",new Date());
                // 生成档号
                String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                // The key has the form serialNo:tenant:day:category code, built from the request
                // tenant, that day string and the business type's fcategory code.
                String serial = String.format("serialNo:%s:%s:%s",RequestContext.get().getTenantId(),archiveTimeStr,businessType.get("eafc_fcategory_code"));
                UUID.getSerialNo(serial,4,1);
                // Defaults from the business type; storagePeriod is replaced below when a category
                // setting is found.
                xmlDataMap.put("storagePeriod",businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay",2);
                xmlDataMap.put("dataStatus",EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem",xmlHeaderDTO.getCreater());
                setCurrency(xmlDataMap);
                // orgId, bookType and the business type id must parse as longs; a missing or
                // non-numeric value throws and is reported through the catch.
                DynamicObject categorys = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if(null != categorys){
                    xmlDataMap.put("storagePeriod",categorys.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType",categorys.get("eafc_encrypt_type"));
                    // openLog falls back to OpenLog.VAR_1 when the category leaves it empty.
                    xmlDataMap.put("openLog",StringUtils.isEmpty(categorys.getString("eafc_open_log"))?EafcCategoryEditConstant.OpenLog.VAR_1.getValue():categorys.getString("eafc_open_log"));
                }
                // The orgId and bookType ids in xmlDataMap are replaced by their loaded objects
                // before the fields are assigned.
                xmlDataMap.put("orgId",BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"),"bos_org"));
                xmlDataMap.put("bookType",BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
                // 给实体字段赋值
                Map<String, Object> fieldMap = (Map<String, Object>) paramMap.get("fieldRelation");
                setDynamicObjectProperty(dynamicObj, xmlDataMap, fieldMap);
                // Journal lines are rebuilt only when jeline-list is present.
                if(StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))){
                    LOGGER.info("新增现金日记账分录开始.... billid ={}", xmlDataMap.get("billid"));
                    List<XmlJournalJelineDTO> ledgeEntryList = getJournalJelineList(xmlDataMap);
                    DynamicObjectCollection entryCollection = dynamicObj.getDynamicObjectCollection(ENTRY_ENTITY_NAME);
                    // Cleared again so that a reused record never keeps old lines next to the new
                    // ones.
                    entryCollection.clear();
                    DynamicObjectType entryType = entryCollection.getDynamicObjectType();
                    for (XmlJournalJelineDTO entryDTO : ledgeEntryList) {
                        // Each row is created from the collection's own type so it matches the
                        // entry schema. Amounts pass through strToDouble, and the other fields are
                        // copied as they are.
                        DynamicObject entryDynamicObject = new DynamicObject(entryType);
                        entryDynamicObject.set("eafc_posting_date",entryDTO.getPostingdate());
                        entryDynamicObject.set("eafc_business_date",entryDTO.getBusinessdate());
                        entryDynamicObject.set("eafc_abstract",entryDTO.getFabstract());
                        entryDynamicObject.set("eafc_debit_amount",strToDouble(entryDTO.getDebitamount()));
                        entryDynamicObject.set("eafc_credit_amount",strToDouble(entryDTO.getCreditamount()));
                        entryDynamicObject.set("eafc_trade_type",entryDTO.getTradetype());
                        entryDynamicObject.set("eafc_balance",strToDouble(entryDTO.getBalance()));
                        entryDynamicObject.set("eafc_other_account",entryDTO.getOtheraccount());
                        entryCollection.add(entryDynamicObject);
                    }
                    LOGGER.info("新增现金日记账分录完毕....");
                }
                //归档模板附件处理
                if(!isPrintTpl(xmlHeaderDTO)){
                    if(StringUtil.isNotEmpty(xmlDataMap.get("file-list"))){
                        insertAppend(xmlDataMap, paramMap, dynamicObj, logString);
                    }else{
                        // A missing file-list does not stop the save; it only adds a message.
                        logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;","JournalCashServiceImpl_4","eafc-collect",new Object[0]));
                    }
                }
                //保存
                OperateOption option = OperateOption.create();
                // This operation variable is set only on this save; the delete and volume saves
                // above use plain options.
                option.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME,new DynamicObject[]{dynamicObj},option);
                if (result.isSuccess()) {
                    // Only one object is saved, so the first success id is the record's id, and it
                    // is copied into the map and onto the object.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObj.get("id"));
                    dynamicObj.set("id",result.getSuccessPkIds().get(0));
                    if(StringUtil.isNotBlank(dynamicObj.getString("eafc_file_code"))){
                        xmlDataMap.put("fileCode",dynamicObj.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign",dynamicObj.getString("eafc_file_sign"));
                    }else {
                        // When the object has no file code after the save, code and sign are read
                        // back from the database by id and copied to both the map and the object.
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}",result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign",
                                new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode",queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign",queryOne.getString("eafc_file_sign"));
                        dynamicObj.set("eafc_file_code",queryOne.getString("eafc_file_code"));
                        dynamicObj.set("eafc_file_sign",queryOne.getString("eafc_file_sign"));
                    }
                    // 归档打印模板
                    if(isPrintTpl(xmlHeaderDTO)){
                        insertPrintTpl(xmlDataMap,paramMap,ENTITY_NAME,xmlHeaderDTO.getPrinttplnumber(),logString);
                    }
                    //获取行为数据
                    List<JSONObject> behaviorList = getPartDataList(xmlDataMap, "behavior-list", "behavior");
                    //行为数据为空时保存上游行为
                    if(CollectionUtils.isEmpty(behaviorList)) {
                        // With no behavior rows in the input, saveUpstreamBehavior is called with
                        // the new id; otherwise the rows are inserted against the saved object.
                        BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                    }else{
                        //否则保存行为数据
                        this.insertBehaviorData(xmlDataMap, dynamicObj, paramMap, behaviorList);
                    }
                }else{
                    logString.append(String.format(ResManager.loadKDString("保存现金日记账失败:%s;","JournalCashServiceImpl_5","eafc-collect",new Object[0]), getErrorInfo(result)));
                }
            }
        }catch (Exception e){
            LOGGER.error("保存现金日记账失败", e);
            logString.append(String.format(ResManager.loadKDString("保存现金日记账失败:%s;","JournalCashServiceImpl_5","eafc-collect",new Object[0]), e.getMessage()));
        }finally {
            //日志详情生成
            saveDetailLog(xmlDataMap,paramMap,logString,rearchflag);
        }
    }

    /**
     * Writes only the archive number and expire time by id. A fresh object gets the caller's id
     * and these two fields and goes to SaveServiceHelper.update.
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id",dynamicObject.get("id"));
        voucher.set("eafc_archivenum",dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time",dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Same pattern for check result, inspect status and inspect detail: only these three fields
     * and the id are set on a fresh object before the update.
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id",dynamicObject.get("id"));
        voucher.set("eafc_check_result",dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status",dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail",dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Always returns 0 for this entity.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
}
