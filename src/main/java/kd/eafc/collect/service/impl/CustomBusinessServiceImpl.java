/*
 * Archives records of one business type into the entity form that the constructor resolves from
 * the business number. saveMainData reads the header's operation flag. For delete or update it
 * voids the existing record in status 1, 2 or 3 and resaves its volume. For addnew or update it
 * either reports a repeated or already archived record or fills a cleared or new record from the
 * XML data map. It then saves that record with an archiving option and writes the new id and
 * archive codes back into the map. xmlDataMap is shared state across the branches, and the finally
 * block writes the accumulated log text on every path. saveBillInfo builds or reloads a record
 * from a form's JSON, applies the category's management standard, rebuilds the file entries, saves
 * the record and starts inspection.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

public class CustomBusinessServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(CustomBusinessServiceImpl.class);

    /**
     * Business type number given to the constructor; setDefaultParam looks up eafc_business_type
     * by it.
     */
    private String businessNum;

    /**
     * Form id of the business type's entity, resolved once in the constructor; every load, create
     * and save of the archive record in this class targets it.
     */
    private String entityId;

    private static final String ENTRY_ENTITY_NAME = "eafc_entryentity";

    /**
     * Both fields are set here and never reassigned, so one instance serves one business type.
     */
    public CustomBusinessServiceImpl(String businessNum) {
        BusinessTypeConfig config = new BusinessTypeConfig();
        this.businessNum = businessNum;
        BusinessTypeDto typeDto = config.getBusinessObjByBusNum(businessNum);
        this.entityId = typeDto.getFormId();
    }

    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {

        // 业务操作类型
        String rearchflag = xmlHeaderDTO.getRearchflag();

        // 日志打印
        StringBuilder logString = new StringBuilder();
        try {
            // 针对删除、修改操作，做归档状态判定、数据逻辑删除
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // 修改，先删除，后新增
                QFilter statusFilter = new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                // All fields are loaded because the record is saved back whole after being
                // changed.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityId, EafcUtil.getAllFieldSql(entityId), new QFilter[]{statusFilter, qFilter});
                if (null != dynamicObject) {
                    // The old archive code and sign are carried in the map so the update block
                    // that follows can reuse them.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    // On update this business id is overwritten later from paramMap's
                    // businessType.
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // 获取案卷关联Id值
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // 作废本行数据
                    dynamicObject.set("eafc_data_stauts", "9");
                    xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    xmlDataMap.put("eafc_volume_relationid", dynamicObject.get("eafc_volume_relationid"));
                    xmlDataMap.put("eafc_book_relationid", dynamicObject.get("eafc_book_relationid"));
                    xmlDataMap.put("eafc_volume_serial_no", dynamicObject.get("eafc_volume_serial_no"));
                    // 只保留采集类型为2的附件
                    DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    // Keeps only entries whose fpy_collect_type is "2"; entries with types 1, 2
                    // and 1 leave just the middle one.
                    entryFiles.removeIf(entry -> !"2".equals(entry.getString("fpy_collect_type")));
                    OperationResult result = SaveServiceHelper.saveOperate(entityId, new DynamicObject[]{dynamicObject}, OperateOption.create());

                    // 处理案卷状态
                    if (result.isSuccess()) {
                        // Zero means no volume is linked. The volume is saved without changes, and
                        // only after the void succeeded.
                        if (volumeId != 0L) {
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    } else {
                        // A failed void is logged, not thrown, so on update the add block below
                        // still runs.
                        logString.append(String.format(ResManager.loadKDString("删除自定义单据失败:%s;", "CustomBusinessServiceImpl_0", "eafc-collect"), getErrorInfo(result)));
                    }
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档", "CustomBusinessServiceImpl_1", "eafc-collect"));
                }

            }

            // 以下为针对新增和修改操作
            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // 判断是否重复数据
                boolean repeat = checkRepeat(xmlDataMap, paramMap);

                // 参数赋值
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));

                // 修改操作、数据回写
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityId, "id", qFilter.toArray());
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entityId);
                    // A repeated record is not rewritten: the existing codes and id go back into
                    // the map, referenced bills are still linked, and the finally block logs it.
                    if (repeat) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        xmlDataMap.put("customId", dynamicObject.get("id"));
                        logString.append(ResManager.loadKDString("数据重复归档;", "CustomBusinessServiceImpl_2", "eafc-collect"));
                        if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                            // 保存关联单据
                            insertBillVoucherRelation(xmlDataMap, paramMap, logString);
                        }
                        return;
                    }

                    // A record already in status VAR_5 is treated as archived and gets the same
                    // early return as a repeat.
                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        xmlDataMap.put("customId", dynamicObject.get("id"));
                        logString.append(ResManager.loadKDString("数据已归档", "CustomBusinessServiceImpl_3", "eafc-collect"));
                        if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                            // 保存关联单据
                            insertBillVoucherRelation(xmlDataMap, paramMap, logString);
                        }
                        return;
                    }
                    // 清空数据
                    clearValues(dynamicObject);
                } else {
                    // 新增操作
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
                }
                // Both times are reset even when an existing record is reused.
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());

                // 设置附加参数数据
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                // 设置货币
                setCurrency(xmlDataMap);

                // 保管期限/加密类型/开启日志
                DynamicObject categoryDyObj = this.getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                    // An empty open-log setting on the category falls back to OpenLog VAR_1.
                    xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
                }
                // These read orgId and bookType from xmlDataMap, not paramMap, and replace the raw
                // ids with loaded objects before field mapping.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));

                // 设置动态对象值
                this.setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));
                // 中间表没有模版数据时需要设置归档数据
                if (!isPrintTpl(xmlHeaderDTO)) {
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        // 创建电子档案
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append(ResManager.loadKDString("没有主文件;", "CustomBusinessServiceImpl_4", "eafc-collect"));
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // The option variable marks this save as an archiving call to the save operation.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                // 保存处理
                OperationResult result = SaveServiceHelper.saveOperate(entityId, new DynamicObject[]{dynamicObject}, operateOption);

                if (result.isSuccess()) {
                    // 回写单据内码/档号
                    xmlDataMap.put("customId", result.getSuccessPkIds().get(0));
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    // 以下代码针对操作成功、需要回写DynamicObject Id值
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));

                    // 保存PrintTpl信息
                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, entityId, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }

                    if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                        // 保存关联单据
                        insertBillVoucherRelation(xmlDataMap, paramMap, logString);
                    }

                    // 新增上下游关系
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), entityId);

                } else {
                    logString.append(String.format(ResManager.loadKDString("保存自定义单据失败:%s;", "CustomBusinessServiceImpl_5", "eafc-collect"), getErrorInfo(result)));
                }
            }

        } catch (Exception e) {
            LOGGER.error("保存自定义单据失败", e);
            logString.append(String.format(ResManager.loadKDString("保存自定义单据失败:%s;", "CustomBusinessServiceImpl_5", "eafc-collect"), e.getMessage()));
        } finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    /**
     * Does nothing for custom business records.
     */
    @Override
    public void updateArchiveNum(DynamicObject bckDataObject) {

    }

    @Override
    public void updateCheckStatus(DynamicObject bckDataObject) {

    }

    /**
     * Always returns 0 for custom business records.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject bckDataObject) {
        return 0;
    }
    /**
     * 保存单据信息
     */
    public DynamicObject[] saveBillInfo(CategoryScheme categoryScheme, Map<String, String> fieldMap, JSONObject jsonObject, AbstractFormPlugin formPlugin) {
        // An id of "0" or a blank id counts as no existing archive, so a new record is built.
        String archvieId = jsonObject.getString("CustomBusiness_archvieIdStr");
        DynamicObject billObj = null;
        // 已有档案时加载原单据
        if (StringUtils.isNotBlank(archvieId) && !"0".equals(archvieId)) {
            billObj = BusinessDataServiceHelper.loadSingle(archvieId, entityId);
        }
        if (billObj == null) {
            billObj = BusinessDataServiceHelper.newDynamicObject(entityId);
            // 设置参数
            setDefaultParam(billObj);
            DynamicObject arcOrg = (DynamicObject) jsonObject.get("eafc_arcorg");
            // With no archive org, nothing is saved and an empty array is returned, but
            // setDefaultParam has already run and may have thrown.
            if (arcOrg == null) {
                return new DynamicObject[0];
            }
            Set<String> fieldKeys = fieldMap.keySet();
            // Only the keys of fieldMap are used, each copying the same-named JSON value; the
            // map's values are ignored. Fields are copied only into new records, not reloaded
            // ones.
            for (String fieldKey : fieldKeys) {
                billObj.set(fieldKey, jsonObject.get(fieldKey));
            }
        }
        //业务类型
        DynamicObject businessObj = QueryUtil.getDynamicObjectOrId("eafc_business_type", billObj.get("eafc_business"));
        if (businessObj != null) {
            // The management standard for this business type overrides the defaults; for example,
            // storage period "1" from setDefaultParam is replaced by the standard's value.
            ManagementStandard managementStandard = categoryScheme.getManagementStandard(businessObj.getLong("id"));
            if (managementStandard != null) {
                billObj.set("eafc_encrypt_type", managementStandard.getEncryptType());
                billObj.set("eafc_storage_period", managementStandard.getStoragePeriod());
                billObj.set("eafc_open_log", StringUtils.isEmpty(managementStandard.getOpenLog()) ? EafcBaseBillConstant.OpenLog.VAR_1.getValue() : managementStandard.getOpenLog());
            }
        }
        if (!StringUtils.isEmpty(jsonObject.getString("eafc_entity_status"))) {
            billObj.set("eafc_entity_status", jsonObject.getString("eafc_entity_status"));
        } else {
            // A missing entity status defaults to "1".
            billObj.set("eafc_entity_status", "1");
        }
        billObj.set("eafc_period_new", PeriodUtils.formatPeriodNew(billObj.getDate("eafc_period")));
        //归属组织
        Object org = jsonObject.get("org");
        if (org != null) {
            billObj.set("org", org);
        }
        DynamicObjectCollection billObjs = billObj.getDynamicObjectCollection("eafc_entryfile");
        //清空原有分录
        billObjs.clear();

        JSONArray relatedFileArray = jsonObject.getJSONArray("relatedFileArray");
        if (relatedFileArray != null && !relatedFileArray.isEmpty()) {
            JSONObject relatedFile;
            for (int i = 0; i < relatedFileArray.size(); i++) {
                relatedFile = relatedFileArray.getJSONObject(i);
                if (relatedFile != null) {
                    DynamicObject newFileObj = billObjs.addNew();
                    newFileObj.set("eafc_filetype", relatedFile.getString("eafc_filetype"));
                    newFileObj.set("eafc_filename", relatedFile.getString("eafc_file_name"));
                    newFileObj.set("eafc_fileurl", relatedFile.getString("eafc_file_url"));
                    newFileObj.set("eafc_file_createtime", relatedFile.getDate("createtime"));
                    newFileObj.set("eafc_file_updatetime", relatedFile.getDate("modifytime"));
                    newFileObj.set("eafc_filehash", relatedFile.getString("eafc_file_hash"));
                    // The file size goes into eafc_decimalfield.
                    newFileObj.set("eafc_decimalfield", relatedFile.getBigDecimal("eafc_file_size"));
                }
            }
        }
        // Returns a one-element array with the saved object on success, or an empty array on
        // failure.
        OperationResult operationResult = SaveServiceHelper.saveOperate(entityId, new DynamicObject[]{billObj}, OperateOption.create());
        if (operationResult != null && operationResult.isSuccess()) {
            //开启检查
            DynamicObject baseBillObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "eafc_base_bill");
            if (baseBillObj != null) {
                AbstractFourInspect.startHandleInspect(baseBillObj, null);
            }
            return new DynamicObject[]{billObj};
        } else {
            return new DynamicObject[0];
        }
    }
    /**
     * 设置参数
     */
    private void setDefaultParam(DynamicObject billObj){
        // Only the first matching business type row is used; no match throws KDBizException.
        DynamicObjectCollection query = QueryServiceHelper.query("eafc_business_type", "id,eafc_category.id", new QFilter[]{new QFilter("number", "=", businessNum)});
        if (query.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有找到对应分类", "CustomBusinessServiceImpl_6", "eafc-collect"));
        }
        //分类
        billObj.set("eafc_basedatafield", query.get(0).getLong("eafc_category.id"));
        //业务类型
        billObj.set("eafc_business", query.get(0).getLong("id"));
        //归档人
        billObj.set("eafc_archive_user", RequestContext.get().getUserName());
        billObj.set("eafc_archive_time", new Date());
        billObj.set("eafc_update_time", new Date());
        //电子档案创建人
        billObj.set("creator", RequestContext.get().getUserId());
        billObj.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
        // "1" is a default that saveBillInfo overwrites when a management standard is found.
        billObj.set("eafc_storage_period", "1");
        billObj.set("eafc_entity_status", "1");
        billObj.set("eafc_source_system", ResManager.loadKDString("手工", "CustomBusinessServiceImpl_7", "eafc-collect"));
    }

}
