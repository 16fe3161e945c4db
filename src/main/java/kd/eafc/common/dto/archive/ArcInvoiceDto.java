/*
 * Marks a tree node as an invoice, which loadDtoData reads from eafc_invoice instead of
 * eafc_base_bill.
 */
package kd.eafc.common.dto.archive;

/**
 * An invoice (eafc_invoice) in a relation tree.
 */
public class ArcInvoiceDto extends ArcBaseDto {
    private static final long serialVersionUID = 1L;
}
