/*
 * Turns one migrated archive record into an accounting voucher with its entry lines. The record's
 * payload is a Base64-serialized map built from XML. Once the voucher has an id, the class files
 * the voucher and its attached documents. doAnalysis builds the unsaved voucher and leaves the box
 * number, secrecy level and retention period in the shared map. doAfterAnalysis decodes the
 * payload again and, in order, boxes the voucher, then saves each attached bill (with that bill's
 * own invoices), each bank receipt and each invoice, linking each to the voucher id and batch
 * number. Boxing runs under a distributed lock per archive org, book type and box number, and can
 * also put a waiting box on a shelf layer.
 */
package kd.eafc.collect.service.transfer.aws;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVoucherSoftBoxConstant;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;
import kd.eafc.common.enums.AWSTransferInvoiceTypeEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * aws档案迁移解析服务-记账凭证解析服务
 */
public class VoucherAnalysisService extends AbstractAnalysisService {

    /**
     * Every attachment path writes its failures both to this logger and to the file log through
     * saveFileLog or saveInvoiceFileLog.
     */
    private static final Log LOGGER = LogFactory.getLog(VoucherAnalysisService.class);

    /**
     * Builds the voucher header and entry rows from paths under 凭证信息 without saving it. The save
     * helpers called from doAfterAnalysis read eafc_encrypt_type and eafc_storage_period from the
     * map, and this method is what puts them there, so it must run first with the same map.
     */
    @Override
    protected DynamicObject doAnalysis(DynamicObject file, Map<String, Object> map) throws Exception {
        // A blank payload throws before any object is created, so an empty record yields no
        // voucher at all.
        String base64Data = file.getString("fpy_data_tag");
        if (StringUtil.isBlank(base64Data)) {
            throw new Exception("数据为空");
        }
        // The decoded object is cast unchecked to a map of XML tag names. Nested groups are
        // reached with slash paths such as "凭证信息/ID".
        Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64Data);
        //解析数据xml 创建单据
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("eafc_voucher");
        // Shared fields come from the map first, and the voucher-specific fields below are set
        // after them. The unique id joins getBusinessType() with the payload ID, the way bills and
        // receipts below use the "DY" and "HD" prefixes. That lets equal source IDs from different
        // record types stay distinct.
        setCommonField(voucher, map);
        //凭证唯一ID
        voucher.set("eafc_uniqueid", getBusinessType() + MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/ID"));
        //期属
        voucher.set("eafc_period", PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/期属")));
        // Both period fields come from the same 期属 value, formatted by two different PeriodUtils
        // methods. A change to the source path has to be made in both calls.
        voucher.set("eafc_period_new", PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/期属")));
        //凭证字
        voucher.set("eafc_voucher_type", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/凭证字"));
        //凭证号
        voucher.set("eafc_vouchernum", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/凭证号"));
        //档案号
        voucher.set("eafc_archivenum", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/档案号"));
        //制单人
        voucher.set("eafc_creater", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/制单人"));
        //审核人
        voucher.set("eafc_auditing", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/审核人"));
        //核算单位
        voucher.set("eafc_org_name", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/核算单位"));
        //过账日期
        voucher.set("eafc_posting_date", DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/过账日期")));
        //参考信息
        voucher.set("eafc_desc", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/参考信息"));
        //归档人
        voucher.set("eafc_register", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/归档人"));
        //归档时间
        voucher.set("eafc_register_time", DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/归档时间")));
        //存储形式
        voucher.set("eafc_entity_status", getEntityStatus(MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/存储形式")));
        //密级
        voucher.set("eafc_encrypt_type", getEncryptType(file.getString("fpy_encrypttype")));
        //保存期限
        voucher.set("eafc_storage_period", getStoragePeriod(file.getString("fpy_storageperiod")));

        // These entries carry voucher-level values to doAfterAnalysis. processBox does not use
        // this box number; it reads 盒子编号 again from whatever XML node it is given.
        map.put("eafc_box_no", MapPathQuery.getValueByPath(dataXmlMap, "凭证信息/盒子编号"));
        // This is the same mapping stored on the voucher, computed again from the file record.
        // Bills, bank receipts and invoices saved later copy these two values from the map, so
        // they always inherit the voucher's secrecy level and retention period rather than reading
        // their own.
        map.put("eafc_encrypt_type", getEncryptType(file.getString("fpy_encrypttype")));
        map.put("eafc_storage_period", getStoragePeriod(file.getString("fpy_storageperiod")));

        // Rows are created with the collection's own element type so they match the entry schema
        // of eafc_voucher.
        DynamicObjectCollection voucherItems = voucher.getDynamicObjectCollection("eafc_entryentity");
        DynamicObjectType itemObjectType = voucherItems.getDynamicObjectType();
        // When the payload has no 分录详细信息 nodes, the voucher is returned with an empty entry
        // collection.
        List<Map<String, Object>> itemXmlList = MapPathQuery.getListByPath(dataXmlMap, "凭证信息/分录信息/分录详细信息");
        for (Map<String, Object> itemXml : itemXmlList) {
            // Each XML entry becomes one row. Debit and credit text goes through strToDouble,
            // while the other fields are copied as read.
            DynamicObject voucherItem = new DynamicObject(itemObjectType);
            //科目代码
            voucherItem.set("eafc_account_code", MapPathQuery.getValueByPath(itemXml, "科目代码"));
            //科目名称
            voucherItem.set("eafc_account_name", MapPathQuery.getValueByPath(itemXml, "科目名称"));
            //核算维度
            voucherItem.set("eafc_account_dimensions", MapPathQuery.getValueByPath(itemXml, "核算维度"));
            //借方金额
            voucherItem.set("eafc_debit", strToDouble(MapPathQuery.getValueByPath(itemXml, "借方金额")));
            //贷方金额
            voucherItem.set("eafc_credit", strToDouble(MapPathQuery.getValueByPath(itemXml, "贷方金额")));
            //摘要
            voucherItem.set("eafc_abstract", MapPathQuery.getValueByPath(itemXml, "摘要"));
            // Rows are appended in XML order, so entry order follows the source document.
            voucherItems.add(voucherItem);
        }
        // The voucher leaves this method unsaved. The id that later reaches doAfterAnalysis as
        // billId is what the link rows store as eafc_voucherid.
        return voucher;
    }


    /**
     * Runs after the voucher has an id. The voucher is boxed first, then the three attachment
     * kinds are saved in a fixed order. Each helper catches failures per item, so one bad
     * attachment does not stop the rest.
     */
    @Override
    protected void doAfterAnalysis(DynamicObject file, Map<String, Object> map, Object billId) {
        // The payload is decoded again from the same field, with no blank check here. The voucher
        // is boxed from the first element of the 凭证信息 list, and an empty list makes get(0) throw.
        // That call sits outside any try block, so an exception from voucher boxing leaves the
        // method before any attachment is saved.
        Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(file.getString("fpy_data_tag"));
        //处理装盒
        processBox(MapPathQuery.getListByPath(dataXmlMap, "凭证信息").get(0), map, billId, false);
        //保存附属表 单据
        saveVoucherBill(dataXmlMap, map, billId);
        //保存附属表 银行回单
        saveVoucherBank(dataXmlMap, map, billId);
        //保存附属表 发票
        saveVoucherInvoice(dataXmlMap, map, billId);
    }


    /**
     * 保存附属单据 单据
     *
     * @param dataXmlMap xml中的业务数据
     * @param map        业务数据
     * @param voucherId  凭证单据id
     */
    private void saveVoucherBill(Map<String, Object> dataXmlMap, Map<String, Object> map, Object voucherId) {
        // The business type id for bills is looked up by number "DY". get(0) needs at least one
        // match, and the result is unboxed as a Long.
        long businessTypeId = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"DY"}).get(0);
        List<Map<String, Object>> list = MapPathQuery.getListByPath(dataXmlMap, "单据信息/单据详细信息");
        // Each 单据详细信息 node is handled on its own. A failure anywhere inside the try block is
        // logged for that bill, and the loop moves on to the next one.
        for (Map<String, Object> billXml : list) {
            // The object is created outside the try block so the catch can still write a file log
            // entry for it when a later step fails.
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eafc_bill");
            try {
                setCommonField(bill, map);
                bill.set("eafc_business", businessTypeId);
                //以DY开头的唯一ID
                bill.set("eafc_uniqueid", "DY" + MapPathQuery.getValueByPath(billXml, "单据主体/ID"));
                //期属
                bill.set("eafc_period", PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(billXml, "单据主体/期属")));
                // Bill fields sit one level down, under 单据主体, unlike bank receipts, whose fields
                // are read at the top of each node.
                bill.set("eafc_period_new", PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(billXml, "单据主体/期属")));
                //单据类型
                bill.set("eafc_billname", MapPathQuery.getValueByPath(billXml, "单据主体/单据类型"));
                //单据编号
                bill.set("eafc_billno", MapPathQuery.getValueByPath(billXml, "单据主体/单据编号"));
                //核算单位
                bill.set("eafc_voucherorgname", MapPathQuery.getValueByPath(billXml, "单据主体/核算单位"));
                //单据金额
                bill.set("eafc_amount", strToDouble(MapPathQuery.getValueByPath(billXml, "单据主体/单据金额")));
                //制单人
                bill.set("eafc_creater", MapPathQuery.getValueByPath(billXml, "单据主体/制单人"));
                //事由
                bill.set("eafc_desc", MapPathQuery.getValueByPath(billXml, "单据主体/事由"));
                //归档人
                bill.set("eafc_register", MapPathQuery.getValueByPath(billXml, "单据主体/归档人"));
                //归档时间
                bill.set("eafc_register_time", DateUtils.parseDate(MapPathQuery.getValueByPath(billXml, "单据主体/归档时间")));
                //存储形式
                bill.set("eafc_entity_status", getEntityStatus(MapPathQuery.getValueByPath(billXml, "单据主体/存储形式")));
                //密级
                bill.set("eafc_encrypt_type", map.get("eafc_encrypt_type"));
                //保存期限
                bill.set("eafc_storage_period", map.get("eafc_storage_period"));
                //影像附件
                insertAppend(bill, MapPathQuery.getListByPath(billXml, "单据主体/文件信息/文件详细信息"), map);
                //保存单据
                OperationResult result = SaveServiceHelper.saveOperate("eafc_bill",
                        new DynamicObject[]{bill}, OperateOption.create());
                // A failed save is turned into an exception carrying the operation's error text.
                // The catch below then records that text in the file log.
                if (!result.isSuccess()) {
                    LOGGER.info("保存单据失败:{}", getErrorInfo(result));
                    throw new Exception(getErrorInfo(result));
                }
                //保存文件日志
                saveFileLog(bill, map, "");
                // Only one object was saved, so the first success primary key is the new bill's
                // id. That id is used for boxing, the link row and the bill's invoices.
                Object billId = result.getSuccessPkIds().get(0);
                //处理装盒
                processBox(MapPathQuery.getListByPath(billXml, "单据主体").get(0), map, billId, false);
                //保存附属表
                DynamicObject voucherBill = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                // This link row ties the bill to the voucher, with the batch number kept beside
                // the pair.
                voucherBill.set("eafc_voucherid", voucherId);
                voucherBill.set("eafc_billid", billId);
                voucherBill.set("eafc_batchnum", map.get("batchNum"));
                // The bill's own invoices are saved next, from the bill's XML node, and linked to
                // the bill rather than the voucher.
                SaveServiceHelper.save(new DynamicObject[]{voucherBill});
                //保存单据附属 发票
                saveBillInvoice(billXml, map, billId);
            } catch (Exception e) {
                // An exception after the save succeeded, for example from boxing or the link row,
                // leaves the bill saved but still writes an error entry for it.
                LOGGER.error("保存单据失败:{}", e.getMessage());
                saveFileLog(bill, map, e.getMessage());
            }
        }
    }


    /**
     * 保存附属 银行回单表
     *
     * @param dataXmlMap xml中的业务数据
     * @param map        业务数据
     * @param voucherId  凭证单据id
     */
    private void saveVoucherBank(Map<String, Object> dataXmlMap, Map<String, Object> map, Object voucherId) {
        // Same flow as the bill path, but for bank receipts of business type "HD". There is no
        // nested invoice step, and each receipt is linked directly to the voucher.
        long businessTypeId = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"HD"}).get(0);
        List<Map<String, Object>> list = MapPathQuery.getListByPath(dataXmlMap, "银行回单信息/银行回单详细信息");
        for (Map<String, Object> bankXml : list) {
            // Created outside the try block so the catch can log this receipt when any later step
            // fails.
            DynamicObject bankReceipt = BusinessDataServiceHelper.newDynamicObject("eafc_bank_receipt");
            try {
                setCommonField(bankReceipt, map);
                bankReceipt.set("eafc_business", businessTypeId);
                //以HD开头的唯一ID
                bankReceipt.set("eafc_uniqueid", "HD" + MapPathQuery.getValueByPath(bankXml, "ID"));
                //期属
                bankReceipt.set("eafc_period", PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(bankXml, "期属")));
                // Receipt fields sit directly on each 银行回单详细信息 node. For that reason processBox
                // below is given the node itself.
                bankReceipt.set("eafc_period_new", PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(bankXml, "期属")));
                //回单编号
                bankReceipt.set("eafc_bank_no", MapPathQuery.getValueByPath(bankXml, "回单编号"));
                //收款人户名
                bankReceipt.set("eafc_payeename", MapPathQuery.getValueByPath(bankXml, "收款人户名"));
                //收款人账号
                bankReceipt.set("eafc_payeeaccount", MapPathQuery.getValueByPath(bankXml, "收款人账号"));
                //收款人开户行
                bankReceipt.set("eafc_payeebank", MapPathQuery.getValueByPath(bankXml, "收款人开户行"));
                //付款人户名
                bankReceipt.set("eafc_paymentname", MapPathQuery.getValueByPath(bankXml, "付款人户名"));
                //付款人账号
                bankReceipt.set("eafc_paymentaccount", MapPathQuery.getValueByPath(bankXml, "付款人账号"));
                //付款人开户行
                bankReceipt.set("eafc_paymentbank", MapPathQuery.getValueByPath(bankXml, "付款人开户行"));
                //交易日期
                bankReceipt.set("eafc_tradedate", MapPathQuery.getValueByPath(bankXml, "交易日期"));
                //交易类型
                bankReceipt.set("eafc_tradetype", MapPathQuery.getValueByPath(bankXml, "交易类型"));
                //金额
                bankReceipt.set("eafc_amount", strToDouble(MapPathQuery.getValueByPath(bankXml, "金额")));
                //银行流水号
                bankReceipt.set("eafc_tradeid", MapPathQuery.getValueByPath(bankXml, "银行流水号"));
                //币种
                bankReceipt.set("eafc_currencyfield", MapPathQuery.getValueByPath(bankXml, "币种"));
                //摘要
                bankReceipt.set("eafc_desc", MapPathQuery.getValueByPath(bankXml, "摘要"));
                //归档人
                bankReceipt.set("eafc_register", MapPathQuery.getValueByPath(bankXml, "归档人"));
                //归档时间
                bankReceipt.set("eafc_register_time", DateUtils.parseDate(MapPathQuery.getValueByPath(bankXml, "归档时间")));
                //存储形式
                bankReceipt.set("eafc_entity_status", getEntityStatus(MapPathQuery.getValueByPath(bankXml, "存储形式")));
                //密级
                bankReceipt.set("eafc_encrypt_type", map.get("eafc_encrypt_type"));
                //保存期限
                bankReceipt.set("eafc_storage_period", map.get("eafc_storage_period"));
                //影像附件
                insertAppend(bankReceipt, MapPathQuery.getListByPath(bankXml, "文件信息/文件详细信息"), map);
                //保存回单
                OperationResult result = SaveServiceHelper.saveOperate("eafc_bank_receipt",
                        new DynamicObject[]{bankReceipt}, OperateOption.create());
                // A failed save becomes an exception with the operation's error text, which the
                // catch writes to the file log.
                if (!result.isSuccess()) {
                    LOGGER.info("保存回单失败:{}", getErrorInfo(result));
                    throw new Exception(getErrorInfo(result));
                }
                //保存文件日志
                saveFileLog(bankReceipt, map, "");
                // The first success primary key is the saved receipt's id. It is used to box the
                // receipt and to link it to the voucher.
                Object bankId = result.getSuccessPkIds().get(0);
                //处理装盒
                processBox(bankXml, map, bankId, false);
                //保存附属表 银行回单
                DynamicObject voucherBank = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                voucherBank.set("eafc_voucherid", voucherId);
                voucherBank.set("eafc_bankreceiptid", bankId);
                voucherBank.set("eafc_batchnum", map.get("batchNum"));
                // The link row holds voucher id, receipt id and batch number.
                SaveServiceHelper.save(new DynamicObject[]{voucherBank});
            } catch (Exception e) {
                // The loop goes on with the next receipt after logging. A receipt that was already
                // saved stays saved.
                LOGGER.error("保存回单失败:{}", e.getMessage());
                saveFileLog(bankReceipt, map, e.getMessage());
            }
        }
    }


    /**
     * 保存附属发票
     *
     * @param dataXmlMap xml中的业务数据
     * @param map        业务数据
     * @param voucherId  凭证单据id
     */
    private void saveVoucherInvoice(Map<String, Object> dataXmlMap, Map<String, Object> map, Object voucherId) {
        // Saves the invoices listed directly under the voucher's payload and links each one to the
        // voucher. Invoices use their own field names, such as serial_no and download_url, and
        // their own file-log call.
        long businessTypeId = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0);
        List<Map<String, Object>> list = MapPathQuery.getListByPath(dataXmlMap, "发票信息/发票详细信息");
        for (Map<String, Object> invoiceXml : list) {
            // Created outside the try block so saveInvoiceFileLog in the catch can refer to it.
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("eafc_invoice");
            try {
                setCommonField(invoice, map);
                // The invoice type is mapped from its description through
                // AWSTransferInvoiceTypeEnum. If the lookup yields null, getCode throws, and the
                // catch logs the failure for this invoice only.
                invoice.set("eafc_business", businessTypeId);
                //发票流水号
                invoice.set("serial_no", MapPathQuery.getValueByPath(invoiceXml, "发票流水号"));
                //发票号码
                invoice.set("invoice_no", MapPathQuery.getValueByPath(invoiceXml, "发票号码"));
                //发票代码
                invoice.set("invoice_code", MapPathQuery.getValueByPath(invoiceXml, "发票代码"));
                //发票类型
                invoice.set("invoice_type", AWSTransferInvoiceTypeEnum.getInputInvoiceTypeEnumByDesc(MapPathQuery.getValueByPath(invoiceXml, "发票类型")).getCode());
                //发票日期
                invoice.set("invoice_date", DateUtils.parseDate(MapPathQuery.getValueByPath(invoiceXml, "发票日期")));
                //销方税号
                invoice.set("saler_tax_no", MapPathQuery.getValueByPath(invoiceXml, "销方税号"));
                //销方名称
                invoice.set("saler_name", MapPathQuery.getValueByPath(invoiceXml, "销方名称"));
                //价税合计
                invoice.set("total_amount", strToDouble(MapPathQuery.getValueByPath(invoiceXml, "价税合计")));
                //税额
                invoice.set("total_tax_amount", strToDouble(MapPathQuery.getValueByPath(invoiceXml, "税额")));
                //存储形式
                invoice.set("eafc_entity_status", getEntityStatus(MapPathQuery.getValueByPath(invoiceXml, "存储形式")));
                //密级
                invoice.set("eafc_encrypt_type", map.get("eafc_encrypt_type"));
                //保存期限
                invoice.set("eafc_storage_period", map.get("eafc_storage_period"));
                //文件路径
                String fileUrl = MapPathQuery.getValueByPath(invoiceXml, "文件详细信息/文件路径");
                //从fpy_aws_transfer_file中获取文件路径
                DynamicObject fileObj = QueryServiceHelper.queryOne("fpy_aws_transfer_file", "fpy_filepath", new QFilter[]{
                        new QFilter("fpy_batchnum", "=", map.get("batchNum")),
                        new QFilter("fpy_zipfilepath", "=", fileUrl)
                });
                // The path in the XML is first looked up as a zip-relative path in this batch's
                // transfer-file records, and the stored file path is used when a record exists.
                // Otherwise a leading slash is added; for example "a/b.pdf" becomes "/a/b.pdf".
                if (null != fileObj) {
                    fileUrl = fileObj.getString("fpy_filepath");
                } else {
                    fileUrl = "/" + fileUrl;
                }
                // The file must exist in the attachment file service before anything is saved. A
                // missing file throws, and the invoice is logged as failed and never saved.
                if (!FileServiceFactory.getAttachmentFileService().exists(fileUrl)) {
                    throw new Exception("发票源文件不存在:" + fileUrl);
                }
                // The resolved path, not the raw XML value, is what gets stored.
                invoice.set("download_url", fileUrl);
                //保存发票
                OperationResult result = SaveServiceHelper.saveOperate("eafc_invoice",
                        new DynamicObject[]{invoice}, OperateOption.create());
                // A failed save becomes an exception so the catch records the operation's error
                // text.
                if (!result.isSuccess()) {
                    LOGGER.info("保存发票失败:{}", getErrorInfo(result));
                    throw new Exception(getErrorInfo(result));
                }
                //保存文件日志
                saveInvoiceFileLog(invoice, map, "");
                // The first success primary key is the new invoice's id. It is boxed with
                // isInvoice set to true, so it is loaded as eafc_invoice inside processBox.
                Object invoiceId = result.getSuccessPkIds().get(0);
                //处理装盒
                processBox(invoiceXml, map, invoiceId, true);
                //保存附属表 发票
                DynamicObject voucherInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                voucherInvoice.set("eafc_voucherid", voucherId);
                voucherInvoice.set("eafc_invoiceid", invoiceId);
                voucherInvoice.set("eafc_batchnum", map.get("batchNum"));
                // The link row holds voucher id, invoice id and batch number.
                SaveServiceHelper.save(new DynamicObject[]{voucherInvoice});
            } catch (Exception e) {
                // Failures are logged per invoice, and the loop continues with the next one.
                LOGGER.error("保存发票失败:{}", e.getMessage());
                saveInvoiceFileLog(invoice, map, e.getMessage());
            }
        }
    }


    /**
     * 保存附属 单据 发票表
     *
     * @param dataXmlMap xml中的业务数据
     * @param map        业务数据
     * @param billId     单据id
     */
    private void saveBillInvoice(Map<String, Object> dataXmlMap, Map<String, Object> map, Object billId) {
        // Same steps as saveVoucherInvoice, but dataXmlMap here is one bill's XML node, and each
        // invoice is linked to that bill through eafc_bill_invoice instead of to the voucher.
        long businessTypeId = (Long) VolumeUtil.getBusinessIdByNumber(new String[]{"FP"}).get(0);
        List<Map<String, Object>> list = MapPathQuery.getListByPath(dataXmlMap, "发票信息/发票详细信息");
        for (Map<String, Object> invoiceXml : list) {
            // Created outside the try block so the catch can log this invoice on failure.
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("eafc_invoice");
            try {
                setCommonField(invoice, map);
                invoice.set("eafc_business", businessTypeId);
                //发票流水号
                invoice.set("serial_no", MapPathQuery.getValueByPath(invoiceXml, "发票流水号"));
                //发票号码
                invoice.set("invoice_no", MapPathQuery.getValueByPath(invoiceXml, "发票号码"));
                //发票代码
                invoice.set("invoice_code", MapPathQuery.getValueByPath(invoiceXml, "发票代码"));
                //发票类型
                invoice.set("invoice_type", AWSTransferInvoiceTypeEnum.getInputInvoiceTypeEnumByDesc(MapPathQuery.getValueByPath(invoiceXml, "发票类型")).getCode());
                //发票日期
                invoice.set("invoice_date", DateUtils.parseDate(MapPathQuery.getValueByPath(invoiceXml, "发票日期")));
                //销方税号
                invoice.set("saler_tax_no", MapPathQuery.getValueByPath(invoiceXml, "销方税号"));
                //销方名称
                invoice.set("saler_name", MapPathQuery.getValueByPath(invoiceXml, "销方名称"));
                //价税合计
                invoice.set("total_amount", strToDouble(MapPathQuery.getValueByPath(invoiceXml, "价税合计")));
                //税额
                invoice.set("total_tax_amount", strToDouble(MapPathQuery.getValueByPath(invoiceXml, "税额")));

                //存储形式
                invoice.set("eafc_entity_status", getEntityStatus(MapPathQuery.getValueByPath(invoiceXml, "存储形式")));
                //密级
                invoice.set("eafc_encrypt_type", map.get("eafc_encrypt_type"));
                //保存期限
                invoice.set("eafc_storage_period", map.get("eafc_storage_period"));
                //文件路径
                String fileUrl = MapPathQuery.getValueByPath(invoiceXml, "文件详细信息/文件路径");
                //从fpy_aws_transfer_file中获取文件路径
                DynamicObject fileObj = QueryServiceHelper.queryOne("fpy_aws_transfer_file", "fpy_filepath", new QFilter[]{
                        new QFilter("fpy_batchnum", "=", map.get("batchNum")),
                        new QFilter("fpy_zipfilepath", "=", fileUrl)
                });
                // Path resolution matches the voucher-invoice path: the batch's transfer-file
                // record wins, otherwise a slash is prefixed to the XML path.
                if (null != fileObj) {
                    fileUrl = fileObj.getString("fpy_filepath");
                } else {
                    fileUrl = "/" + fileUrl;
                }
                // A missing source file fails this invoice before it is saved.
                if (!FileServiceFactory.getAttachmentFileService().exists(fileUrl)) {
                    throw new Exception("发票源文件不存在:" + fileUrl);
                }
                invoice.set("download_url", fileUrl);
                //保存发票
                OperationResult result = SaveServiceHelper.saveOperate("eafc_invoice",
                        new DynamicObject[]{invoice}, OperateOption.create());
                // A failed save is turned into an exception for the catch to record.
                if (!result.isSuccess()) {
                    LOGGER.info("保存发票失败:{}", getErrorInfo(result));
                    throw new Exception(getErrorInfo(result));
                }
                //保存文件日志
                saveInvoiceFileLog(invoice, map, "");
                // The first success primary key is the invoice id used for boxing and the link
                // row.
                Object invoiceId = result.getSuccessPkIds().get(0);
                //处理装盒
                processBox(invoiceXml, map, invoiceId, true);
                //保存附属表 发票
                DynamicObject billInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                billInvoice.set("eafc_billid", billId);
                billInvoice.set("eafc_invoiceid", invoiceId);
                billInvoice.set("eafc_batchnum", map.get("batchNum"));
                // The link row pairs the bill id with the invoice id and the batch number.
                SaveServiceHelper.save(new DynamicObject[]{billInvoice});
            } catch (Exception e) {
                // A failure is logged for this invoice, and the bill's remaining invoices are
                // still processed.
                LOGGER.error("保存发票失败:{}", e.getMessage());
                saveInvoiceFileLog(invoice, map, e.getMessage());
            }
        }
    }




    /**
     * Supplies the prefix of the voucher unique id in doAnalysis.
     */
    @Override
    protected String getBusinessType() {
        return AWSTransferBusinessTypeEnum.VOUCHER.getAwsBusinessType();
    }


    /**
     * Puts a saved archive item into the box named by 盒子编号 in its XML node. The box is created if
     * it does not exist, or its bill count is raised by one if it does. The method then writes the
     * box back onto the item, adds a bill-box row once per item and box, and shelves or refreshes
     * the box when 存储位置 is given. With a blank box number it does nothing.
     */
    private void processBox(Map<String, Object> dataXmlMap, Map<String, Object> map, Object billId, boolean isInvoice) {
        String boxNo = MapPathQuery.getValueByPath(dataXmlMap, "盒子编号");
        if (StringUtil.isNotBlank(boxNo)) {
            // Items other than invoices are loaded through eafc_base_bill. The archive org and
            // book type read below must already be set on the saved item, or the lock key and
            // filter lookups fail.
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, !isInvoice ? "eafc_base_bill" : "eafc_invoice");
            // The lock key is built from org number, book type number and box number. Concurrent
            // callers on the same box therefore wait for each other while they read and update the
            // box's count, serial numbers and mask.
            DLock lock = DLock.create(String.format("doAfterAnalysis-%s-%s-%s",
                    billObj.getString("eafc_arcorg.number"),
                    billObj.getString("eafc_book_type.number"),
                    boxNo));
            // Everything up to the finally block runs under the lock, and the finally block
            // releases it even when a step throws.
            lock.lock();
            try {
                // A box is identified by archive org id, book type id and box number together. The
                // same number under another org or book type is a different box.
                QFilter filter = new QFilter("eafc_arcorg.id", "=", billObj.getDynamicObject("eafc_arcorg").get("id"))
                        .and("eafc_book_type.id", "=", billObj.getDynamicObject("eafc_book_type").get("id"))
                        .and("eafc_box_num", "=", boxNo);
                // Only the listed fields are loaded. A field left out of this list would not be
                // available on boxObj below.
                DynamicObject boxObj = BusinessDataServiceHelper.loadSingle("eafc_voucher_soft_box", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_box_name,eafc_volume,eafc_book,eafc_org,eafc_book_type,eafc_storage_period,eafc_business,eafc_year,eafc_month,eafc_billnumrange,eafc_daterange_s,eafc_daterange_e,eafc_encrypt_type,eafc_billcount,eafc_pagecount,eafc_userate,eafc_box_status,eafc_mask,eafc_volume_pk,eafc_used_capacity,eafc_capacity,eafc_box_num,eafc_boxwidth,eafc_shelf_location_obj,eafc_arcorg",  filter.toArray());
                if (boxObj == null) {
                    // The id is generated before the save so it can be written onto the item and
                    // the bill-box row right after.
                    boxObj = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_soft_box");
                    boxObj.set("id", DBServiceHelper.genLongIds("tk_eafc_voucher_soft_box", 1)[0]);
                    // 成套单位
                    boxObj.set("eafc_arcorg", billObj.get("eafc_arcorg"));
                    // 单套单位
                    boxObj.set("eafc_general_org", EafcOrgUtil.queryGeneralOrgById(billObj.getLong("eafc_arcorg.id")));
                    // 账簿
                    boxObj.set("eafc_book_type", billObj.get("eafc_book_type"));
                    // 业务类型
                    boxObj.set("eafc_business", billObj.get("eafc_business"));
                    // 题名
                    boxObj.set("eafc_box_name", StringUtil.defaultIfBlank(MapPathQuery.getValueByPath(dataXmlMap, "盒子题名"), billObj.getString("eafc_file_sign")));
                    // 盒子编号
                    boxObj.set("eafc_box_num", boxNo);
                    // 盒脊宽度
                    boxObj.set("eafc_boxwidth", EafcVoucherSoftBoxConstant.Boxwidth.VAR_1.getValue());
                    //档案年度
                    if (!isInvoice) {
                        // Year and month come from the first item that opens the box, and only
                        // when that item is not an invoice.
                        boxObj.set("eafc_year", billObj.get("eafc_arc_year"));
                        //档案期间
                        boxObj.set("eafc_month", billObj.get("eafc_arc_month"));
                    }
                    // 密级
                    boxObj.set("eafc_encrypt_type", map.get("eafc_encrypt_type"));
                    //保管期限
                    boxObj.set("eafc_storage_period", map.get("eafc_storage_period"));
                    // 盒子来源
                    boxObj.set("eafc_box_source", EafcVoucherSoftBoxConstant.BoxSource.VAR_2.getValue());
                    // 盒子状态（待上架）
                    boxObj.set("eafc_box_status", EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue());
                    // The box is created as waiting for a shelf, which is the status the shelving
                    // branch below checks for.
                    SaveServiceHelper.save(new DynamicObject[]{boxObj});
                } else {
                    // 文件数量 +1
                    boxObj.set("eafc_billcount", boxObj.getInt("eafc_billcount") + 1);
                    // Every later item put into an existing box adds one to eafc_billcount.
                    SaveServiceHelper.update(new DynamicObject[]{boxObj});
                }
                // 盒子编号赋值回档案本身
                billObj.set("eafc_box_no", boxNo);
                // The item gets both the box number and the box id, and the item's status moves to
                // boxed.
                billObj.set("eafc_box", boxObj.get("id"));
                // 盒子状态（已装盒）
                billObj.set("modifytime", new Date());
                billObj.set("eafc_box_status", EafcBaseBillConstant.BoxStatus.VAR_3.getValue());
                // The file status is changed only for items loaded as eafc_base_bill.
                if (!isInvoice) {
                    billObj.set("eafc_file_status", EafcBaseBillConstant.FileStatus.VAR_3.getValue());
                }
                // The boxing user is the user of the current request context. The boxing time is
                // parsed from 装盒时间 in this item's XML node.
                billObj.set("fpy_box_user",RequestContext.get().getUserId());//装盒人
                billObj.set("fpy_box_date",DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "装盒时间")));//装盒时间
                // The serial number is the current time in milliseconds.
                billObj.set("fpy_box_serial", System.currentTimeMillis());//装盒流水号
                // The shelf location is copied only when the box already has one at this point.
                if (null != boxObj.get("eafc_shelf_location_obj")) {
                    billObj.set("eafc_shelf_location_obj", boxObj.get("eafc_shelf_location_obj"));//存储位置
                }
                // After the save, syncBaseBillData is called with the saved object.
                SaveServiceHelper.save(new DynamicObject[]{billObj});
                // 同步档案自身信息
                VolumeUtil.syncBaseBillData(new DynamicObject[]{billObj});
                // 校验档案和盒子编号数据是否存在
                if (!QueryServiceHelper.exists("eafc_bill_box", new QFilter[]{
                        new QFilter("eafc_bill_uniid", "=", !isInvoice ? billObj.getString("eafc_uniqueid") : billObj.getString("serial_no")),
                        new QFilter("eafc_box_num", "=", boxNo)})) {
                    //装盒主表id 非档案主键id
                    QFilter qFilter = new QFilter("eafc_boxid", "=", boxObj.getLong("id"));
                    // This branch runs only when no bill-box row exists yet for this item's unique
                    // id and box number, so boxing the same item twice adds no second row. The
                    // next serial number is one more than the rows already in the box; 0 rows give
                    // 1, and 3 rows give 4.
                    DynamicObject[] boxBill = BusinessDataServiceHelper.load("eafc_bill_box",
                            "eafc_boxid,eafc_box_serialno",qFilter.toArray());

                    // This row records the item's membership in the box, copying the box's number,
                    // title and shelf location.
                    DynamicObject billBox = BusinessDataServiceHelper.newDynamicObject("eafc_bill_box");
                    billBox.set("eafc_billid", billObj.getLong("id"));
                    billBox.set("eafc_business", billObj.getDynamicObject("eafc_business"));
                    // 软件装盒主表id
                    billBox.set("eafc_boxid", boxObj.getLong("id"));
                    // 档案唯一id
                    billBox.set("eafc_bill_uniid", !isInvoice ? billObj.getString("eafc_uniqueid") : billObj.getString("serial_no"));
                    // 盒子编号
                    billBox.set("eafc_box_num", boxObj.getString("eafc_box_num"));
                    // 盒子题名
                    billBox.set("eafc_box_name", boxObj.getString("eafc_box_name"));
                    // The serial uses the current time, taken separately from the one written on
                    // the item.
                    billBox.set("fpy_box_serial", System.currentTimeMillis());//装盒流水号
                    billBox.set("fpy_box_user",RequestContext.get().getUserId());//装盒人
                    billBox.set("fpy_box_date",billObj.getDate("fpy_box_date"));//装盒时间
                    // This number is the item's position in the box, counted from the rows loaded
                    // above while the lock was held.
                    billBox.set("eafc_box_serialno",boxBill.length==0 ? 1 : boxBill.length+1);
                    if (null != boxObj.get("eafc_shelf_location_obj")) {
                        billBox.set("eafc_shelf_location_obj", boxObj.get("eafc_shelf_location_obj"));
                    }
                    // Saved before the mask is updated, so a failure while updating the mask still
                    // leaves the row in place.
                    SaveServiceHelper.save(new DynamicObject[]{billBox});

                    // 备注：【AWS档案迁移】包含：+业务类型名称
                    StringBuilder maskSb = new StringBuilder();
                    // The mask lists the business type names held in the box. An empty mask starts
                    // as "【AWS档案迁移】包含：A" for business name A.
                    if (StringUtil.isEmpty(boxObj.getString("eafc_mask"))) {
                        maskSb.append("【AWS档案迁移】包含：").append(billObj.getString("eafc_business.name"));
                    } else if (!boxObj.getString("eafc_mask").contains(billObj.getString("eafc_business.name"))) {
                        // A name not yet in the mask is appended after "、"; for example "…包含：A"
                        // becomes "…包含：A、B". The check is a substring match.
                        maskSb.append(boxObj.getString("eafc_mask"))
                                .append("、")
                                .append(billObj.getString("eafc_business.name"));
                    } else {
                        // A name already present leaves the mask unchanged.
                        maskSb.append(boxObj.getString("eafc_mask"));
                    }
                    boxObj.set("eafc_mask", maskSb.toString());
                    // The box is updated even when the mask text is unchanged.
                    SaveServiceHelper.update(new DynamicObject[]{boxObj});
                }

                // Shelving runs after the box and its rows are written, and it stays inside the
                // same lock.
                String shelfLocation = MapPathQuery.getValueByPath(dataXmlMap, "存储位置");
                if (StringUtil.isNotBlank(shelfLocation)) {
                    // The shelf layer is matched by a number that ends with the 存储位置 text and by
                    // enable "1". When no layer matches, nothing is shelved.
                    DynamicObject floorConfigBase = BusinessDataServiceHelper.loadSingle("eafc_floor_config_base", new QFilter[]{
                            new QFilter("number", "like", "%" + shelfLocation),
                            new QFilter("enable", "=", "1")
                    });
                    // Only a box still waiting for a shelf is placed. A box that is already
                    // shelved just has its description refreshed in the layer and shelf entries.
                    if (null != floorConfigBase) {
                        //判断盒子是否上架
                        if (EafcVoucherSoftBoxConstant.BoxStatus.VAR_2.getValue().equals(boxObj.getString("eafc_box_status"))) {
                            //判断层节是否禁用(禁用不允许上架)
                            if ("2".equals(floorConfigBase.getString("enable"))) {
                                LOGGER.info("层节容量已被禁用", shelfLocation);
                            }
                            //判断层节是否已满
                            else if (floorConfigBase.getLong("eafc_box_used") < floorConfigBase.getLong("eafc_box_total") && !"0".equals(floorConfigBase.getString("enable"))) {
                                //盒子装上架位
                                boxObj.set("eafc_box_status", EafcVoucherSoftBoxConstant.BoxStatus.VAR_1.getValue());
                                // The box is placed only while the layer's used count is below its
                                // total. The status moves to shelved and the layer id becomes the
                                // box's shelf location.
                                boxObj.set("eafc_shelf_location_obj", floorConfigBase.get("id"));
                                //更新盒子
                                SaveServiceHelper.update(boxObj);
                                //层节增加记录
                                onShelve(floorConfigBase, boxObj.get("id"));
                            } else {
                                LOGGER.info("层节容量已满", shelfLocation);
                            }
                        } else {
                            //更新记录
                            updateShelve(floorConfigBase, boxObj.get("id"));
                        }
                    }
                }
            } finally {
                // The lock is released here on both normal and exceptional exit.
                lock.unlock();
            }
        }
    }



    /**
     * 上架，新增记录
     *
     * @param floorConfigBase 层结点
     * @param boxId           盒子id
     */
    private void onShelve(DynamicObject floorConfigBase, Object boxId) {
        // Adds a box to a layer and to the layer's parent shelf: one used slot more and one idle
        // slot fewer on each, plus an entry row describing the box.
        LOGGER.info("开始上架,层节:{},盒子:{}", floorConfigBase.getString("number"), boxId);
        //盒子记录
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        // 层节信息
        int eafcBoxIdle = floorConfigBase.getInt("eafc_box_idle") - 1;
        // The box is loaded again by id, so the entry rows get the box's current mask and volume
        // from the database.
        floorConfigBase.set("eafc_box_used", floorConfigBase.getInt("eafc_box_used") + 1);
        floorConfigBase.set("eafc_box_idle", eafcBoxIdle);
        // 剩余量为0时自动禁用该配置项
        if (eafcBoxIdle == 0) {
            // A layer whose idle count reaches zero is set to enable "0". For example, idle 1
            // becomes 0 and the layer is disabled for further placements.
            floorConfigBase.set("enable", "0");
        }
        DynamicObjectCollection dynamicObjectCollection = floorConfigBase.getDynamicObjectCollection("eafc_entryentity");
        // The layer's entry row stores the box number, volume, title, business type, secrecy
        // level, mask and box id. The box id is what updateShelve later matches on.
        DynamicObject dynamicItem = dynamicObjectCollection.addNew();
        //装入信息
        dynamicItem.set("eafc_box_no", boxObj.get("eafc_box_num"));
        dynamicItem.set("eafc_archive_num_no", boxObj.get("eafc_volume"));
        dynamicItem.set("eafc_file_sign", boxObj.get("eafc_box_name"));
        dynamicItem.set("eafc_business_type", boxObj.get("eafc_business"));
        dynamicItem.set("eafc_encrypt_type", boxObj.get("eafc_encrypt_type"));
        dynamicItem.set("eafc_desc", boxObj.get("eafc_mask"));
        dynamicItem.set("eafc_box_fid", boxObj.get("id"));

        // The layer is saved before the shelf is loaded, so a failure on the shelf side leaves the
        // layer's count already changed.
        SaveServiceHelper.save(new DynamicObject[]{floorConfigBase});

        //架位记录
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(floorConfigBase.get("eafc_shelf_fid"), "eafc_shelf_config");
        // The parent shelf is found through the layer's eafc_shelf_fid. Its used and idle counts
        // move by one, but it is never disabled here.
        eafcShelfConfig.set("eafc_box_used", eafcShelfConfig.getInt("eafc_box_used") + 1);
        eafcShelfConfig.set("eafc_box_idle", eafcShelfConfig.getInt("eafc_box_idle") - 1);

        //装入信息
        DynamicObjectCollection shelfCollection = eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");
        // The shelf entry row mirrors the layer entry row field for field.
        DynamicObject shelfDynamicItem = shelfCollection.addNew();
        shelfDynamicItem.set("eafc_box_no", boxObj.get("eafc_box_num"));
        shelfDynamicItem.set("eafc_archive_num_no", boxObj.get("eafc_volume"));
        shelfDynamicItem.set("eafc_file_sign", boxObj.get("eafc_box_name"));
        shelfDynamicItem.set("eafc_business_type", boxObj.get("eafc_business"));
        shelfDynamicItem.set("eafc_encrypt_type", boxObj.get("eafc_encrypt_type"));
        shelfDynamicItem.set("eafc_desc", boxObj.get("eafc_mask"));
        shelfDynamicItem.set("eafc_box_fid", boxObj.get("id"));
        // Each shelving adds one row to the layer and one to the shelf.
        SaveServiceHelper.save(new DynamicObject[]{eafcShelfConfig});
    }


    /**
     * 架位已上架过，更新集合信息
     *
     * @param floorConfigBase 层结点
     * @param boxId           盒子id
     */
    private void updateShelve(DynamicObject floorConfigBase, Object boxId) {
        //盒子记录
        DynamicObject boxObj = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        // 层节信息
        DynamicObjectCollection dynamicObjectCollection = floorConfigBase.getDynamicObjectCollection("eafc_entryentity");
        // Finds the layer entry whose eafc_box_fid string equals the box id string. Only the first
        // match is updated, and only its description, which is set to the box's current mask.
        Optional<DynamicObject> firstFloorItem = dynamicObjectCollection.stream()
                .filter(dynamicItem -> dynamicItem.getString("eafc_box_fid").equals(boxObj.getString("id")))
                .findFirst();
        if(firstFloorItem.isPresent()){
            firstFloorItem.get().set("eafc_desc", boxObj.get("eafc_mask"));
        }

        // The layer is saved whether or not a matching row was found.
        SaveServiceHelper.save(new DynamicObject[]{floorConfigBase});

        //架位记录
        DynamicObject eafcShelfConfig = BusinessDataServiceHelper.loadSingle(floorConfigBase.get("eafc_shelf_fid"), "eafc_shelf_config");
        //装入信息
        DynamicObjectCollection shelfCollection = eafcShelfConfig.getDynamicObjectCollection("eafc_entryentity");
        // The same lookup by box id is done on the parent shelf's entries.
        Optional<DynamicObject> firstShelfItem = shelfCollection.stream()
                .filter(dynamicItem -> dynamicItem.getString("eafc_box_fid").equals(boxObj.getString("id")))
                .findFirst();
        if(firstShelfItem.isPresent()){
            firstShelfItem.get().set("eafc_desc", boxObj.get("eafc_mask"));
        }
        // The shelf is saved even when no entry matched.
        SaveServiceHelper.save(new DynamicObject[]{eafcShelfConfig});
    }




}
