/*
 * Binds the train ticket detail to eafc_invoice_detail_train: the shared serial, type, number,
 * date and total, plus the train number, sequence number and passenger.
 */
package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * Detail record of a train ticket; the train number and sequence number identify it.
 */
@DataEntity("eafc_invoice_detail_train")
public class TrainInvoice {

    @DataEntityProperty("serial_no")
    private Object serialNo;

    @DataEntityProperty("invoice_type")
    private Object invoiceType;

    @DataEntityProperty("invoice_no")
    private Object invoiceNo;

    @DataEntityProperty("invoice_date")
    private Object invoiceDate;

    @DataEntityProperty("train_num")
    private Object trainNum;

    /**
     * The field is printingSequenceNo, but the property is sequence_no.
     */
    @DataEntityProperty("sequence_no")
    private Object printingSequenceNo;

    @DataEntityProperty("passenger_name")
    private Object passengerName;

    @DataEntityProperty("total_amount")
    private Object totalAmount;
}
