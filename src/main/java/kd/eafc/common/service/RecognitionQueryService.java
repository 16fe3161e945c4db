/*
 * Loads a saved invoice or bank receipt by primary key and flattens its top-level fields into a
 * JSONObject keyed by property name. Reference fields become the referenced primary key, and entry
 * collections are left out. For an invoice, the invoice type picks a type-specific entity through
 * InputInvoiceTypeEnum, the matching row is found by serial_no, and its fields are merged in
 * without replacing any key the main row already set. A null id or a missing row gives an empty
 * object.
 */
package kd.eafc.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.util.StringUtil;

/**
 * 识别结果查询：识别后保存的发票、银行回单，按字段标识取成 JSON（引用字段取其 id）。
 */
public class RecognitionQueryService {

    private static final String INVOICE_ENTITY = "eafc_invoice";
    private static final String BANK_RECEIPT_ENTITY = "eafc_bank_receipt";

    /**
     * 发票：主表字段，加按发票类型分表（以 serial_no 关联）的字段；主表已有的字段以主表为准。找不到发票时为空对象
     */
    public JSONObject queryInvoiceById(Long invoiceId) {
        JSONObject invoiceJson = new JSONObject();
        // A null id skips the load entirely.
        DynamicObject invoice = invoiceId == null ? null : BusinessDataServiceHelper.loadSingle(invoiceId, INVOICE_ENTITY);
        if (invoice == null) {
            return invoiceJson;
        }
        putFields(invoiceJson, invoice);
        // Because putFields stores a reference as its primary key, invoice_type is read back as
        // that key, converted to Long.
        Long invoiceType = invoiceJson.getLong("invoice_type");
        String serialNo = invoice.getString("serial_no");
        // The merge runs only when the enum gives a non-blank entity name and the invoice has a
        // non-blank serial_no.
        String typeEntity = invoiceType == null ? null : InputInvoiceTypeEnum.getEntity(invoiceType);
        if (StringUtil.isNotBlank(typeEntity) && StringUtil.isNotBlank(serialNo)) {
            // This first lookup selects only the id; the full row is loaded by that id just below.
            DynamicObject typeInvoice = BusinessDataServiceHelper.loadSingle(typeEntity, "id",
                    new QFilter[]{new QFilter("serial_no", "=", serialNo)});
            if (typeInvoice != null) {
                JSONObject typeJson = new JSONObject();
                putFields(typeJson, BusinessDataServiceHelper.loadSingle(typeInvoice.getPkValue(), typeEntity));
                // Removing id keeps the type row's own primary key out of the result, even if the
                // main row wrote no id key.
                typeJson.remove("id");
                // putIfAbsent lets the main invoice win: if both rows have, say, amount, the main
                // row's amount is kept.
                typeJson.forEach(invoiceJson::putIfAbsent);
            }
        }
        return invoiceJson;
    }

    /**
     * 银行回单的字段，找不到时为空对象
     */
    public JSONObject queryBankReceiptIdById(Long bankReceiptId) {
        JSONObject receiptJson = new JSONObject();
        DynamicObject receipt = bankReceiptId == null ? null
                : BusinessDataServiceHelper.loadSingle(bankReceiptId, BANK_RECEIPT_ENTITY);
        if (receipt != null) {
            putFields(receiptJson, receipt);
        }
        return receiptJson;
    }

    /**
     * Walks every declared property; collection values are skipped, references are replaced by
     * their primary key, and other values, including null, are copied unchanged. A null object
     * leaves the JSON unchanged.
     */
    private static void putFields(JSONObject json, DynamicObject obj) {
        if (obj == null) {
            return;
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            json.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }
}
