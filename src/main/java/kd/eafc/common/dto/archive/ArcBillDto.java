/*
 * Marks a tree node as a bill; only its type tells bills apart from other nodes.
 */
package kd.eafc.common.dto.archive;

/**
 * A bill (eafc_bill) in a relation tree.
 */
public class ArcBillDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;
}
