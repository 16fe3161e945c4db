/*
 * Archives bank statement data, already parsed from an XML message into xmlDataMap, into the
 * eafc_bank_statement entity. saveMainData branches on the header's rearchflag: delete and update
 * first find the live matching record, mark it status 9 and empty its entry and file rows, then
 * addnew and update create or reuse a record, fill it from the map, rebuild its statement lines,
 * attach files or a print template, save it and store behavior data. xmlDataMap is written to
 * along the way and read by inherited helpers, and every path ends by writing the collected
 * messages to a detail log. The two small update methods copy selected fields onto a fresh object
 * keyed by id and pass it to SaveServiceHelper.update.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import kd.eafc.collect.model.XmlBankStatementJelineDTO;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BankStatementServiceImpl extends AbstractBusinessService {
    private static final Log logger = LogFactory.getLog(BankStatementServiceImpl.class);
    /**
     * 实体名称
     */
    private static final String ENTITY_NAME = "eafc_bank_statement";
    /**
     * 分录实体名称
     */
    private static final String ENTRY_ENTITY_NAME = "eafc_eafc_entryentity";
    /**
     * 附件实体名称
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // The flag is compared case-insensitively, and "update" runs both blocks below in order:
        // the old record is retired first, then the data is archived again.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        // Collects every warning and error message; the finally block hands it to saveDetailLog
        // even after an early return or an exception.
        StringBuilder logString = new StringBuilder();
        try{

            //删除或更新
            if ("delete".equalsIgnoreCase(rearchflag)||"update".equalsIgnoreCase(rearchflag)) {
                // Only records with data status 1, 2 or 3 match, so any record in another status
                // is reported as missing or already archived.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                       .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList(new String[] {"1", "2", "3"}));
                // All fields are loaded so the record can be saved back whole after its status and
                // child rows change.
                DynamicObject dynamicObject =
                        BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME),  qFilter.toArray());
                if(null != dynamicObject){
                    // File code, file sign and business id are copied into the map so the detail
                    // log and a following re-add can reuse them.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // The record is kept and only flagged with status 9 rather than removed.
                    dynamicObject.set("eafc_data_stauts", "9");
                    //更新中不需要清除关联
                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        // A delete drops the volume link, while an update carries the old volume
                        // id and volume over in the map so the re-added record stays in the same
                        // volume.
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }
                    //清空文件
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY_NAME).clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject}, OperateOption.create());
                    if(!result.isSuccess()){
                        logString.append(String.format(ResManager.loadKDString("删除银行对账单失败:%s;", "BankStatementServiceImpl_0", "eafc-collect", new Object[0]), getErrorInfo(result)));
                    } else if (volumeId != 0) {
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                        SaveServiceHelper.saveOperate("eafc_volume",
                                new DynamicObject[]{volume}, OperateOption.create());
                    }
                }else{
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "BankStatementServiceImpl_1", "eafc-collect", new Object[0]));
                }
            }

            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // The repeat check runs first, but its result only matters when an existing record
                // is found below.
                boolean repeat=checkRepeat(xmlDataMap,  paramMap);
                // businessType must be a DynamicObject in paramMap; its category and id fill
                // baseDataField and business.
                DynamicObject businessType = (DynamicObject)paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));

                // This lookup has no status condition, so during an update it can find the same
                // record that was just saved with status 9 and reuse it.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                       .and(getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is loaded to test existence; the full object is then reloaded by
                // that id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id",  qFilter.toArray());
                if(dynamicObject!=null){
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // A repeat or an already archived record (status VAR_5) returns early after
                    // passing its file code and sign back in the map; nothing is saved, but the
                    // finally block still writes the log.
                    if(repeat){
                        xmlDataMap.put("fileCode",  dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据重复归档;", "BankStatementServiceImpl_2", "eafc-collect", new Object[0]));
                        return;
                    }else if(EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))){
                        xmlDataMap.put("fileCode",  dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据已归档;", "BankStatementServiceImpl_3", "eafc-collect", new Object[0]));
                        return ;
                    }
                    // Clearing the reused record lets it be overwritten in place instead of
                    // creating a second record for the same unique id.
                    clearValues(dynamicObject);
                }else{
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                // Both timestamps are reset even when an existing record is reused.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), new Object[] {"yyyyMMdd"});
                // 设置默认 保管期限 归档方式 数据状态 数据来源等固定字段
                xmlDataMap.put("storagePeriod",businessType.get("eafc_storage_period"));
                // Fixed values for archive method, data status (VAR_12) and source system, the
                // last taken from the header's creator.
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                //币别
                setCurrency(xmlDataMap);
                // The org, book type and business type ids are parsed as longs; a non-numeric
                // value throws and is logged by the catch block as a save failure.
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),Long.parseLong(paramMap.get("bookType").toString()),Long.parseLong(businessType.get("id").toString()));
                if(null != categoryDyObj){
                    xmlDataMap.put("storagePeriod",categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                    // An empty open-log setting on the category falls back to OpenLog.VAR_1.
                    xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log"))?EafcCategoryEditConstant.OpenLog.VAR_1.getValue():categoryDyObj.getString("eafc_open_log"));
                }
                //特殊字段处理
                xmlDataMap.put("orgId",BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"),"bos_org"));
                xmlDataMap.put("bookType",BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"),"eafc_book_type"));
                // fieldRelation maps map keys to entity field names and is cast unchecked from
                // paramMap.
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map<String, String>)paramMap.get("fieldRelation"));
                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                    logger.info("新增银行对账单分录开始.... billid ={}",xmlDataMap.get("billid"));
                    List<XmlBankStatementJelineDTO> entryList = getBankStatementJelineList(xmlDataMap);
                    // Clearing before adding replaces any lines a reused record still holds, so a
                    // re-archive never duplicates statement lines.
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("eafc_eafc_entryentity");
                    objectCollection.clear();
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (XmlBankStatementJelineDTO entry : entryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        entryDynamicObject.set("eafc_trading_date", entry.getAccounttime());
                        entryDynamicObject.set("eafc_tradetpye", entry.getTradetype());
                        // Amount and balance arrive as strings and are converted by strToDouble
                        // before being set.
                        entryDynamicObject.set("eafc_amount", strToDouble(entry.getAmount()));
                        entryDynamicObject.set("eafc_balance", strToDouble(entry.getAccountbalance()));
                        entryDynamicObject.set("eafc_opposite_account", entry.getOppositeaccount());
                        entryDynamicObject.set("eafc_opposite_name", entry.getOppositename());
                        entryDynamicObject.set("eafc_voucher_num", entry.getVoucherNum());
                        entryDynamicObject.set("eafc_abstract", entry.getFabstract());
                        entryDynamicObject.set("eafc_tradeid", entry.getTradeid());
                        objectCollection.add(entryDynamicObject);
                    }
                    logger.info("新增银行对账单分录完毕....");
                }
                // Without a print template a file list is required; when it is missing, a message
                // is logged but the record is still saved without a main file.
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                       insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "BankStatementServiceImpl_4", "eafc-collect", new Object[0]));
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // The save is told through this option variable that it runs as an archiving
                // operation.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[] {dynamicObject},operateOption);
                if(result.isSuccess()){
                    // The first successful primary key becomes baseBillId and is also set on the
                    // object so the later helpers see the saved id.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    logger.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode",  dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign",  dynamicObject.getString("eafc_file_sign"));
                    }else{
                        logger.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}",result.getSuccessPkIds().get(0));
                        // When the saved object holds no file code in memory, the code and sign
                        // are read back from the database and copied to both the map and the
                        // object.
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[] {new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode",  queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign",  queryOne.getString("eafc_file_sign"));
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }
                    //电子版式
                    if(isPrintTpl(xmlHeaderDTO)){
                        // By this point the map carries baseBillId, fileCode and fileSign for the
                        // print template insert.
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                  // Behavior rows come from the "behavior" entries under "behavior-list"; when
                  // there are none, the upstream behavior is saved against the new primary key
                  // instead.
                  List<JSONObject> behaviorList=  getPartDataList(xmlDataMap,"behavior-list","behavior");
                    //获取不到行为数据,保存上游行为数据
                    if(CollectionUtils.isEmpty(behaviorList)){
                        // 保存上游行为
                        BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                    }else {
                        insertBehaviorData(xmlDataMap, dynamicObject,paramMap,behaviorList);
                    }
                }else{
                    logString.append(String.format(ResManager.loadKDString("保存银行对账单失败:%s;", "BankStatementServiceImpl_5", "eafc-collect", new Object[0]), getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            // Any exception in either block ends here; its message is added to the log buffer
            // instead of being rethrown.
            logger.error("保存银行对账单失败", e);
            logString.append(String.format(ResManager.loadKDString("保存银行对账单失败:%s;", "BankStatementServiceImpl_5", "eafc-collect", new Object[0]), e.getMessage()));
        }finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }

    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Only id, archive number and expiry time are copied onto a fresh object before it is
        // passed to SaveServiceHelper.update.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        // Same pattern as updateArchiveNum, carrying the check result, inspect status and inspect
        // detail.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        // Always returns 0 for this entity.
        return 0;
    }

    /**
     * The list goes through a JSON string round trip, and "jeline" may be an array or a single
     * object: a message with two lines gives an array parsed into two DTOs, one line gives an
     * object wrapped in a one-element list, and a missing key gives an empty list.
     */
    private List<XmlBankStatementJelineDTO> getBankStatementJelineList(Map<String, Object> xmlDataMap) {
        List<XmlBankStatementJelineDTO> jelineList = new ArrayList<>();
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), XmlBankStatementJelineDTO.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                XmlBankStatementJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline")), XmlBankStatementJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }
}
