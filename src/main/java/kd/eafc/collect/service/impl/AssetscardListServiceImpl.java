/*
 * Archives one fixed-asset list record from parsed XML data and honours the header's
 * case-insensitive flag "delete", "update" or "addnew". For "delete" and "update", the matching
 * record in status 1, 2 or 3 is first marked "9", its file entries are cleared, and its linked
 * volume is re-saved. For "addnew" and "update", the record is reused or created, filled from the
 * map, given its files and saved with an archiving option. File code, sign, print template and
 * behaviour data are then written back. Every call ends with one detail log of the collected
 * messages. The remaining methods update single fields by id.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.XmlHeaderDTO;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 更新固定资产清单
 */
public class AssetscardListServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AssetscardServiceImpl.class);

    /**
     * Every load, save and query in this class uses this entity, except the volume, org, book type
     * and depreciation lookups.
     */
    private static final String ENTITY_NAME = "fpy_assetscard_list";

    /**
     * On delete or update, this entry collection is emptied before the old record is re-saved.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";

    /**
     * Messages are collected in logString rather than thrown. Every outcome, including the early
     * returns and caught exceptions, therefore reaches saveDetailLog in the finally block. A null
     * flag matches no branch and only writes that log.
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            // For "update", this delete step runs first and then falls through to the save path
            // below. The old record's volume link is carried over into the map so the new save
            // keeps it. For "delete", the link is reset to 0L and null instead.
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {//删除如果能获取到卷Id，需要获取卷最新更新时间，改完之后更新卷信息
                // 先走删除逻辑
                QFilter qFilter = new QFilter("eafc_uniqueid", QCP.equals, xmlDataMap.get("billid"))
                        .and("eafc_arcorg", QCP.equals, paramMap.get("arcOrgId"))
                        .and("eafc_book_type", QCP.equals, paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", QCP.in, Arrays.asList("1", "2", "3"));
                // The filter narrows the match to bill id, archive org, book type, period and
                // status 1, 2 or 3. A record in any other status is reported as missing or
                // archived.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                        EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
                if (null != dynamicObject) {
                    // Code, sign and business of the old record are copied into the map before the
                    // record changes, so the detail log and the later save can still use them.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    dynamicObject.set("eafc_data_stauts", "9");
                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }
                    // The entry files are cleared so the record marked "9" keeps no file rows. The
                    // save below persists both the status and the cleared entries.
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject},
                            OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format(ResManager.loadKDString("删除固定资产清单失败:%s;", "AssetscardListServiceImpl_0",
                                "eafc-collect"), getErrorInfo(result)));
                    } else if (volumeId != 0) {
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId,
                                "eafc_volume");
                        SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume},
                                OperateOption.create());
                    }
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "AssetscardListServiceImpl_1",
                            "eafc-collect"));
                }
            }
            // Only "addnew" and "update" go on to save. "delete" stops here once the old record
            // has been marked.
            if (!"addnew".equalsIgnoreCase(rearchflag) && !"update".equalsIgnoreCase(rearchflag)) {
                return;
            }
            //更新 直接改掉该文件的数据
            //更新 如果该数据不存在，则保存数据
            boolean repeat = checkRepeat(xmlDataMap, paramMap);
            // The business type object in paramMap supplies the category, the default storage
            // period and the id used for the category rule lookup.
            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
            xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
            xmlDataMap.put("business", businessType.get("id"));
            // Unlike the delete filter, this one has no status condition. On "update" it can find
            // the record just marked "9", which is then cleared and reused.
            QFilter qFilter = new QFilter("eafc_uniqueid", QCP.equals, xmlDataMap.get("billid"))
                    .and("eafc_arcorg", QCP.equals, paramMap.get("arcOrgId"))
                    .and("eafc_book_type", QCP.equals, paramMap.get("bookType"))
                    .and(getPeriodFilter(xmlDataMap.get("period").toString()));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                    "id",
                    qFilter.toArray());
            // The first query reads only the id. The full record is then reloaded by primary key
            // so its status can be checked and its fields overwritten.
            if (dynamicObject != null) {
                //数据存在
                dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"),
                        ENTITY_NAME);
                if (repeat) {//新增操作，重复推送数据
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append(ResManager.loadKDString("数据重复归档;", "AssetscardListServiceImpl_2",
                            "eafc-collect"));
                    return;
                } else if (EafcBaseBillConstant.DataStauts.VAR_5.getValue()
                        .equals(dynamicObject.getString("eafc_data_stauts"))) {//数据已归档时不再更新
                    // In this branch, and for a repeated push, the stored code and sign are
                    // returned to the caller. Nothing is saved.
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append(ResManager.loadKDString("数据已归档;", "AssetscardListServiceImpl_3",
                            "eafc-collect"));
                    return;
                } else {
                    clearValues(dynamicObject);
                }
            } else {
                // When no match exists, a new record is created, so "update" also inserts data
                // that was never archived.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            }
            // Both times are set to now, even on a reused record, so its earlier creation time is
            // overwritten.
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());
            //系统填充值
            xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
            xmlDataMap.put("fileWay", 2);
            xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
            // The depreciation use from the XML text is matched against either number or name.
            // When found, the text in the map is replaced by the fully loaded object. Otherwise
            // the text stays unchanged.
            if (StringUtil.isNotEmpty(xmlDataMap.get("depreuse"))) {
                DynamicObject depreuseObj = BusinessDataServiceHelper.loadSingleFromCache("fa_depreuse",
                        new QFilter("number", QCP.equals, xmlDataMap.get("depreuse"))
                                .or("name", QCP.equals, xmlDataMap.get("depreuse")).toArray());
                if (null != depreuseObj) {
                    xmlDataMap.put("depreuse", BusinessDataServiceHelper.loadSingle(depreuseObj.get("id"),
                            "fa_depreuse"));
                }
            }
            setCurrency(xmlDataMap);
            //获取类型的默认值规则
            DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),
                    Long.parseLong(paramMap.get("bookType").toString())
                    , Long.parseLong(businessType.get("id").toString()));
            // With no category rule, encryptType and openLog are not set, and the business type's
            // storage period remains.
            if (null != categoryDyObj) {
                xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                //业务系统加密
                xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                // An empty open-log value in the rule falls back to OpenLog.VAR_1.
                xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ?
                        EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
            }
            // The ids in the map are swapped for loaded objects before the property mapping below.
            // Every map change above must happen before that call, which receives this map, the
            // record and the field relation from paramMap.
            xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"),
                    "bos_org"));
            xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"),
                    "eafc_book_type"));
            setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));
            //XMl打印模板不做主文件保存
            if (isPrintTpl(xmlHeaderDTO)) {
            } else {
                // A missing file list only adds a message. The record is still saved without a
                // main file.
                if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {//判断数据是否提供文件下载地址
                    insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                } else {
                    logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "AssetscardListServiceImpl_4",
                            "eafc-collect"));
                }
            }
            OperateOption operateOption = OperateOption.create();
            // This variable is passed only to the archiving save. The delete step's save uses
            // plain options.
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            //保存固定资产清单
            OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject},
                    operateOption);
            if (result.isSuccess()) {
                // Exactly one object is saved, so the first success id is the record's id.
                xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                // When the saved object lacks a file code, code and sign are read back from the
                // database by id. They are set on both the map and the object, so the print
                // template and behaviour steps below receive them.
                if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                } else {
                    LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                    DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME,
                            "eafc_file_code,eafc_file_sign",
                            new QFilter[]{new QFilter("id", QCP.equals, result.getSuccessPkIds().get(0))});
                    xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                    dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                    dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                }
                // The print template is stored only after a successful save, when baseBillId and
                // the file code are known.
                if (isPrintTpl(xmlHeaderDTO)) {//XML打印模板单独保存
                    insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                }
                // Behaviour entries come from the "behavior-list" part of the XML. With none,
                // upstream behaviour is saved for the new id. Otherwise the supplied entries are
                // inserted.
                List<JSONObject> behaviorList = getPartDataList(xmlDataMap, "behavior-list", "behavior");
                if (CollectionUtils.isEmpty(behaviorList)) {
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                } else {
                    //保存数据行为
                    insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                }
            } else {
                logString.append(String.format(ResManager.loadKDString("保存固定资产清单失败:%s;",
                        "AssetscardListServiceImpl_5", "eafc-collect"), getErrorInfo(result)));
            }
        } catch (Exception e) {
            // Any exception in the steps above, including a failed lookup or parse, ends here. Its
            // message is added to the detail log instead of being rethrown.
            LOGGER.error("保存固定资产清单失败", e);
            logString.append(String.format(ResManager.loadKDString("保存固定资产清单失败:%s;", "AssetscardListServiceImpl_5",
                    "eafc-collect"), e.getMessage()));
        } finally {
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }


    /**
     * A new object carrying only the id and the two fields is passed to update, so these fields
     * are written by id without loading the full record.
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
     * Like updateArchiveNum, this writes only the check result and the two inspection fields for
     * the given id.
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
     * This entity returns 0 in every case.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }

}
