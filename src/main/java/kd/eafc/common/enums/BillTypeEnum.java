/*
 * Names the two opening forms. getName gives the same text as the constant name, and
 * PreArchiveReceptChildrenHandle compares it with the CUS_TYPE parameter.
 */
package kd.eafc.common.enums;

/**
 * Forms that open the pre-archive list, passed to it as the CUS_TYPE custom parameter.
 */
public enum BillTypeEnum {
    BoxOnOffForm("BoxOnOffForm"),
    VoucherTidyDyForm("VoucherTidyDyForm");

    private final String name;

    BillTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
