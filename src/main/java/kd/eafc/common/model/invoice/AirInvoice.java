/*
 * Maps the air itinerary detail onto the eafc_invoice_detail_air entity. Each private Object field
 * is bound to a property by its annotation; the class has no accessors, so the annotations are the
 * only link between field and property.
 */
package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * Detail record of an air itinerary; the e-ticket and print numbers identify it.
 */
@DataEntity("eafc_invoice_detail_air")
public class AirInvoice {

    @DataEntityProperty("serial_no")
    private Object serialNo;

    @DataEntityProperty("invoice_type")
    private Object invoiceType;

    @DataEntityProperty("invoice_no")
    private Object invoiceNo;

    @DataEntityProperty("invoice_date")
    private Object invoiceDate;

    @DataEntityProperty("eticket_no")
    private Object eticketNo;

    @DataEntityProperty("print_num")
    private Object printNum;

    @DataEntityProperty("passenger_name")
    private Object passengerName;

    @DataEntityProperty("total_amount")
    private Object totalAmount;
}
