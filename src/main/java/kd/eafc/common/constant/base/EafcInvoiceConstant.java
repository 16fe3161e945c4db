/*
 * Gives the invoice a metadata handle and one enum per coded field. DT is fetched once from
 * EntityMetadataCache when the class initializes. Each enum wraps the stored string code; most
 * also hold a display name loaded through ResManager while the enum initializes. The lookups scan
 * constants in declaration order using equals on the stored code, and return null for unknown or
 * null input, so callers must handle a null result. The codes match the base bill's enums of the
 * same names but are loaded under the invoice's own resource keys.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values of the invoice (eafc_invoice).
 */
public class EafcInvoiceConstant {
    /** Metadata of the eafc_invoice entity. */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_invoice");

    /**
     * Data status (eafc_data_stauts), same codes as the base bill.
     */
    public enum DataStauts {
        /**
         * Only 3, 5 and 12 are declared, with no names; the base bill's DataStauts holds their
         * display text.
         */
        VAR_3("3"),
        VAR_5("5"),
        VAR_12("12");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Inspection status (eafc_inspect_status).
     */
    public enum InspectStatus {
        /**
         * Declared in code order from "0" to "3"; any other code makes getEnumByValue return null.
         */
        VAR_0("0", ResManager.loadKDString("不通过", "EafcInvoiceConstant_0", "eafc-common")),
        VAR_1("1", ResManager.loadKDString("通过", "EafcInvoiceConstant_1", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("未检测", "EafcInvoiceConstant_2", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("检测中", "EafcInvoiceConstant_3", "eafc-common"));

        private final String value;
        private final String name;

        /**
         * Runs once per constant while the enum class initializes, so the name fetched here is the
         * one getName always returns.
         */
        InspectStatus(String value, String name) {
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
        public static InspectStatus getEnumByValue(String value) {
            // Example: "2" tests VAR_0 and VAR_1 first, then returns VAR_2.
            for (InspectStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Buyer or seller side (eafc_source_in_out).
     */
    public enum SourceInOut {
        /**
         * There is no lookup, so a stored side code is mapped by comparing it with getValue.
         */
        VAR_1("1", ResManager.loadKDString("购方", "EafcInvoiceConstant_4", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("销方", "EafcInvoiceConstant_5", "eafc-common"));

        private final String value;
        private final String name;

        SourceInOut(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Open flag (eafc_open_log).
     */
    public enum OpenLog {
        /**
         * Two codes only, so any other value makes getEnumByValue return null.
         */
        VAR_1("1", ResManager.loadKDString("开放", "EafcInvoiceConstant_6", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("控制", "EafcInvoiceConstant_7", "eafc-common"));

        private final String value;
        private final String name;

        OpenLog(String value, String name) {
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
        public static OpenLog getEnumByValue(String value) {
            // Returns the first constant whose code equals the argument; null input returns null.
            for (OpenLog item : values()) {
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
         * Lookup is by exact code text, so " 1" or "01" returns null.
         */
        VAR_1("1", ResManager.loadKDString("公开", "EafcInvoiceConstant_8", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("秘密", "EafcInvoiceConstant_9", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("机密", "EafcInvoiceConstant_10", "eafc-common")),
        VAR_4("4", ResManager.loadKDString("绝密", "EafcInvoiceConstant_11", "eafc-common"));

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
            // At most four comparisons before null is returned.
            for (EncryptType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Retention period (eafc_storage_period).
     */
    public enum StoragePeriod {
        /**
         * The enum holds no number of years; the period exists only in the display text.
         */
        VAR_1("1", ResManager.loadKDString("10年", "EafcInvoiceConstant_12", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("30年", "EafcInvoiceConstant_13", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("永久", "EafcInvoiceConstant_14", "eafc-common"));

        private final String value;
        private final String name;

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
     * Storage form (eafc_entity_status).
     */
    public enum EntityStatus {
        /**
         * Unlike the base bill's EntityStatus, there is no RECEIVED constant, so code "2" maps one
         * to one to VAR_2.
         */
        VAR_1("1", ResManager.loadKDString("电子", "EafcInvoiceConstant_15", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("纸质", "EafcInvoiceConstant_16", "eafc-common"));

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
            // Returns VAR_1 or VAR_2 for their codes, and null otherwise, including for null.
            for (EntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
