/*
 * Holds the codes of the file archive record log: receiving status, retention period, secrecy
 * level and storage form. The last three also carry ResManager-loaded names and a value lookup
 * that scans in declaration order, returning null for null or unknown codes. These repeat the base
 * bill's codes under this log's own resource keys, so a code copied from a bill resolves to the
 * constant with the same code here.
 */
package kd.eafc.common.constant.collect;

import kd.bos.dataentity.resource.ResManager;

/**
 * Values of the file archive record log (eafc_arc_record_bil_log).
 */
public class EafcArcRecordBilLogConstant {
    /**
     * Receiving status: 2 succeeded, 3 failed.
     */
    public enum Status {
        /**
         * Only "2" and "3" are declared, with no name or lookup, so callers compare getValue with
         * the stored code.
         */
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Retention period (eafc_storage_period).
     */
    public enum StoragePeriod {
        /**
         * The enum holds no number of years; the period exists only in the display text.
         */
        VAR_1("1", ResManager.loadKDString("10年", "EafcArcRecordBilLogConstant_0", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("30年", "EafcArcRecordBilLogConstant_1", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("永久", "EafcArcRecordBilLogConstant_2", "eafc-common"));

        private final String value;
        private final String name;

        /**
         * Runs once per constant during class initialization, so each name is loaded a single
         * time.
         */
        StoragePeriod(String value, String name) {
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
        public static StoragePeriod getEnumByValue(String value) {
            // Example: "3" misses VAR_1 and VAR_2, then returns VAR_3; "4" returns null.
            for (StoragePeriod item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Secrecy level (eafc_encrypt_type).
     */
    public enum EncryptType {
        /**
         * Codes run from "1" to "4"; lookup is by exact text, so "01" returns null.
         */
        VAR_1("1", ResManager.loadKDString("公开", "EafcArcRecordBilLogConstant_3", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("秘密", "EafcArcRecordBilLogConstant_4", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("机密", "EafcArcRecordBilLogConstant_5", "eafc-common")),
        VAR_4("4", ResManager.loadKDString("绝密", "EafcArcRecordBilLogConstant_6", "eafc-common"));

        private final String value;
        private final String name;

        EncryptType(String value, String name) {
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
        public static EncryptType getEnumByValue(String value) {
            // At most four comparisons; null input returns null, because equals on a non-null code
            // never matches it.
            for (EncryptType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Storage form (eafc_entity_status).
     */
    public enum EntityStatus {
        /**
         * Unlike the base bill's EntityStatus, there is no RECEIVED constant, so code "2" maps
         * only to VAR_2.
         */
        VAR_1("1", ResManager.loadKDString("电子", "EafcArcRecordBilLogConstant_7", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("纸质", "EafcArcRecordBilLogConstant_8", "eafc-common"));

        private final String value;
        private final String name;

        EntityStatus(String value, String name) {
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
        public static EntityStatus getEnumByValue(String value) {
            // Returns VAR_1 or VAR_2 for their codes, and null for anything else.
            for (EntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
