/*
 * Archives bank reconciliation statement data, received as a parsed XML map, into the
 * eafc_bank_reconciliatio entity with a company-side and a bank-side entry collection.
 * saveMainData is driven by the header's rearchflag: "delete" retires the matching active record,
 * "addnew" finds or creates the record and fills it, and "update" runs the delete step and then
 * the addnew step in that order. xmlDataMap is shared state across the steps: values such as
 * fileCode, fileSign, business, volume and baseBillId are written into it along the way and it is
 * finally passed to saveDetailLog together with the accumulated log text. The two update methods
 * write a small group of fields onto a fresh object that carries only the given id.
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
import kd.eafc.collect.model.XmlBankJelineDTO;
import kd.eafc.collect.model.XmlBusJelineDTO;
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

/** 余额调节表
 */
public class BankReconciliationServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(BankReconciliationServiceImpl.class);

    /**
     * Entity key used for every load, query and save of the reconciliation record in this class.
     */
    private static final String ENTITY_NAME = "eafc_bank_reconciliatio";

    //企业分录
    private static final String BUS_ENTRY_ENTITY_NAME = "eafc_entryentity_bus";
    //银行分录
    private static final String BANK_ENTRY_ENTITY_NAME = "eafc_entryentity_bank";
    //主文件信息
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // Expected values are delete, update and addnew, compared case-insensitively; any other
        // value skips both blocks and only the detail log in finally is written.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            // For update this block must run first: it copies fileCode, fileSign, business and the
            // volume link from the old record into xmlDataMap so the addnew block below can carry
            // them over.
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Only records in status 1, 2 or 3 are matched here, so a record already retired
                // to 9 or in another status is reported as missing or archived.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(this.getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
                if (null != dynamicObject) {
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    //删除
                    dynamicObject.set("eafc_data_stauts", "9");
                    // Delete detaches the volume (relation id 0, volume null); update keeps the
                    // old volume link for the rebuilt record.
                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }

                    // The file, company and bank entry collections are emptied before the status-9
                    // save, so the retired record keeps no rows.
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(BUS_ENTRY_ENTITY_NAME).clear();
                    dynamicObject.getDynamicObjectCollection(BANK_ENTRY_ENTITY_NAME).clear();

                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format(ResManager.loadKDString("删除余额调节表失败:%s;", "BankReconciliationServiceImpl_0", "eafc-collect", new Object[0]), this.getErrorInfo(result)));
                    } else if (volumeId != 0) {
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                        SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                    }
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "BankReconciliationServiceImpl_1", "eafc-collect", new Object[0]));
                }
            }

            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // checkRepeat is evaluated before the lookup, but its result only matters when an
                // existing record is found.
                boolean repeat = this.checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));

                // Same key as the delete step but without a status condition, so in an update this
                // finds the record just set to status 9 and reuses it instead of creating a new
                // one.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(this.getPeriodFilter(xmlDataMap.get("period").toString()));
                // Only the id is loaded here; the full record is then loaded by id on the next
                // line.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // Both early returns leave fileCode and fileSign of the existing record in
                    // xmlDataMap; the finally block still writes the detail log.
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据重复归档;", "BankReconciliationServiceImpl_2", "eafc-collect", new Object[0]));
                        return;
                    }

                    // A record whose status equals DataStauts.VAR_5 is reported as already
                    // archived and left unchanged.
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据已归档;", "BankReconciliationServiceImpl_3", "eafc-collect", new Object[0]));
                        return;
                    }

                    this.clearValues(dynamicObject);
                } else {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                // createtime and modifytime are both set to now, also when an existing record is
                // reused.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());

                String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")), "yyyyMMdd");
                UUID.getSerialNo(String.format("serialNo:%s:%s:%s", RequestContext.get().getTenantId(), archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);
                // storagePeriod starts from the business type and is overwritten below when a
                // category record exists for this org, book type and business type.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                this.setCurrency(xmlDataMap);

                DynamicObject categoryDyObj = this.getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()),
                        Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                    // An empty eafc_open_log on the category falls back to OpenLog.VAR_1.
                    xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
                }

                // orgId and bookType in xmlDataMap are replaced by their loaded DynamicObjects
                // before setDynamicObjectProperty copies mapped values onto the record; orgId is
                // read from xmlDataMap here, whereas the category lookup used paramMap.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));


                this.setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

                // 企业明细分录
                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list"))) {
                    LOGGER.info("新增余额调节表企业分录开始.... billid ={}", xmlDataMap.get("billid"));
                    List<XmlBusJelineDTO> entryList = this.getBusJelineList(xmlDataMap);
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(BUS_ENTRY_ENTITY_NAME);
                    objectCollection.clear();
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (XmlBusJelineDTO entry : entryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        entryDynamicObject.set("eafc_business_date", entry.getBusinessdate());
                        entryDynamicObject.set("eafc_abstract", entry.getFabstract());
                        // Amount strings go through strToDouble; dates, abstract and reason text
                        // are copied as they arrive.
                        entryDynamicObject.set("eafc_sub_bank_pay1", strToDouble(entry.getSubbankpay()));
                        entryDynamicObject.set("eafc_add_bank_receive1", strToDouble(entry.getAddbankreceive()));
                        entryDynamicObject.set("eafc_outstanding_reason", entry.getOutstandingreason());
                        objectCollection.add(entryDynamicObject);
                    }
                    LOGGER.info("新增余额调节表企业分录完毕....");
                }
                //银行明细分录
                if (StringUtil.isNotEmpty(xmlDataMap.get("jeline-list2"))) {
                    LOGGER.info("新增余额调节表银行分录开始.... billid ={}", xmlDataMap.get("billid"));
                    List<XmlBankJelineDTO> entryList = this.getBankJelineList(xmlDataMap);
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(BANK_ENTRY_ENTITY_NAME);
                    objectCollection.clear();
                    DynamicObjectType objectType = objectCollection.getDynamicObjectType();
                    for (XmlBankJelineDTO entry : entryList) {
                        DynamicObject entryDynamicObject = new DynamicObject(objectType);
                        entryDynamicObject.set("eafc_business_date1", entry.getBusinessdate());
                        entryDynamicObject.set("eafc_abstract1", entry.getFabstract());
                        entryDynamicObject.set("eafc_add_busi_receive", strToDouble(entry.getAddbusinessreceive()));
                        entryDynamicObject.set("eafc_sub_business_pay1", strToDouble(entry.getSubbusinesspay()));
                        entryDynamicObject.set("eafc_outstanding_reason1", entry.getOutstandingreason());
                        entryDynamicObject.set("eafc_posting_date", entry.getPostingdate());
                        objectCollection.add(entryDynamicObject);
                    }
                    LOGGER.info("新增余额调节表银行分录完毕....");
                }


                // For print-template archiving no file list is needed; otherwise a missing
                // file-list is only logged and the record is still saved.
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        this.insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "BankReconciliationServiceImpl_4", "eafc-collect", new Object[0]));
                    }
                }

                OperateOption operateOption = OperateOption.create();
                // The archiving marker is set only on this save, not on the status-9 save in the
                // delete step.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // The first successful primary key becomes baseBillId and is also set on the
                    // object, so later steps such as behavior saving see the saved id.
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));
                    // When the saved object has no file code yet, code and sign are read back from
                    // the database by id and copied onto both xmlDataMap and the object.
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign",
                                new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));

                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }


                    // The print template is inserted only after a successful save, once
                    // baseBillId, fileCode and fileSign are in xmlDataMap.
                    if (isPrintTpl(xmlHeaderDTO)) {
                        this.insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }
                    List<JSONObject> behaviorList = this.getPartDataList(xmlDataMap, "behavior-list", "behavior");

                    // With no behavior-list entries, upstream behavior is saved against the new
                    // id; otherwise the supplied behavior rows are saved against this record.
                    if (CollectionUtils.isEmpty(behaviorList)) {
                        //如果没有行为数据，需记录上游的行为数据
                        BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                    } else {
                        //保存业务数据上的行为数据
                        this.insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                    }
                } else {
                    logString.append(String.format(ResManager.loadKDString("保存余额调节表失败:%s;", "BankReconciliationServiceImpl_5", "eafc-collect", new Object[0]), this.getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            LOGGER.error("保存余额调节表失败", e);
            logString.append(String.format(ResManager.loadKDString("保存余额调节表失败:%s;", "BankReconciliationServiceImpl_5", "eafc-collect", new Object[0]), e.getMessage()));
        } finally {
            // Runs on every path, including the early returns and failures, so each call produces
            // one detail log entry for this rearchflag.
            this.saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    /**
     * Builds a new object holding only the id, archive number and expiry time and passes it to
     * SaveServiceHelper.update.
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
     * Same pattern as updateArchiveNum, carrying the check result, inspect status and inspect
     * detail.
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
     * Always returns 0 for this entity, whatever object is passed.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }

    /**
     * Called only when jeline-list is non-empty; the value is turned into JSON text and parsed
     * again so any map or JSON type is read the same way. jeline may be an array or a single
     * object, and a single object becomes a one-element list; any other shape or a missing key
     * gives an empty list.
     */
    private List<XmlBusJelineDTO> getBusJelineList(Map<String, Object> xmlDataMap) {
        List<XmlBusJelineDTO> jelineList = new ArrayList<>();
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline")) {
            if (jsonObject.get("jeline") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline")), XmlBusJelineDTO.class);
            } else if (jsonObject.get("jeline") instanceof JSONObject) {
                XmlBusJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline")), XmlBusJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }

    /**
     * Mirror of getBusJelineList for the bank side, reading key jeline2 under jeline-list2 and
     * mapping into XmlBankJelineDTO.
     */
    private List<XmlBankJelineDTO> getBankJelineList(Map<String, Object> xmlDataMap) {
        List<XmlBankJelineDTO> jelineList = new ArrayList<>();
        JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(xmlDataMap.get("jeline-list2")));
        if (StringUtil.isNotEmpty(jsonObject) && jsonObject.containsKey("jeline2")) {
            if (jsonObject.get("jeline2") instanceof JSONArray) {
                jelineList = JSONObject.parseArray(JSON.toJSONString(jsonObject.get("jeline2")), XmlBankJelineDTO.class);
            } else if (jsonObject.get("jeline2") instanceof JSONObject) {
                XmlBankJelineDTO dto = JSONObject.parseObject(JSON.toJSONString(jsonObject.get("jeline2")), XmlBankJelineDTO.class);
                jelineList.add(dto);
            }
        }
        return jelineList;
    }
}
