/*
 * Archives bank receipts from parsed XML into the eafc_bank_receipt entity, steered by the
 * header's rearchflag. Delete and update first void the live record: it gets status 9, loses its
 * collected images and voucher links, and its volume is resaved. Addnew and update then either
 * report a duplicate or already archived record, or clear or create a record, fill it from the XML
 * map and category settings, and save it. After a successful save, attachments, XBRL data, voucher
 * links and behavior records follow, with xmlDataMap carrying ids and file codes between steps.
 * Two methods write a few fields back by id.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

/**
 * @Description （XML）银行回单
 */
public class BankReturnServiceImpl extends AbstractBusinessService {

    private static final Log LOGGER = LogFactory.getLog(BankReturnServiceImpl.class);

    /**
     * Form key of the receipt entity, used for every load, save and update of the receipt itself;
     * volumes, voucher links, orgs and book types use their own keys.
     */
    private static final String ENTITY_NAME = "eafc_bank_receipt";


    /**
     * 说明：保存业务主数据
     *
     * @param xmlDataMap 业务数据参数
     * @param paramMap   公共处理参数
     */
    @Override
    public void saveMainData(Map<String, Object> xmlDataMap, Map<String, Object> paramMap, XmlHeaderDTO xmlHeaderDTO) {
        // Selects the branches below: delete runs only the voiding block, addnew only the
        // archiving block, and update runs both in that order; any other value runs neither and
        // only the detail log is written.
        String rearchflag = xmlHeaderDTO.getRearchflag();
        // Gathers the messages of every branch; it is written once in the finally block, also
        // after the early returns.
        StringBuilder logString = new StringBuilder();

        try {
            //删除或更新时先作废已有数据
            if ("delete".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                QFilter orgFilter = new QFilter("eafc_arcorg", "=", paramMap.get("arcOrgId"));
                // Only records in status 1, 2 or 3 can be voided; a record in any other status is
                // not found and the message that the data does not exist or is archived is logged
                // instead.
                QFilter statusFilter = new QFilter("eafc_data_stauts", "in", Arrays.asList("1", "2", "3"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, EafcUtil.getAllFieldSql(ENTITY_NAME), new QFilter[]{orgFilter, statusFilter, qFilter});
                if (null != dynamicObject) {
                    // The old record's file code, file sign and business id go into xmlDataMap,
                    // which the later steps and the detail log receive.
                    xmlDataMap.put("fileCode", dynamicObject.get("eafc_file_code"));
                    xmlDataMap.put("fileSign", dynamicObject.get("eafc_file_sign"));
                    xmlDataMap.put("business", dynamicObject.getDynamicObject("eafc_business").get("id"));
                    // Read before the save so the volume can be resaved afterwards; a value of 0
                    // means the receipt is in no volume and the resave is skipped.
                    Long volumeId = dynamicObject.getLong("eafc_volume_relationid");
                    // Status 9 marks the record as voided, which also puts it outside the 1, 2 or
                    // 3 filter above.
                    dynamicObject.set("eafc_data_stauts", "9");

                    if ("delete".equalsIgnoreCase(rearchflag)) {
                        // On delete the volume link in the map is reset to 0 and null; on update
                        // the old volume id and volume are handed on to the archiving block.
                        xmlDataMap.put("eafc_volume_relationid", 0L);
                        xmlDataMap.put("eafc_volume", null);
                    } else {//更新
                        xmlDataMap.put("eafc_volume_relationid", volumeId);
                        xmlDataMap.put("eafc_volume", dynamicObject.get("eafc_volume"));
                    }
                    // 影像信息删除
                    DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                    // Keeps only attachment rows whose fpy_collect_type is "2"; every other
                    // collected image row is dropped by the save below.
                    entryFiles.removeIf(entry -> !"2".equals(entry.getString("fpy_collect_type")));
                    OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, OperateOption.create());
                    if (result.isSuccess()) {
                        // 删除凭证与回单关联关系
                        QFilter qFilter1 = new QFilter("eafc_bankreceiptid", "=", dynamicObject.get("id"));
                        // Voucher links pointing at this receipt are deleted only after the void
                        // save succeeds; a failed save leaves links and volume untouched and logs
                        // the error.
                        DeleteServiceHelper.delete("eafc_voucher_bank_receipt", qFilter1.toArray());
                        if (volumeId != 0) {
                            //重新保存卷信息
                            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                            // The volume is loaded by id and saved unchanged, so its own save
                            // operation runs again after one of its receipts was voided.
                            SaveServiceHelper.saveOperate("eafc_volume", new DynamicObject[]{volume}, OperateOption.create());
                        }
                    } else {
                        logString.append(String.format(ResManager.loadKDString("删除回单失败:%s;", "BankReturnServiceImpl_0", "eafc-collect"), getErrorInfo(result)));
                    }
                } else {
                    logString.append(ResManager.loadKDString("数据不存在或已归档;", "BankReturnServiceImpl_1", "eafc-collect"));
                }
            }

            if ("addnew".equalsIgnoreCase(rearchflag) || "update".equalsIgnoreCase(rearchflag)) {
                // Evaluated up front, but its result is used only if a record with the same
                // archive org and unique id already exists.
                boolean repeat = checkRepeat(xmlDataMap, paramMap);
                DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
                xmlDataMap.put("baseDataField", businessType.get("eafc_category"));
                xmlDataMap.put("business", businessType.get("id"));
                xmlDataMap.put("sourceSystem", xmlHeaderDTO.getCreater());
                QFilter orgFilter = new QFilter("eafc_arcorg", "=", paramMap.get("arcOrgId"));
                QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"));
                // This lookup has no status filter, so on update it can match the record just set
                // to status 9 above; only the id is read here and the full object is loaded next.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, "id", new QFilter[]{orgFilter, qFilter});
                if (dynamicObject != null) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ENTITY_NAME);
                    // A repeat, or a record already in status VAR_5, ends the method early: only
                    // the stored file code and sign are reported and voucher links are still
                    // added, using a shallow copy of the map so xmlDataMap itself gets no bankId.
                    if (repeat) {
                        // 数据重复
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据重复归档;", "BankReturnServiceImpl_2", "eafc-collect"));
                        //保存凭证与回单关联关系表
                        if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                            // 副本, 修改集合属性对原始数据没有影响
                            Map<String, Object> newXmlDataMap = Maps.newHashMap(xmlDataMap);
                            newXmlDataMap.put("bankId", dynamicObject.get("id"));
                            insertBillVoucherRelation(newXmlDataMap, paramMap, logString);
                        }
                        return;
                    }

                    if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        //数据已归档
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                        logString.append(ResManager.loadKDString("数据已归档;", "BankReturnServiceImpl_3", "eafc-collect"));
                        //保存凭证与回单关联关系表
                        if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                            // 副本, 修改集合属性对原始数据没有影响
                            Map<String, Object> newXmlDataMap = Maps.newHashMap(xmlDataMap);
                            newXmlDataMap.put("bankId", dynamicObject.get("id"));
                            insertBillVoucherRelation(newXmlDataMap, paramMap, logString);
                        }
                        return;
                    }

                    // 重新归档 清空单据部分字段
                    clearValues(dynamicObject);
                } else {
                    // No match, so a new record is created and receives its id from the save.
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                }
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                // Storage period starts from the business type and may be replaced by the category
                // below; every record archived here gets fileWay 2 and data status VAR_12.
                xmlDataMap.put("storagePeriod", businessType.get("eafc_storage_period"));
                xmlDataMap.put("fileWay", 2);
                xmlDataMap.put("dataStatus", EafcBaseBillConstant.DataStauts.VAR_12.getValue());
                setCurrency(xmlDataMap);

                // The category is found by org, book type and business type ids; these must be
                // present and numeric in paramMap, or the parse throws and the catch logs a save
                // failure. An empty open-log setting on the category falls back to VAR_1.
                DynamicObject categoryDyObj = getCategoryDyObj(Long.parseLong(paramMap.get("orgId").toString()), Long.parseLong(paramMap.get("bookType").toString()), Long.parseLong(businessType.get("id").toString()));
                if (null != categoryDyObj) {
                    xmlDataMap.put("storagePeriod", categoryDyObj.get("eafc_storage_period"));
                    xmlDataMap.put("encryptType", categoryDyObj.get("eafc_encrypt_type"));
                    xmlDataMap.put("openLog", StringUtils.isEmpty(categoryDyObj.getString("eafc_open_log")) ?EafcCategoryEditConstant.OpenLog.VAR_1.getValue() : categoryDyObj.getString("eafc_open_log"));
                }
                // orgId and bookType are replaced by their loaded objects before the field mapping
                // copies the map onto the record.
                xmlDataMap.put("orgId", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("orgId"), "bos_org"));//会计主体对象
                xmlDataMap.put("bookType", BusinessDataServiceHelper.loadSingle(xmlDataMap.get("bookType"), "eafc_book_type"));//核算体系
                setDynamicObjectProperty(dynamicObject, xmlDataMap, (Map) paramMap.get("fieldRelation"));

                DynamicObject bookTypeDyObj = (DynamicObject) xmlDataMap.get("bookType");
                if (bookTypeDyObj != null) {
                    // The base currency comes from the book type, not from the XML; it stays unset
                    // when the book type or its base currency cannot be loaded.
                    DynamicObject baseCurrencyObj = bookTypeDyObj.getDynamicObject("basecurrency");
                    if (baseCurrencyObj != null) {
                        dynamicObject.set("eafc_basecurrency", baseCurrencyObj.getPkValue());
                    }
                }

                //如果汇率为空，则认为是本位币入账 = 交易币种
                if (StringUtil.isEmpty(dynamicObject.get("fpy_rate"))) {
                    // Example: an empty rate with eafc_amount 500 gives rate 1 and eafc_amount_loc
                    // 500; a rate supplied in the XML leaves both fields as mapped.
                    dynamicObject.set("fpy_rate", strToDouble("1"));
                    //入账本位币 = 业务数据-交易金额
                    dynamicObject.set("eafc_amount_loc", dynamicObject.get("eafc_amount"));
                }

                dynamicObject.set("eafc_tradedate_date", DateUtils.parseDate(xmlDataMap.get("tradedate")));

                // Print-template receipts skip the main-file step because their file is added
                // after the save by insertPrintTpl; other receipts without a file-list are still
                // saved, only with a missing-file message logged.
                if (!isPrintTpl(xmlHeaderDTO)) {//不是打印模板走往下走
                    if (StringUtil.isNotEmpty(xmlDataMap.get("file-list"))) {
                        insertAppend(xmlDataMap, paramMap, dynamicObject, logString);
                    } else {
                        logString.append(ResManager.loadKDString("来源系统未提供文件下载地址/路径/文件名，主文件缺失;", "BankReturnServiceImpl_5", "eafc-collect"));
                    }
                }
                OperateOption operateOption = OperateOption.create();
                // Marks this save as an archiving save through an operation variable; the void
                // save in the delete block does not set it.
                operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
                OperationResult result = SaveServiceHelper.saveOperate(ENTITY_NAME, new DynamicObject[]{dynamicObject}, operateOption);
                if (result.isSuccess()) {
                    // Exactly one object is saved, so the first successful key is its id; it
                    // serves as both bankId and baseBillId for the steps that follow.
                    xmlDataMap.put("bankId", result.getSuccessPkIds().get(0));
                    xmlDataMap.put("baseBillId", result.getSuccessPkIds().get(0));
                    LOGGER.info("调用 save 操作后, 操作里的ID：{}, 动态对象里的ID：{}", result.getSuccessPkIds().get(0), dynamicObject.get("id"));
                    // Written back so the steps below that receive this object see the saved id,
                    // also for a newly created record.
                    dynamicObject.set("id", result.getSuccessPkIds().get(0));

                    // 保存后对象中没有文件编码时从数据库重新获取
                    if (StringUtil.isNotBlank(dynamicObject.getString("eafc_file_code"))) {
                        xmlDataMap.put("fileCode", dynamicObject.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", dynamicObject.getString("eafc_file_sign"));
                    } else {
                        LOGGER.info("保存成功后未获取到文件编码,重新从数据库中获取,id:{}", result.getSuccessPkIds().get(0));
                        // The row was just saved under this id, so the query reads its generated
                        // file code and sign directly from the database.
                        DynamicObject queryOne = QueryServiceHelper.queryOne(ENTITY_NAME, "eafc_file_code,eafc_file_sign", new QFilter[]{new QFilter("id", "=", result.getSuccessPkIds().get(0))});
                        xmlDataMap.put("fileCode", queryOne.getString("eafc_file_code"));
                        xmlDataMap.put("fileSign", queryOne.getString("eafc_file_sign"));
                        // 文件编码等于空时，赋值
                        dynamicObject.set("eafc_file_code", queryOne.getString("eafc_file_code"));
                        dynamicObject.set("eafc_file_sign", queryOne.getString("eafc_file_sign"));
                    }

                    if (isPrintTpl(xmlHeaderDTO)) {
                        insertPrintTpl(xmlDataMap, paramMap, ENTITY_NAME, xmlHeaderDTO.getPrinttplnumber(), logString);
                    }

                    if (StringUtil.isNotEmpty(xmlDataMap.get("receivexbrl-list"))) {
                        insertBankXbrl(xmlDataMap, paramMap, dynamicObject);
                    }

                    //保存凭证与回单关联关系表
                    if (StringUtil.isNotEmpty(xmlDataMap.get("refbill-list"))) {
                        insertBillVoucherRelation(xmlDataMap, paramMap, logString);
                    }

                    //如果有上游智能 则需要生成上游智能
                    List<JSONObject> behaviorList = getPartDataList(xmlDataMap, "behavior-list", "behavior");
                    // Without a behavior-list in the XML, upstream behavior is generated from the
                    // saved receipt's id; otherwise the supplied behaviors are inserted instead.
                    if (CollectionUtils.isEmpty(behaviorList)) {
                        BehaviorSaveService.saveUpstreamBehavior(result.getSuccessPkIds().get(0), ENTITY_NAME);
                    } else {
                        insertBehaviorData(xmlDataMap, dynamicObject, paramMap, behaviorList);
                    }
                } else {
                    logString.append(String.format(ResManager.loadKDString("保存回单失败:%s;", "BankReturnServiceImpl_6", "eafc-collect"), getErrorInfo(result)));
                }
            }
        } catch (Exception e) {
            // Any exception, including from the id parsing or lookups above, stops processing;
            // whatever was already saved stays saved and the message joins the log.
            LOGGER.error("保存回单失败", e);
            logString.append(String.format(ResManager.loadKDString("保存回单失败:%s;", "BankReturnServiceImpl_6", "eafc-collect"), e.getMessage()));
        } finally {
            // Runs on every path, including the early returns, so each call writes one detail log
            // with all collected messages.
            saveDetailLog(xmlDataMap, paramMap, logString, rearchflag);
        }
    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // A fresh object carrying only the id, archive number and expiry time from the given
        // object is passed to SaveServiceHelper.update for the row with that id.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        // Bank receipts report zero related invoices for any input.
        return 0;
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        // Same pattern as updateArchiveNum, copying only the check result and the inspect status
        // and detail onto the row with the given id.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

}
