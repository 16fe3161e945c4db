/*
 * Translates the invoice type text found in an AWS transfer package into an InputInvoiceTypeEnum
 * by exact match on the text. Each constant pairs one supported text with the invoice type it
 * stands for, and no two constants point at the same type.
 */
package kd.eafc.common.enums;

import kd.bos.exception.KDBizException;

/**
 * Invoice types as an AWS archive transfer package names them (发票类型), and the invoice type
 * each name stands for.
 */
public enum AWSTransferInvoiceTypeEnum {
    ELECTRONIC_VAT_ORDINARY("增值税电子普通发票", InputInvoiceTypeEnum.ELECTRONIC_VAT_ORDINARY),
    ELECTRONIC_VAT_SPECIAL("增值税电子专用发票", InputInvoiceTypeEnum.ELECTRONIC_VAT_SPECIAL),
    PAPER_VAT_ORDINARY("增值税普通发票", InputInvoiceTypeEnum.PAPER_VAT_ORDINARY),
    PAPER_VAT_SPECIAL("增值税专用发票", InputInvoiceTypeEnum.PAPER_VAT_SPECIAL),
    ROLL_INVOICE("增值税普通发票(卷票)", InputInvoiceTypeEnum.ROLL_INVOICE),
    MOTOR_VEHICLE("机动车销售统一发票", InputInvoiceTypeEnum.MOTOR_VEHICLE),
    USED_CAR("二手车销售统一发票", InputInvoiceTypeEnum.USED_CAR),
    TOLL("增值税电子普通发票(通行费)", InputInvoiceTypeEnum.TOLL),
    ELECTRIC_ORDINARY("电子发票(普通发票)", InputInvoiceTypeEnum.ELECTRIC_ORDINARY),
    ELECTRIC_SPECIAL("电子发票(增值税专用发票)", InputInvoiceTypeEnum.ELECTRIC_SPECIAL),
    AIR_INVOICE("航空运输电子客票行程单", InputInvoiceTypeEnum.AIR_INVOICE),
    TRAIN_INVOICE("铁路电子客票", InputInvoiceTypeEnum.TRAIN_INVOICE),
    TAX_PROOF("完税证明", InputInvoiceTypeEnum.TAX_PROOF),
    TRAIN_REFUND("火车票退票凭证", InputInvoiceTypeEnum.TRAIN_REFUND),
    HGJKS("海关缴款书", InputInvoiceTypeEnum.HGJKS),
    OVERSEAS_INVOICE("境外发票", InputInvoiceTypeEnum.OVERSEAS_INVOICE),
    OVERSEAS_RECEIPT("境外收据", InputInvoiceTypeEnum.OVERSEAS_RECEIPT);

    private final String desc;
    private final InputInvoiceTypeEnum inputInvoiceTypeEnum;

    AWSTransferInvoiceTypeEnum(String desc, InputInvoiceTypeEnum inputInvoiceTypeEnum) {
        this.desc = desc;
        this.inputInvoiceTypeEnum = inputInvoiceTypeEnum;
    }

    /**
     * @throws KDBizException when the package names a type that is not known here
     */
    public static InputInvoiceTypeEnum getInputInvoiceTypeEnumByDesc(String desc) {
        // Linear scan over all constants. The text must match exactly, brackets included, so
        // 增值税专用发票 gives PAPER_VAT_SPECIAL, while the same text with an extra space finds nothing.
        for (AWSTransferInvoiceTypeEnum value : values()) {
            if (value.desc.equals(desc)) {
                return value.inputInvoiceTypeEnum;
            }
        }
        // Unlike the other lookups in this package, this one never returns null. An unknown or
        // null text throws a business exception whose message ends with that text, so one bad type
        // fails the caller's current operation.
        throw new KDBizException("未知发票类型:" + desc);
    }
}
