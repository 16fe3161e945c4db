/*
 * Holds the codes an archive box stores for its status, source, stock status and spine width, with
 * the box entity's metadata loaded once on first use; each constant gives its code through
 * getValue.
 */
package kd.eafc.common.constant.collect;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values of the archive box (eafc_voucher_soft_box).
 */
public class EafcVoucherSoftBoxConstant {
    /** Metadata of the eafc_voucher_soft_box entity. */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_voucher_soft_box");

    /**
     * Box status (eafc_box_status): 1 on the shelf (PLACED), 2 waiting to be shelved.
     */
    public enum BoxStatus {
        VAR_1("1"),
        VAR_2("2"),
        /**
         * PLACED carries the same code as VAR_1, so either constant writes or matches the same
         * stored status, yet the two constants are distinct and unequal under == or equals.
         */
        PLACED("1");

        private final String value;

        BoxStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Box source (eafc_box_source): 1 image system, 2 AWS transfer, 3 receiving machine.
     */
    public enum BoxSource {
        VAR_1("1"),
        VAR_2("2"),
        RECEIVE_BOX("3");

        private final String value;

        BoxSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Stock status (fpy_storage_status): 1 in stock.
     */
    public enum StorageStatus {
        /**
         * STORED ("1") is the in-stock counterpart of EafcVolumeConstant.StockStatus VAR_2 ("2");
         * both codes belong to fpy_storage_status.
         */
        STORED("1");

        private final String value;

        StorageStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Box spine width (eafc_boxwidth).
     */
    public enum Boxwidth {
        VAR_1("1");

        private final String value;

        Boxwidth(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
