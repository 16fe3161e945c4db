/*
 * Maps each system file form id to the volume form its volumes are built in; callers look up the
 * constant by file form id and read the volume form id. Several file forms share one volume form,
 * so the mapping is many-to-one and cannot be reversed to a single file form.
 */
package kd.eafc.common.enums;

/**
 * Volume form used to build volumes of each system file form: vouchers and their originals go to
 * the voucher volume, books to the account volume, reports to the report volume, the rest to the
 * other volume (the same four forms as the TYPE_PZ / TYPE_ZB / TYPE_BB / TYPE_QT form types).
 */
public enum FileVolumeRelEnum {
    /**
     * The first argument is the file form id and the second the volume form id. Vouchers, bills,
     * bank receipts and invoices all go to eafc_voucher_volume_vou.
     */
    VOUCHER("eafc_voucher", "eafc_voucher_volume_vou"),
    BILL("eafc_bill", "eafc_voucher_volume_vou"),
    BANK_RECEIPT("eafc_bank_receipt", "eafc_voucher_volume_vou"),
    INVOICE("eafc_invoice", "eafc_voucher_volume_vou"),
    LEDGER("eafc_ledger", "eafc_voucher_volume_acc"),
    SUBLEDGER("eafc_subledger", "eafc_voucher_volume_acc"),
    JOURNAL_CASH("eafc_journal_cash", "eafc_voucher_volume_acc"),
    JOURNAL_DEPOSIT("eafc_journal_deposit", "eafc_voucher_volume_acc"),
    ASSETSCARD("eafc_assetscard", "eafc_voucher_volume_acc"),
    REPORT_MONTH("eafc_report_month", "eafc_voucher_volume_rep"),
    REPORT_QUARTER("eafc_report_quarter", "eafc_voucher_volume_rep"),
    REPORT_HALF_YEAR("eafc_report_half_year", "eafc_voucher_volume_rep"),
    REPORT_YEAR("eafc_report_year", "eafc_voucher_volume_rep"),
    BANK_STATEMENT("eafc_bank_statement", "eafc_voucher_volume_qt"),
    BANK_RECONCILIATION("eafc_bank_reconciliatio", "eafc_voucher_volume_qt"),
    TAX_DECLARATION("eafc_tax_declaration", "eafc_voucher_volume_qt");

    private final String fileFormId;
    private final String volumeFormId;

    FileVolumeRelEnum(String fileFormId, String volumeFormId) {
        this.fileFormId = fileFormId;
        this.volumeFormId = volumeFormId;
    }

    public String getFileFormId() {
        return fileFormId;
    }

    public String getVolumeFormId() {
        return volumeFormId;
    }

    /**
     * @return the constant of the file form, or null when the form has no system volume form
     */
    public static FileVolumeRelEnum getEnumByFileFormId(String fileFormId) {
        // Linear scan with exact match. A null id, or the id of a form not listed here, matches
        // nothing and yields null, which callers must handle before calling getVolumeFormId.
        for (FileVolumeRelEnum value : values()) {
            if (value.fileFormId.equals(fileFormId)) {
                return value;
            }
        }
        return null;
    }
}
