package kd.eafc.collect.service;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.model.XmlFileDTO;
import kd.eafc.collect.model.XmlRefbillDTO;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

public abstract class AbstractBusinessService {
    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);


    /**
     * 新增关联发票
     */
    private void insertInvoiceRelation(XmlRefbillDTO xmlRefbillDTO, Map<String,Object> xmlDataMap,Map<String,Object> paramMap) {
        // Only the voucher and srcVoucher doc types write a relation; other types do nothing.
        // Errors are logged and never rethrown.
        try {
            if ("voucher".equals(xmlRefbillDTO.getDoctype())) {
                QFilter qFilter = new QFilter("eafc_voucherno", "=", xmlRefbillDTO.getBillid())
                        .and("eafc_invoice_serialno", "=", xmlDataMap.get("serialNo"));

                // An existing row for the same bill id and serial number is reused, so archiving
                // again updates the row instead of adding a duplicate.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_voucher_invoice", EafcUtil.getAllFieldSql("eafc_voucher_invoice"),qFilter.toArray());
                if(null == dynamicObject){
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                }
                dynamicObject.set("eafc_voucherno",xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_invoiceid",xmlDataMap.get("invoiceId"));
                dynamicObject.set("eafc_invoice_serialno", xmlDataMap.get("serialNo"));
                dynamicObject.set("eafc_source_system",xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_batchnum",paramMap.get("batchNumber"));
                SaveServiceHelper.saveOperate("eafc_voucher_invoice", new DynamicObject[]{dynamicObject},OperateOption.create());
                LOGGER.info("新增关联，eafc_voucherno：{}，eafc_invoice_serialno:{}",xmlRefbillDTO.getBillid(),xmlDataMap.get("serialNo"));
            } else if ("srcVoucher".equals(xmlRefbillDTO.getDoctype())) {
                QFilter qFilter = new QFilter("eafc_textfield", "=", xmlRefbillDTO.getBillid())
                        .and("eafc_textfield1", "=", xmlDataMap.get("serialNo"));

                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bill_invoice", EafcUtil.getAllFieldSql("eafc_bill_invoice"),qFilter.toArray());
                if(null == dynamicObject){
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                }
                dynamicObject.set("eafc_textfield",xmlRefbillDTO.getBillid());
                dynamicObject.set("eafc_invoiceid",xmlDataMap.get("invoiceId"));
                dynamicObject.set("eafc_textfield1", xmlDataMap.get("serialNo"));
                dynamicObject.set("eafc_source_system",xmlDataMap.get("sourceSystem"));
                dynamicObject.set("eafc_batchnum",paramMap.get("batchNumber"));
                SaveServiceHelper.saveOperate("eafc_bill_invoice", new DynamicObject[]{dynamicObject},OperateOption.create());
                LOGGER.info("新增关联，eafc_textfield：{}，eafc_textfield1:{}",xmlRefbillDTO.getBillid(),xmlDataMap.get("serialNo"));
            }
        } catch (Exception ex){
            LOGGER.error("新增关联发票失败",ex);
        }
    }


    /**
     * 保存归档详细日志
     */
    public void saveDetailLog( Map<String,Object> xmlDataMap,
                               Map<String,Object> paramMap,
                               StringBuilder logString,
                               String rearchflag) {

        try {

            // Both the delete and non-delete branches call typeDto.getNumber(). A missing
            // businessTypeDto therefore throws, and no log is saved; the catch below sets the
            // failure flag.
            BusinessTypeDto typeDto = (BusinessTypeDto) paramMap.get("businessTypeDto");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
            // Logs with no base bill id get 0 as the bill id.
            dynamicObject.set("eafc_billid", xmlDataMap.get("baseBillId") != null ? xmlDataMap.get("baseBillId"): 0L);
            dynamicObject.set("eafc_business",xmlDataMap.get("business"));
            dynamicObject.set("eafc_arcorg",xmlDataMap.get("arcOrg"));
            dynamicObject.set("eafc_general_org",xmlDataMap.get("generalOrg"));
            dynamicObject.set("org",xmlDataMap.get("orgId"));
            dynamicObject.set("eafc_book_type",xmlDataMap.get("bookType"));
            dynamicObject.set("eafc_batch_num",paramMap.get("batchNumber"));
            // A null period is concatenated as the text "null" before formatting.
            dynamicObject.set("eafc_period",PeriodUtils.formatPeriod(xmlDataMap.get("period") +""));
            dynamicObject.set("eafc_period_new",PeriodUtils.formatPeriodNew(xmlDataMap.get("period") +""));
            dynamicObject.set("eafc_file_code",xmlDataMap.get("fileCode"));
            dynamicObject.set("eafc_file_sign",xmlDataMap.get("fileSign"));
            dynamicObject.set("eafc_uniqueid",xmlDataMap.get("billid"));
            dynamicObject.set("eafc_source_system", xmlDataMap.get("sourceSystem"));
            // 非删除操作：判定归档情况
            if (!"delete".equalsIgnoreCase(rearchflag)) {
                // Every non-delete log starts as status 3 with both sub-statuses "1". The block
                // near the end blanks both sub-statuses while the status is still 3, so "1"/"2"
                // values survive only where a branch below moves the status to 2.
                dynamicObject.set("eafc_status", "3");
                dynamicObject.set("fpy_append_status","1");
                dynamicObject.set("fpy_refbill_status","1");
                // A log text that mentions a related invoice marks the relation status as 2.
                if(logString.toString().contains("关联发票")){
                    dynamicObject.set("fpy_refbill_status","2");
                }
                // 主附类关联情况判定
                if (!"FP".equals(typeDto.getNumber())) {
                    List<XmlFileDTO> fileList = getFileList(xmlDataMap);
                    if (StringUtil.isNotEmpty(xmlDataMap.get("baseBillId"))) {
                        DynamicObject baseBill = null;
                        try {
                            baseBill = BusinessDataServiceHelper.loadSingle(xmlDataMap.get("baseBillId"), "eafc_base_bill");
                        } catch (Exception e) {
                            LOGGER.error("saveDetailLog加载eafc_base_bill失败,baseBillId:" + xmlDataMap.get("baseBillId"), e);
                        }
                        if (baseBill != null) {
                            //附件集合
                            DynamicObjectCollection dynamicObjectCollection=baseBill.getDynamicObjectCollection("eafc_entryfile");
                            //主附类数量
                            long mainCount = dynamicObjectCollection.stream().filter(bill -> "1".equals(bill.getString("eafc_filetype"))).count();
                            //附类数量，不含有文件来源的数据
                            long appendCount = dynamicObjectCollection.stream().filter(bill -> "2".equals(bill.getString("eafc_filetype"))
                                            && StringUtil.isBlank(bill.getString("eafc_file_source")))
                                    .count();
                            // 主附类数量=1表示正确
                            if (mainCount == 1) {
                                // Exactly one main file means archived (2). Zero or several keep
                                // status 3 and mark main_differ, and the later block then blanks
                                // both sub-statuses.
                                dynamicObject.set("eafc_status", "2");
                            } else{
                                dynamicObject.set("eafc_main_differ", 1);
                            }
                            // 附件大于1需要判断是否缺失
                            if (fileList.size() > 1) {
                                // fileList.size() - 1 is taken as the expected appendix count and
                                // compared with stored appendices. Example: 4 files and
                                // appendCount 2 give (4-1)-2 = 1, so the append status becomes
                                // "2". A zero or negative difference leaves it at "1".
                                dynamicObject.set("eafc_append_differ", (fileList.size() - 1) - appendCount);
                                if (dynamicObject.getInt("eafc_append_differ") > 0) {
                                    dynamicObject.set("fpy_append_status","2");
                                }
                            }
                            // The cached relation count under batchNumber_refbill_billid is read
                            // once and then removed, so a second log for the same bill in the
                            // batch gets nothing. When the base bill is found it goes to
                            // eafc_refbill_count, otherwise to eafc_refbill_differ.
                            String relationBillKey =  paramMap.get("batchNumber") + "_refbill_" + xmlDataMap.get("billid");
                            dynamicObject.set("eafc_refbill_count",  CacheHelper.get(CacheDbEnum.EAFC, relationBillKey));
                            CacheHelper.remove(CacheDbEnum.EAFC, relationBillKey);
                        } else{
                            // A base bill id is present, but the bill failed to load or was not
                            // found, so this is treated as a missing main file.
                            dynamicObject.set("eafc_main_differ", 1);
                            // 附件大于1需要判断是否缺失
                            if (fileList.size() > 1) {
                                dynamicObject.set("eafc_append_differ", fileList.size() - 1);
                                if (dynamicObject.getInt("eafc_append_differ") > 0) {
                                    dynamicObject.set("fpy_append_status","2");
                                }
                            }
                            String relationBillKey =  paramMap.get("batchNumber") + "_refbill_" + xmlDataMap.get("billid");
                            dynamicObject.set("eafc_refbill_differ",  CacheHelper.get(CacheDbEnum.EAFC, relationBillKey));
                            CacheHelper.remove(CacheDbEnum.EAFC,relationBillKey);
                        }
                    } else if(!(logString.toString().contains(ResManager.loadKDString("数据重复归档","AbstractBusinessService_17",
                            "eafc-collect",new Object[0]))) && !(logString.toString().contains(ResManager.loadKDString("数据已归档","AbstractBusinessService_24",
                            "eafc-collect",new Object[0])))
                    ){
                        // No base bill id and the log does not report a repeat or already-archived
                        // record, so this is treated as a missing main file.
                        dynamicObject.set("eafc_main_differ", 1);
                        // 附件大于1需要判断是否缺失
                        if (fileList.size() > 1) {
                            dynamicObject.set("eafc_append_differ",fileList.size() - 1);
                            if (dynamicObject.getInt("eafc_append_differ") > 0) {
                                dynamicObject.set("fpy_append_status","2");
                            }
                        }
                        String relationBillKey =  paramMap.get("batchNumber") + "_refbill_" + xmlDataMap.get("billid");
                        dynamicObject.set("eafc_refbill_differ",  CacheHelper.get(CacheDbEnum.EAFC, relationBillKey));
                        CacheHelper.remove(CacheDbEnum.EAFC,relationBillKey);
                    } else{
                        // 归档情况判断
                        dynamicObject.set("eafc_status", "2");
                        // A repeat or already-archived record is reported as archived, with blank
                        // sub-statuses.
                        dynamicObject.set("fpy_append_status","");
                        dynamicObject.set("fpy_refbill_status","");
                    }
                } else if("FP".equals(typeDto.getNumber())){
                    // 发票归档情况判断
                    if(StringUtil.isNotEmpty(xmlDataMap.get("invoiceId") )){
                        DynamicObject invoice = null;
                        try {
                            invoice = BusinessDataServiceHelper.loadSingle(xmlDataMap.get("invoiceId"), "eafc_invoice");
                        } catch (Exception e) {
                            LOGGER.error("saveDetailLog加载eafc_invoice失败,invoiceId:" + xmlDataMap.get("invoiceId"), e);
                        }
                        // The status is 2 only when the invoice loads, has a download_url, and
                        // that file exists in the attachment file service. A failed load leaves
                        // invoice null and counts as a main difference.
                        if(invoice != null && StringUtil.isNotEmpty((Object) invoice.get("download_url")) && FileServiceFactory.getAttachmentFileService().exists(invoice.getString("download_url"))){
                            dynamicObject.set("eafc_status", "2");
                        } else{
                            dynamicObject.set("eafc_main_differ",1);
                        }
                    }else{
                        dynamicObject.set("eafc_main_differ",1);
                    }

                }

            } else {
                // 删除操作
                dynamicObject.set("eafc_status", "6");

                // For invoices, a delete counts as 5 only when a base bill with data status 9
                // matches the unique id, the org and book type from paramMap, and the period.
                // Otherwise it stays 6. The period must be present here, because a null period
                // throws and the log is skipped.
                if("FP".equals(typeDto.getNumber())){
                    QFilter qFilter = new QFilter("eafc_uniqueid", "=", xmlDataMap.get("billid"))
                            .and("org", "=", paramMap.get("orgId"))
                            .and("eafc_book_type", "=", paramMap.get("bookType"))
                            .and(getPeriodFilter(xmlDataMap.get("period").toString()))
                            .and("eafc_data_stauts","=","9");
                    boolean exists = ORM.create().exists("eafc_base_bill", new QFilter[]{qFilter});
                    if (exists){
                        dynamicObject.set("eafc_status","5");
                    }
                } else{
                    dynamicObject.set("eafc_status", "5");
                }
            }

            // 状态为3或6时清空附件及关联状态
            if(EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(dynamicObject.getString("eafc_status")) || EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject.getString("eafc_status"))){
                dynamicObject.set("fpy_append_status", "");
                dynamicObject.set("fpy_refbill_status","");
            }
            // addnew maps to 1 and update to 2, ignoring case; every other flag, including delete,
            // maps to 3.
            dynamicObject.set("eafc_type", "addnew".equalsIgnoreCase(rearchflag) ? "1" : "update".equalsIgnoreCase(rearchflag) ? "2" : "3");
            // The short text is capped at 100 characters plus "...", so a 150-character log yields
            // 103 characters. The full text goes to fpy_desc_tag.
            dynamicObject.set("fpy_desc", logString.toString().length() <= 100 ? logString.toString() : logString.toString().substring(0,100)+"...");
            dynamicObject.set("fpy_desc_tag",logString.toString());
            dynamicObject.set("eafc_creator", paramMap.get("archivist"));
            dynamicObject.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }catch (Exception ex){
            LOGGER.error("保存详细日志失败,xmlDataMap:" + xmlDataMap,ex);
            paramMap.put("saveDetailLogFailed", Boolean.TRUE);
        }
    }


    /**
     * 字段超长截取
     */
    public static String truncateString(String str, int n) {
        // Null is returned unchanged. For example, ("abcdef", 4) gives "abcd".
        if(str == null || str.length() <= n) {
            return str;
        } else{
            return str.substring(0, n);
        }
    }


    /**
     * 保存发票详细日志
     */
    public void saveInvoiceDetailLog(List<JSONObject> invoiceJsons) {
        // An empty list makes get(0) throw; this is caught and logged, and nothing is saved. The
        // cache key uses the first element's batch number for every item.
        try {
            String invoiceKey = invoiceJsons.get(0).get("batchNumber") + "_invoice";
            List<DynamicObject> detailLogs = Lists.newArrayList();
            List<DynamicObject> updateDetailLogs = Lists.newArrayList();
            for (JSONObject invoiceJson : invoiceJsons) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_archive_detail_log", new QFilter[]{
                        new QFilter("eafc_batch_num", "=", invoiceJson.get("batchNumber")),
                        new QFilter("eafc_uniqueid", "=", invoiceJson.get("serialNo"))});
                // A new log is built only when addToSet returns 1 and no log exists yet for this
                // batch and serial number. If addToSet returns something else and no log exists,
                // the item is skipped and nothing is written for it. The set member is
                // invoiceId_invoiceCode_invoiceNo_serialNo, and 604800 is the expiry passed to the
                // cache.
                if (CacheHelper.addToSet(CacheDbEnum.EAFC, invoiceKey, new String[]{String.format("%s_%s_%s_%s", invoiceJson.get("invoiceId"), invoiceJson.getString("invoiceCode"), invoiceJson.getString("invoiceNo"), invoiceJson.getString("serialNo"))}, 604800) != 1 || dynamicObject != null) {
                    if (null != dynamicObject) {

                        String oldStatus = dynamicObject.getString("eafc_status");
                        String newStatus = StringUtil.isEmpty(invoiceJson.get("logString")) ? EafcArchiveDetailLogConstant.Status.VAR_2.getValue() : EafcArchiveDetailLogConstant.Status.VAR_3.getValue();
                        // Only logs still in status 3 are changed. A further error appends to the
                        // accumulated text. A clean result promotes the log to 2, clears
                        // main_differ and the texts, and refreshes the file code and sign.
                        if (EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(oldStatus)) {
                            if (EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(newStatus)) {
                                // The short text is cut again from the whole accumulated tag, not
                                // from the new part.
                                dynamicObject.set("fpy_desc_tag", dynamicObject.getString("fpy_desc_tag") + invoiceJson.get("logString"));
                                dynamicObject.set("fpy_desc", dynamicObject.getString("fpy_desc_tag").length() <= 100 ? dynamicObject.getString("fpy_desc_tag") : dynamicObject.getString("fpy_desc_tag").substring(0, 100) + "...");
                            } else {
                                // fastjson getLongValue returns 0 for a missing value, so the file
                                // code lookup is skipped when there is no invoice id.
                                if (invoiceJson.getLongValue("invoiceId") > 0L) {
                                    DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "eafc_file_code,eafc_file_sign", new QFilter[]{
                                            new QFilter("id", "=", invoiceJson.getLong("invoiceId"))});
                                    if (null != invoiceObj) {
                                        dynamicObject.set("eafc_file_code", invoiceObj.get("eafc_file_code"));
                                        dynamicObject.set("eafc_file_sign", invoiceObj.get("eafc_file_sign"));
                                    }
                                }
                                dynamicObject.set("eafc_status", EafcArchiveDetailLogConstant.Status.VAR_2.getValue());
                                dynamicObject.set("eafc_main_differ", 0);
                                dynamicObject.set("fpy_desc_tag", "");
                                dynamicObject.set("fpy_desc", "");
                            }
                            updateDetailLogs.add(dynamicObject);
                        }
                    }
                } else {
                    // Logs created here always have type 1 (addnew).
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
                    dynamicObject.set("eafc_billid", invoiceJson.get("invoiceId"));
                    dynamicObject.set("eafc_business", invoiceJson.get("business"));
                    dynamicObject.set("eafc_arcorg", invoiceJson.get("arcOrgId"));
                    dynamicObject.set("eafc_general_org", invoiceJson.get("generalOrg"));
                    dynamicObject.set("org", invoiceJson.get("orgId"));
                    dynamicObject.set("eafc_book_type", invoiceJson.get("bookType"));
                    dynamicObject.set("eafc_batch_num", invoiceJson.get("batchNumber"));
                    dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(invoiceJson.get("period") +""));
                    dynamicObject.set("eafc_period_new",PeriodUtils.formatPeriodNew(invoiceJson.get("period") +""));
                    if (invoiceJson.getLongValue("invoiceId") > 0L) {
                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "eafc_file_code,eafc_file_sign", new QFilter[]{
                                new QFilter("id", "=", invoiceJson.getLong("invoiceId"))});

                        if (null != invoiceObj) {

                            dynamicObject.set("eafc_file_code", invoiceObj.get("eafc_file_code"));
                            dynamicObject.set("eafc_file_sign", invoiceObj.get("eafc_file_sign"));

                        }
                    }
                    dynamicObject.set("eafc_source_system", invoiceJson.get("sourceSystem"));
                    if (StringUtil.isEmpty(invoiceJson.get("logString"))) {
                        dynamicObject.set("eafc_status", "2");
                    } else {
                        dynamicObject.set("eafc_status", "3");
                        dynamicObject.set("eafc_main_differ", 1);
                    }
                    dynamicObject.set("eafc_type", "1");
                    dynamicObject.set("fpy_desc_tag", StringUtil.isEmpty(invoiceJson.get("logString")) ? "" : invoiceJson.get("logString"));
                    dynamicObject.set("fpy_desc", dynamicObject.getString("fpy_desc_tag").length() <= 100 ? dynamicObject.getString("fpy_desc_tag") : dynamicObject.getString("fpy_desc_tag").substring(0, 100) + "...");
                    dynamicObject.set("eafc_creator", invoiceJson.get("archiveUser"));
                    dynamicObject.set("createtime", new Date());
                    dynamicObject.set("eafc_uniqueid", invoiceJson.getString("serialNo"));
                    detailLogs.add(dynamicObject);
                }
            }
            // New logs go through the save operation and updates through a plain update. Inserts
            // run first, and one exception aborts both.
            if (detailLogs.size() > 0)
                SaveServiceHelper.saveOperate("eafc_archive_detail_log", detailLogs.toArray(new DynamicObject[0]), OperateOption.create());
            if (updateDetailLogs.size() > 0)
                SaveServiceHelper.update(updateDetailLogs.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            LOGGER.error("保存发票详细日志失败", ex);
        }
    }



    /**
     * This copies XML values into the object, where fieldRelation maps each property name to its
     * key in xmlDataMap.
     */
    public void setDynamicObjectProperty(DynamicObject dynamicObject,
                                         Map<String,Object> xmlDataMap ,
                                         Map<String,String> fieldRelation) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            // A property with no mapping looks up a null key, so it is normally skipped. The
            // volume fields are never overwritten from the XML data.
            if (xmlDataMap.containsKey(fieldRelation.get(prop.getName()))
                    && !prop.getName().equals("eafc_volume_relationid")
                    && !prop.getName().equals("eafc_volume")
                    && !prop.getName().equals("eafc_volume_serial_no")) {
                if (prop instanceof DateTimeProp) {
                    dynamicObject.set(prop.getName(), DateUtils.parseDate(xmlDataMap.get(fieldRelation.get(prop.getName()))));
                } else if (prop instanceof DecimalProp) {
                    // 金额字段类型转换
                    if(StringUtil.isNotEmpty(xmlDataMap.get(fieldRelation.get(prop.getName())))){
                        try {
                            // DecimalFormat parses with the default locale and stops at the first
                            // character it cannot read. For example, "1,234.50" becomes 1234.5 and
                            // "12abc" becomes 12. A parse failure is only logged and leaves the
                            // field unchanged.
                            dynamicObject.set(prop.getName(), new DecimalFormat().parse(xmlDataMap.get(fieldRelation.get(prop.getName())).toString()).doubleValue());
                        } catch (ParseException e) {
                            LOGGER.error("DecimalFormat().parse error,"+fieldRelation.get(prop.getName())+":"+xmlDataMap.get(fieldRelation.get(prop.getName())),e);
                        }
                    } else{
                        // An empty amount is stored as zero rather than left unset.
                        dynamicObject.set(prop.getName(), new BigDecimal(0));
                    }
                } else {
                    dynamicObject.set(prop.getName(),xmlDataMap.get (fieldRelation.get(prop.getName())));
                }
            }
        }

        // The period is set after the field copy, so it overrides any mapped period field.
        if(StringUtil.isNotEmpty(xmlDataMap.get("period"))){
            dynamicObject.set("eafc_period",PeriodUtils.formatPeriod(xmlDataMap.get("period") +""));
            dynamicObject.set("eafc_period_new",PeriodUtils.formatPeriodNew(xmlDataMap.get("period") +""));
        }
        // A blank inspect status gets the default VAR_2 value; an existing value is kept.
        if(StringUtils.isEmpty(dynamicObject.getString("eafc_inspect_status"))){
            dynamicObject.set("eafc_inspect_status",EafcBaseBillConstant.InspectStatus.VAR_2.getValue());
        }
    }

}
