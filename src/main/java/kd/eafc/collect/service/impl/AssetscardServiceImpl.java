/*
 * Archives fixed-asset card records received from a source system as parsed XML data into the
 * eafc_assetscard entity. saveMainData is driven by the header's rearch flag. For delete or
 * update, it first retires the matching record: it sets status 9, empties its attachment entries,
 * and re-saves it and its volume. For addnew or update, it then loads or creates the record, fills
 * xmlDataMap with derived values, maps them onto the record, attaches files or a print template,
 * saves it, and syncs images and behavior data. All outcome messages collect in one StringBuilder
 * that saveDetailLog writes in the finally block. updateArchiveNum and updateCheckStatus push
 * selected fields of a card through SaveServiceHelper.update.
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
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcCategoryEditConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AssetscardServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(AssetscardServiceImpl.class);
    /**
     * The same entity is used for loading, saving and querying the card, and is passed to
     * insertPrintTpl and saveUpstreamBehavior.
     */
    private static final String ENTITY_NAME = "eafc_assetscard";

    /**
     * Attachment entry collection on the card, emptied when a record is retired.
     */
    private static final String ENTRY_FILE_NAME = "eafc_entryfile";


    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        String rearchflag = xmlHeaderDTO.getRearchflag();
        StringBuilder logString = new StringBuilder();
        try {
            // 删除归档、对源归档删除，先清空主业务信息，再重新保存数据
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Only records in status 1, 2 or 3 are retired; a record in any other status is
                // not found and gets the not-found message. A missing period throws
                // NullPointerException, which the outer catch turns into a save-failure message.
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                        .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                        .and("eafc_book_type", "=", paramMap.get("bookType"))
                        .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                        .and("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                // All fields are loaded so that re-saving the retired record keeps its other
                // values.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                        EafcUtil.getAllFieldSql(ENTITY_NAME), qFilter.toArray());
                if (null != dynamicObject) {
                    // The old file code, sign and business id go into xmlDataMap for the detail
                    // log; on update, business is replaced later by the current business category.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // getLong yields 0 when the card has no volume, which the refresh check below
                    // relies on.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");

                    dynamicObject.set("eafc_data_stauts", "9");
                    // Delete detaches the data from its volume by passing relation 0 and a null
                    // volume, while update carries the old volume forward so the re-archived card
                    // stays in it.
                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }

                    // 将附件置空
                    dynamicObject.getDynamicObjectCollection(ENTRY_FILE_NAME).clear();

                    // A failed save only appends the error text; the volume is then not touched.
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (!result.isSuccess()) {
                        logString.append(String.format(ResManager.loadKDString("\u5220\u9664\u56fa\u5b9a\u8d44\u4ea7\u5361\u7247\u5931\u8d25:%s;", "AssetscardServiceImpl_0", "eafc-collect", new Object[0]), this.getErrorInfo(result)));
                    } else {
                        //如果有案卷，刷新案卷卷内登记
                        if (volumeId != 0) {
                            // The volume is reloaded and saved without edits, so only its save
                            // operation runs, and only after the card save succeeded.
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    }
                } else {
                    // For update, a missing record does not stop the flow; archiving continues as
                    // if new.
                    logString.append(ResManager.loadKDString("\u6570\u636e\u4e0d\u5b58\u5728\u6216\u5df2\u5f52\u6863;", "AssetscardServiceImpl_1", "eafc-collect", new Object[0]));
                }
            }

            // Delete, and any unknown flag, stop here.
            if (!"addnew".equalsIgnoreCase(rearchflag) && "update".equalsIgnoreCase(rearchflag) == false) {
                return;
            }

            // 检查重复数据
            boolean repeat = checkRepeat(xmlDataMap, paramMap);

            // 业务分类
            DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
            // businessType must be present in paramMap; its category and id drive the field
            // mapping.
            xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
            xmlDataMap.put("business", businessType.get("id"));

            // Uses the same keys as the retire filter but without a status condition. On update,
            // it therefore finds the record just set to status 9 and reuses it instead of creating
            // a new one.
            QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                    .and("eafc_arcorg", "=", paramMap.get("arcOrgId"))
                    .and("eafc_book_type", "=", paramMap.get("bookType"))
                    .and(getPeriodFilter(xmlDataMap.get("period").toString()));

            // Only the id is fetched first; the full record with its entries is then loaded by
            // that id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", qFilter.toArray());
            if (dynamicObject != null) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                // A repeat hands back the stored code and sign and returns without saving; the
                // finally block still writes the log.
                if(repeat){
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append(ResManager.loadKDString("\u6570\u636e\u91cd\u590d\u5f52\u6863;", "AssetscardServiceImpl_2", "eafc-collect", new Object[0]));
                    return;
                }
                // A stored status equal to DataStauts.VAR_5 means the record is left untouched and
                // reported as already archived.
                if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    logString.append(ResManager.loadKDString("\u6570\u636e\u5df2\u5f52\u6863;", "AssetscardServiceImpl_3", "eafc-collect", new Object[0]));
                    return;
                }

                //清空需要重新赋值的值
                clearValues(dynamicObject);
            } else {
                // No match by unique id, organization, book type and period, so a fresh card is
                // created.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            }

            // Both times are set even when an existing record is reused, so a re-archived card
            // gets a new creation time.
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());


            // 生成流水号
            String archiveTimeStr = DateUtils.formatDate(DateUtils.parseDate(xmlDataMap.get("archiveTime")),"yyyyMMdd");
            UUID.getSerialNo(String.format("serialNo:%s:%s:%s",
                    RequestContext.get().getTenantId(), archiveTimeStr, businessType.get("eafc_fcategory_code")), 4, 1);
            // 保管期限
            xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
            //归档方式
            xmlDataMap.put("fileWay", 2);
            //数据状态
            xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
            //数据来源系统
            xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
            // Removes as many leading characters as the archive organization's number has, without
            // checking that they match. For example, book number ORG01DEP with org number ORG01
            // gives DEP. A book number no longer than the org number gives an empty value
            // (skipped) or an index exception (caught below).
            String depreuse = paramMap.get("accountBookNo").toString().substring(((DynamicObject) paramMap.get("arcOrg")).getString("number").length());
            if (StringUtil.isNotBlank(depreuse)) {
                //获取折旧使用方向
                DynamicObject depreuseObj = BusinessDataServiceHelper.loadSingleFromCache("fa_depreuse",
                        new QFilter("number", "=", depreuse).toArray());
                // The lookup by number uses the cache, and the full object is then loaded by id
                // before being stored in the map.
                if (null != depreuseObj) {
                    xmlDataMap.put("depreuse", BusinessDataServiceHelper.loadSingle(depreuseObj.get("id"), "fa_depreuse"));
                }
            }
            //获取币种
            setCurrency(xmlDataMap);
            //查询业务分类
            DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()),Long.parseLong(paramMap.get("bookType").toString()),Long.parseLong(businessType.get("id").toString()));
            // When a category setting exists, its storage period overrides the one taken from
            // businessType, and an empty open-log value falls back to OpenLog.VAR_1.
            if (null != categoryDyObj) {
                xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ? EafcCategoryEditConstant.OpenLog.VAR_1.getValue(): categoryDyObj.getString("eafc_open_log"));
            }
            // 财务组织
            xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));
            // 账套
            xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));
            // 数据处理
            setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

            //电子文件为空的则不在插入附件
            if (!isPrintTpl(xmlHeaderDTO)) {
                // In print-template mode no file attachments are inserted; the template is
                // generated after saving instead.
                if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                    insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                } else {
                    logString.append(ResManager.loadKDString("\u6765\u6e90\u7cfb\u7edf\u672a\u63d0\u4f9b\u6587\u4ef6\u4e0b\u8f7d\u5730\u5740/\u8def\u5f84/\u6587\u4ef6\u540d\uff0c\u4e3b\u6587\u4ef6\u7f3a\u5931;", "AssetscardServiceImpl_4", "eafc-collect", new Object[0]));
                }
            }
            String  imageNo= getImageNos(xmlDataMap.get("image-list"));
            // The image numbers are written into eafc_scanbillno before the save so they are
            // stored with the card.
            dynamicObject.set("eafc_scanbillno",imageNo);
            OperateOption operateOption = OperateOption.create();
            // The option variable marks this save as an archiving run for the save operation.
            operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
            OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);
            if (result.isSuccess()) {

                xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                // 同步保存后得到的动态对象ID和归档信息的id，用于后面 生成打印模板、保存行为数据
                LOGGER.info("\u8c03\u7528 save \u64cd\u4f5c\u540e, \u64cd\u4f5c\u91cc\u7684ID\uff1a{}, \u52a8\u6001\u5bf9\u8c61\u91cc\u7684ID\uff1a{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                // Copies the saved primary key onto the object, because synImage and
                // insertBehaviorData read the id from it.
                dynamicObject.set("id", result.getSuccessPkIds().get(0));
                //未获取到文件编码时从数据库中重新查询
                if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                    xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                }  else {
                    LOGGER.info("\u4fdd\u5b58\u6210\u529f\u540e\u672a\u83b7\u53d6\u5230\u6587\u4ef6\u7f16\u7801,\u91cd\u65b0\u4ece\u6570\u636e\u5e93\u4e2d\u83b7\u53d6,id:{}", result.getSuccessPkIds().get(0));
                    DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                    xmlDataMap.put("fileCode",queryOne.getString("eafc_file_code"));
                    xmlDataMap.put("fileSign",queryOne.getString("eafc_file_sign"));
                    dynamicObject.set("eafc_file_code",queryOne.getString("eafc_file_code"));
                    dynamicObject.set("eafc_file_sign",queryOne.getString("eafc_file_sign"));
                }
                // The template is generated only after the save, so the file code and baseBillId
                // are already in xmlDataMap.
                if (isPrintTpl(xmlHeaderDTO)) {
                    // 保存同步成功则开始生成打印模板
                    this.insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                }
                //同步AWS
                synImage(dynamicObject,logString);

                // 保存行为数据
                List<JSONObject> behaviorList = this.getPartDataList(xmlDataMap, "behavior-list", "behavior");
                // Without behavior entries, only upstream behavior is recorded for the new id;
                // otherwise the supplied entries are inserted.
                if (CollectionUtils.isEmpty(behaviorList)) {
                    BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                    return;
                }
                this.insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
            } else {
                logString.append(String.format(ResManager.loadKDString("\u4fdd\u5b58\u56fa\u5b9a\u8d44\u4ea7\u5361\u7247\u5931\u8d25:%s;", "AssetscardServiceImpl_5", "eafc-collect", new Object[0]), this.getErrorInfo(result)));
            }
        } catch (Exception e) {
            LOGGER.error("\u4fdd\u5b58\u56fa\u5b9a\u8d44\u4ea7\u5361\u7247\u5931\u8d25", e);
            logString.append(String.format(ResManager.loadKDString("\u4fdd\u5b58\u56fa\u5b9a\u8d44\u4ea7\u5361\u7247\u5931\u8d25:%s;", "AssetscardServiceImpl_5", "eafc-collect", new Object[0]), e.getMessage()));
        } finally {
            // Runs on every exit, including the early returns for delete, repeat and
            // already-archived data.
            this.saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }

    }


    /**
     * Image data is pushed only when AwsInvoiceUtil.isAwsYXSys reports true; otherwise the step
     * only logs that it skipped syncing.
     */
    private   void synImage(DynamicObject dynamicObject, StringBuilder logString){
        boolean synAws=AwsInvoiceUtil.isAwsYXSys();
        if(synAws){
            LOGGER.info("\u540c\u6b65\u5f71\u50cf\u4fe1\u606f:aws");
            this.synAwsYXByImageNo(dynamicObject,logString);
        }else {
            LOGGER.info("\u540c\u6b65\u5f71\u50cf\u4fe1\u606f:\u4e0d\u540c\u6b65");
        }

    }

    /**
     * 更新 档案编码、到期时间
     *
     * @param dynamicObject
     */
    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Builds a new object carrying only the id and the two values, instead of loading the
        // stored card, and passes it to SaveServiceHelper.update.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    /**
     *  检测结果
     *  已检测状态
     *  检测明细
     * @param dynamicObject
     */
    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        // Like updateArchiveNum, copies only the id and the three inspection fields onto a new
        // object before the update.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    /**
     * Always returns 0 for fixed-asset cards.
     */
    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        return 0;
    }
}
