/*
 * Binds the VAT invoice detail to eafc_invoice_detail_zzs. It holds the seller and buyer names and
 * tax numbers, the amount, tax and total, and a remark, as the main invoice record does, plus the
 * goods lines.
 */
package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * Detail record of a VAT invoice (paper, electronic and digital), with its goods lines in items.
 */
@DataEntity("eafc_invoice_detail_zzs")
public class VatInvoice {

    @DataEntityProperty("serial_no")
    private Object serialNo;

    @DataEntityProperty("invoice_type")
    private Object invoiceType;

    @DataEntityProperty("invoice_code")
    private Object invoiceCode;

    @DataEntityProperty("invoice_no")
    private Object invoiceNo;

    @DataEntityProperty("invoice_date")
    private Object invoiceDate;

    @DataEntityProperty("saler_name")
    private Object salerName;

    @DataEntityProperty("saler_tax_no")
    private Object salerTaxNo;

    @DataEntityProperty("buyer_name")
    private Object buyerName;

    @DataEntityProperty("buyer_tax_no")
    private Object buyerTaxNo;

    @DataEntityProperty("invoice_amount")
    private Object invoiceAmount;

    @DataEntityProperty("total_tax_amount")
    private Object totalTaxAmount;

    @DataEntityProperty("total_amount")
    private Object totalAmount;

    @DataEntityProperty("remark")
    private Object remark;

    @DataEntityProperty("items")
    private Object items1;
}
