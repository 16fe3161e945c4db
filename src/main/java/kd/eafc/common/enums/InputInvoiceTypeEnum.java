/*
 * Table of invoice types. Each constant ties the type text used by the invoice services to the
 * model classes that hold the invoice's detail record and its lines. Lookups go from text
 * (getByType) or numeric code (getByCode) to the constant. getEntity follows a code to the detail
 * class and reads its DataEntity annotation for the entity name, and getInvoiceTypeByAwsType turns
 * service text into the code stored on the invoice.
 */
package kd.eafc.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.eafc.common.model.invoice.AirInvoice;
import kd.eafc.common.model.invoice.Invoice;
import kd.eafc.common.model.invoice.OtherInvoice;
import kd.eafc.common.model.invoice.TrainInvoice;
import kd.eafc.common.model.invoice.VatInvoice;
import kd.eafc.common.model.invoice.VatInvoiceItem;
import kd.eafc.common.model.invoice.annotation.DataEntity;

/**
 * Invoice types. The type is the text the invoice services send and the code is the invoice
 * type id kept in invoice_type; a type's code is its number. Type "0" is the main invoice
 * record every invoice has; each other type also keeps a detail record (the entity class) with
 * up to two kinds of lines (the entry classes), linked to the main record by serial_no.
 */
public enum InputInvoiceTypeEnum {
    /**
     * ALL has code 0, the same value getInvoiceTypeByAwsType returns for an unknown text.
     */
    ALL("0", Invoice.class, null, null),
    ELECTRONIC_VAT_ORDINARY("1", VatInvoice.class, VatInvoiceItem.class, null),
    ELECTRONIC_VAT_SPECIAL("2", VatInvoice.class, VatInvoiceItem.class, null),
    PAPER_VAT_ORDINARY("3", VatInvoice.class, VatInvoiceItem.class, null),
    PAPER_VAT_SPECIAL("4", VatInvoice.class, VatInvoiceItem.class, null),
    ROLL_INVOICE("5", VatInvoice.class, VatInvoiceItem.class, null),
    MOTOR_VEHICLE("12", VatInvoice.class, VatInvoiceItem.class, null),
    USED_CAR("13", VatInvoice.class, VatInvoiceItem.class, null),
    TOLL("15", VatInvoice.class, VatInvoiceItem.class, null),
    // Digital invoices: number only, no invoice code, OFD files.
    ELECTRIC_ORDINARY("26", VatInvoice.class, VatInvoiceItem.class, null),
    ELECTRIC_SPECIAL("27", VatInvoice.class, VatInvoiceItem.class, null),
    /**
     * Air and train tickets have a detail class but no line class, and the last five types share
     * OtherInvoice. No constant sets a second line class.
     */
    AIR_INVOICE("28", AirInvoice.class, null, null),
    TRAIN_INVOICE("29", TrainInvoice.class, null, null),
    TAX_PROOF("30", OtherInvoice.class, null, null),
    TRAIN_REFUND("31", OtherInvoice.class, null, null),
    HGJKS("32", OtherInvoice.class, null, null),
    OVERSEAS_INVOICE("33", OtherInvoice.class, null, null),
    OVERSEAS_RECEIPT("34", OtherInvoice.class, null, null);

    private final String type;
    private final Class<?> entityClazz;
    private final Class<?> entryClazz1;
    private final Class<?> entryClazz2;

    InputInvoiceTypeEnum(String type, Class<?> entityClazz, Class<?> entryClazz1, Class<?> entryClazz2) {
        this.type = type;
        this.entityClazz = entityClazz;
        this.entryClazz1 = entryClazz1;
        this.entryClazz2 = entryClazz2;
    }

    public String getType() {
        return type;
    }

    public Long getCode() {
        // Parses the type on each call, so MOTOR_VEHICLE gives 12L. Every type shown is a digit
        // string, so the parse cannot fail for these constants.
        return Long.valueOf(type);
    }

    public Class<?> getEntityClazz() {
        return entityClazz;
    }

    public Class<?> getEntryClazz1() {
        return entryClazz1;
    }

    public Class<?> getEntryClazz2() {
        return entryClazz2;
    }

    public static InputInvoiceTypeEnum getByType(String type) {
        for (InputInvoiceTypeEnum value : values()) {
            // equals is called on the constant's type, so a null argument matches nothing and the
            // method returns null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    public static InputInvoiceTypeEnum getByCode(Long code) {
        for (InputInvoiceTypeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return entity of the detail record of the type with this code, or null for an unknown code
     */
    public static String getEntity(Long code) {
        InputInvoiceTypeEnum value = getByCode(code);
        // For code 29 this reads the DataEntity value on TrainInvoice. For code 0 it reads the one
        // on Invoice, the main record's class.
        return value == null ? null : value.entityClazz.getAnnotation(DataEntity.class).value();
    }

    /**
     * The invoice services send the type as its text; a blank or unknown type gives code 0, which
     * marks the invoice as not usable.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        InputInvoiceTypeEnum value = getByType(awsType);
        // "4" gives 4L, while "99", "" or null give 0L.
        return value == null ? 0L : value.getCode();
    }

    /**
     * @return the types of paper invoices
     */
    public static List<String> getPaperTypes() {
        // Arrays.asList gives a fixed-size list built on each call, so callers cannot add to it.
        // It holds types 3, 4, 5, 12 and 13.
        return Arrays.asList(PAPER_VAT_ORDINARY.type, PAPER_VAT_SPECIAL.type, ROLL_INVOICE.type, MOTOR_VEHICLE.type,
                USED_CAR.type);
    }
}
