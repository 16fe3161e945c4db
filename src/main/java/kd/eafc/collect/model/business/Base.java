/*
 * Adds only serialVersionUID, so subclasses become Serializable through this class without
 * declaring the interface.
 */
package kd.eafc.collect.model.business;

import java.io.Serializable;

/**
 * Base of the value objects mapped onto an entity through the DataEntity annotations (Voucher,
 * ArcVoucher). The subclasses carry all the fields.
 */
public class Base implements Serializable {

    private static final long serialVersionUID = 1L;
}
