/*
 * Binds the detail of the other invoice types to eafc_invoice_detail_other. Beside the shared
 * serial, type, number, date and total, it holds the identifiers those types use: the tax payment
 * proof number, a plain number and the customs declaration number. It also holds a currency.
 */
package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * Detail record of the other invoice types: tax payment proofs, train refunds, customs payment letters and overseas invoices and receipts.
 */
@DataEntity("eafc_invoice_detail_other")
public class OtherInvoice {

    @DataEntityProperty("serial_no")
    private Object serialNo;

    @DataEntityProperty("invoice_type")
    private Object invoiceType;

    @DataEntityProperty("invoice_no")
    private Object invoiceNo;

    @DataEntityProperty("invoice_date")
    private Object invoiceDate;

    @DataEntityProperty("tax_paid_proof_no")
    private Object taxPaidProofNo;

    @DataEntityProperty("number")
    private Object number;

    @DataEntityProperty("custom_declaration_no")
    private Object customDeclarationNo;

    @DataEntityProperty("currency")
    private Object currency;

    @DataEntityProperty("total_amount")
    private Object totalAmount;
}
