/*
 * Maps an outside invoice type code to the stored invoice type code. Each constant pairs the two
 * codes, and the lookup scans the constants in declaration order.
 */
package kd.eafc.collect.util;

/**
 * Invoice types of the XingHan invoice cloud and the AWS invoice type code (the code kept in
 * invoice_type, see InputInvoiceTypeEnum) each one is stored under.
 */
public enum XinghanInvoiceTypeEnum {
    /**
     * The first argument is the outside code, matched as text; the second is the code the lookup
     * returns.
     */
    ELECTRONIC_ORDINARY("026", 1),
    ELECTRONIC_SPECIAL("028", 2),
    PAPER_ORDINARY("007", 3),
    PAPER_SPECIAL("004", 4),
    ROLL("025", 5),
    MOTOR_VEHICLE("005", 12),
    USED_CAR("006", 13),
    TOLL("014", 15),
    DIGITAL_ORDINARY("082", 26),
    DIGITAL_SPECIAL("081", 27),
    AIR("061", 28),
    TRAIN("083", 29);

    private final String xinghanType;
    private final Integer awsType;

    XinghanInvoiceTypeEnum(String xinghanType, Integer awsType) {
        this.xinghanType = xinghanType;
        this.awsType = awsType;
    }

    /**
     * @return the AWS invoice type code of a XingHan invoice type, or null for an unknown type
     */
    public static Integer getAWSInoviceType(String xinghanType) {
        // Linear scan: "081" gives 27. Because equals is called on the constant's code, a null
        // argument matches nothing and yields null instead of throwing.
        for (XinghanInvoiceTypeEnum value : values()) {
            if (value.xinghanType.equals(xinghanType)) {
                return value.awsType;
            }
        }
        return null;
    }
}
