/*
 * Supplies the invoice field lists the collection forms work with. These are the shown fields of
 * each invoice type, found by reflection on the type's entity class through its DataEntityProperty
 * annotations, the archive fields every invoice has, the amount fields, and the fields each type
 * must carry. encrypt masks a value for display, and encryptField decides whether a form field is
 * masked. Maps are built anew on each call, while the lists are shared.
 */
package kd.eafc.common.constant.collect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * Invoice fields shown on the collection forms. A field map pairs the invoice field (a key of the invoice data;
 * several keys may be joined with commas) with the form field it is shown in, which carries the same name.
 */
public class InvoiceCollectField {

    /** Fields of an invoice record that are keys or lines, not shown as fields. */
    private static final List<String> NOT_SHOWN = Arrays.asList("serial_no", "invoice_type", "items");

    /**
     * Shared fixed-size list handed out by getAmountField; its elements can still be set through
     * that reference, so a caller that needs changes must copy it.
     */
    private static final List<String> AMOUNT_FIELD = Arrays.asList("invoice_amount", "total_tax_amount", "total_amount");

    /** Form fields shown encrypted. No collected invoice field is kept secret, so none is. */
    private static final List<String> ENCRYPT_FIELD = Collections.emptyList();

    /** Types with a number only and no invoice code. */
    private static final List<InputInvoiceTypeEnum> NO_CODE_TYPES = Arrays.asList(
            InputInvoiceTypeEnum.ELECTRIC_ORDINARY, InputInvoiceTypeEnum.ELECTRIC_SPECIAL);

    /**
     * The fields of the detail record of an invoice type, in a new map the caller may change; null for an unknown
     * type or the main record type.
     */
    public static Map<String, String> getInvoiceField(Long invoiceType) {
        // A null code skips getByCode and yields null, as does ALL, which is the main record
        // rather than a detail type.
        InputInvoiceTypeEnum type = invoiceType == null ? null : InputInvoiceTypeEnum.getByCode(invoiceType);
        if (type == null || type == InputInvoiceTypeEnum.ALL) {
            return null;
        }
        Map<String, String> fieldMap = new LinkedHashMap<>();
        // getDeclaredFields reads only fields declared on the entity class itself, private ones
        // included, and not inherited fields; fields without the annotation are skipped.
        for (Field field : type.getEntityClazz().getDeclaredFields()) {
            DataEntityProperty property = field.getAnnotation(DataEntityProperty.class);
            // A repeated annotation name keeps its first position in the LinkedHashMap and is
            // simply written again with the same value.
            if (property != null && !NOT_SHOWN.contains(property.value())) {
                fieldMap.put(property.value(), property.value());
            }
        }
        return fieldMap;
    }

    /** The archive fields every invoice carries, in a new map. */
    public static Map<String, String> getInvoiceFieldArchive() {
        // Built anew on each call, so a caller may add fields; the insertion order gives file
        // code, file sign and archive org.
        Map<String, String> fieldMap = new LinkedHashMap<>();
        fieldMap.put("eafc_file_code", "eafc_file_code");
        fieldMap.put("eafc_file_sign", "eafc_file_sign");
        fieldMap.put("eafc_arcorg", "eafc_arcorg");
        return fieldMap;
    }

    /** Invoice fields holding amounts. */
    public static List<String> getAmountField() {
        return AMOUNT_FIELD;
    }

    /**
     * Fields an invoice of each type must have, by type code: what identifies it, its date and its total.
     */
    public static Map<Long, List<String>> getAllMustField() {
        Map<Long, List<String>> mustFieldMap = new LinkedHashMap<>();
        // For example, TRAIN_INVOICE gives train_num, sequence_no, invoice_date, total_amount,
        // while ELECTRIC_SPECIAL gives invoice_no, invoice_date, total_amount.
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            if (type == InputInvoiceTypeEnum.ALL) {
                continue;
            }
            // Copied into an ArrayList because the singleton and Arrays.asList lists from
            // getKeyFields cannot grow, and add on them would throw.
            List<String> mustFields = new ArrayList<>(getKeyFields(type));
            mustFields.add("invoice_date");
            mustFields.add("total_amount");
            // Keys follow the enum's declaration order, since LinkedHashMap keeps insertion order.
            mustFieldMap.put(type.getCode(), mustFields);
        }
        return mustFieldMap;
    }

    private static List<String> getKeyFields(InputInvoiceTypeEnum type) {
        // Types identified by their own document number are handled case by case; every other type
        // reaches default.
        switch (type) {
            case AIR_INVOICE:
                return Collections.singletonList("eticket_no");
            case TRAIN_INVOICE:
                return Arrays.asList("train_num", "sequence_no");
            case TAX_PROOF:
                return Collections.singletonList("tax_paid_proof_no");
            case TRAIN_REFUND:
                return Collections.singletonList("number");
            case HGJKS:
                return Collections.singletonList("custom_declaration_no");
            case OVERSEAS_INVOICE:
            case OVERSEAS_RECEIPT:
                return Collections.singletonList("invoice_no");
            default:
                // Electronic ordinary and special invoices are identified by number alone; any
                // other type reaching default needs both code and number.
                return NO_CODE_TYPES.contains(type) ? Collections.singletonList("invoice_no")
                        : Arrays.asList("invoice_code", "invoice_no");
        }
    }

    /** Whether the form field is shown encrypted, when encryption is asked for. */
    public static Boolean encryptField(String formField, boolean encrypt) {
        // The && skips the lookup when encrypt is false; the boolean result is boxed into the
        // Boolean return type, so it is never null.
        return encrypt && ENCRYPT_FIELD.contains(formField);
    }

    /** The value as shown encrypted: all but its first three and last four characters masked. */
    public static String encrypt(String value) {
        // Null and values of seven characters or fewer are returned unchanged, since keeping three
        // at the front and four at the back would leave nothing to mask.
        if (value == null || value.length() <= 7) {
            return value;
        }
        StringBuilder masked = new StringBuilder(value.substring(0, 3));
        // Masks indexes 3 up to length minus 5. For example, "ABCDEFGHIJ" (10 characters) keeps
        // "ABC", masks three characters and ends with "GHIJ", giving "ABC***GHIJ".
        for (int i = 3; i < value.length() - 4; i++) {
            masked.append('*');
        }
        // The masked result always has the same length as the input.
        return masked.append(value.substring(value.length() - 4)).toString();
    }
}
