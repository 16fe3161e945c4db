/*
 * Marks a tree node as a voucher, the type that getVoucherDtoList picks out of the roots.
 */
package kd.eafc.common.dto.archive;

/**
 * A voucher (eafc_voucher) in a relation tree.
 */
public class ArcVoucherDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;
}
