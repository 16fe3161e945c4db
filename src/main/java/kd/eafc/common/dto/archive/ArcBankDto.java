/*
 * Marks a tree node as a bank receipt; it adds nothing to the base node except its type.
 */
package kd.eafc.common.dto.archive;

/**
 * A bank receipt (eafc_bank_receipt) in a relation tree.
 */
public class ArcBankDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;
}
