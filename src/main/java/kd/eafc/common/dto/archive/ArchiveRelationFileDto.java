/*
 * Collects the file ids of one volume in five sets by kind, which callers fill and read through
 * the getters. Each set is a LinkedHashSet, so ids keep the order in which they were added, and an
 * id added twice is kept once.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Ids of the files that belong to a volume, by kind. Every set starts empty.
 */
public class ArchiveRelationFileDto {

    /** Vouchers, or the files of a non-voucher volume (eafc_base_bill). */
    private Set<Object> voucherOrOtherIds = new LinkedHashSet<>();
    /** Bills (eafc_bill). */
    private Set<Object> billIds = new LinkedHashSet<>();
    /** Bank receipts (eafc_bank_receipt). */
    private Set<Object> bankIds = new LinkedHashSet<>();
    /** Custom business cards. */
    private Set<Object> cusBusIds = new LinkedHashSet<>();
    /** Invoices (eafc_invoice). */
    private Set<Object> invoiceIds = new LinkedHashSet<>();

    /**
     * The getters return the live sets. The elements are Objects, so equality follows each id's
     * own type: Long 5 and String "5" are two different entries.
     */
    public Set<Object> getVoucherOrOtherIds() {
        return voucherOrOtherIds;
    }

    /**
     * The setters replace the set itself, so a null passed in takes the place of the empty
     * default.
     */
    public void setVoucherOrOtherIds(Set<Object> voucherOrOtherIds) {
        this.voucherOrOtherIds = voucherOrOtherIds;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public Set<Object> getBankIds() {
        return bankIds;
    }

    public void setBankIds(Set<Object> bankIds) {
        this.bankIds = bankIds;
    }

    public Set<Object> getCusBusIds() {
        return cusBusIds;
    }

    public void setCusBusIds(Set<Object> cusBusIds) {
        this.cusBusIds = cusBusIds;
    }

    public Set<Object> getInvoiceIds() {
        return invoiceIds;
    }

    public void setInvoiceIds(Set<Object> invoiceIds) {
        this.invoiceIds = invoiceIds;
    }
}
