/*
 * Exposes the original bill's entity metadata and its data-status code "5". The metadata is
 * fetched once from EntityMetadataCache when the class initializes and is shared by all users.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values of the original bill (eafc_bill).
 */
public class EafcBillConstant {
    /** Metadata of the eafc_bill entity. */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_bill");

    /**
     * Data status (eafc_data_stauts), same codes as the base bill.
     */
    public enum DataStauts {
        /**
         * Only 5 is declared; its display text lives in the base bill's DataStauts.
         */
        VAR_5("5");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
