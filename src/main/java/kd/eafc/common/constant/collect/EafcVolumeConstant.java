/*
 * Holds the codes a volume stores for its status, mode, stock status, storage form, secrecy level
 * and retention period, with the volume entity's metadata loaded once on first use. Secrecy level
 * and retention period also carry a display name loaded from resources when their enum is
 * initialised. Both map a stored code back through getEnumByValue, a linear scan that returns null
 * for an unknown or null code.
 */
package kd.eafc.common.constant.collect;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values of the volume (eafc_volume).
 */
public class EafcVolumeConstant {
    /** Metadata of the eafc_volume entity. */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_volume");

    /**
     * Volume status (eafc_volume_stauts).
     */
    public enum VolumeStauts {
        /**
         * Only codes 1, 2, 3 and 7 to 10 have constants; codes 4 to 6 have none here.
         */
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3"),
        VAR_7("7"),
        VAR_8("8"),
        VAR_9("9"),
        VAR_10("10");

        private final String value;

        VolumeStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Volume mode (fpy_volume_mode): 1 automatic, 2 manual, 3 scanned.
     */
    public enum VolumeMode {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        VolumeMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Stock status (fpy_storage_status): 2 out of stock.
     */
    public enum StockStatus {
        VAR_2("2");

        private final String value;

        StockStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Storage form of a volume (eafc_eafc_eafc_entity_status): 1 electronic, 2 paper, 3 both.
     */
    public enum EafcEafcEntityStatus {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        EafcEafcEntityStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Secrecy level (eafc_eafc_encrypt_type).
     */
    public enum EafcEncryptType {
        /**
         * loadKDString runs once, when the enum is first initialised, and its result is kept in
         * the final name field, so later language changes do not reach getName.
         */
        VAR_1("1", ResManager.loadKDString("公开", "EafcVolumeConstant_0", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("秘密", "EafcVolumeConstant_1", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("机密", "EafcVolumeConstant_2", "eafc-common")),
        VAR_4("4", ResManager.loadKDString("绝密", "EafcVolumeConstant_3", "eafc-common"));

        private final String value;
        /**
         * Display text for the code, fixed at class initialisation.
         */
        private final String name;

        EafcEncryptType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The constant whose value equals the given one, or null. */
        public static EafcEncryptType getEnumByValue(String value) {
            // For example, "3" gives VAR_3, whose getName is the text loaded for that level, while
            // null or "5" gives null.
            for (EafcEncryptType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            // Callers reading getName from the result must check it for null first.
            return null;
        }
    }

    /**
     * Retention period (eafc_eafc_storage_period).
     */
    public enum EafcStoragePeriod {
        /**
         * Same pattern as EafcEncryptType: each name is loaded once, and a code maps back through
         * getEnumByValue.
         */
        VAR_1("1", ResManager.loadKDString("10年", "EafcVolumeConstant_4", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("30年", "EafcVolumeConstant_5", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("永久", "EafcVolumeConstant_6", "eafc-common"));

        private final String value;
        private final String name;

        EafcStoragePeriod(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The constant whose value equals the given one, or null. */
        public static EafcStoragePeriod getEnumByValue(String value) {
            // Matches "1" to "3"; any other code, including null, falls through to null.
            for (EafcStoragePeriod item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
