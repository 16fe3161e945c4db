/*
 * Mutable holder for three text values of one invoice entry, with plain accessors.
 */
package kd.eafc.collect.model;

/**
 * One invoice of the "invoice-list" node of an archive XML: serial number, or invoice code and
 * number.
 */
public class XmlInvoiceListDTO {
    /**
     * serialNo is camel-cased while invoiceno and invoicecode are not. Nothing here makes the
     * serial number and the code/number pair exclusive, so all three may be set.
     */
    private String serialNo;
    private String invoiceno;
    private String invoicecode;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }
}
