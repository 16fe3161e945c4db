/*
 * Binds one goods line: name, specification and model, unit, quantity, unit price, amount, tax
 * rate and tax amount. Its entity name is items, the property VatInvoice's items1 field uses.
 */
package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * Goods line of a VAT invoice (entry items of eafc_invoice_detail_zzs).
 */
@DataEntity("items")
public class VatInvoiceItem {

    @DataEntityProperty("goods_name")
    private Object goodsName;

    @DataEntityProperty("spec_model")
    private Object specModel;

    @DataEntityProperty("unit")
    private Object unit;

    @DataEntityProperty("num")
    private Object num;

    @DataEntityProperty("unit_price")
    private Object unitPrice;

    @DataEntityProperty("amount")
    private Object amount;

    @DataEntityProperty("tax_rate")
    private Object taxRate;

    @DataEntityProperty("tax_amount")
    private Object taxAmount;
}
