/*
 * Gives the base bill a metadata handle and one enum per coded status field. DT is fetched once
 * from EntityMetadataCache when the class initializes and is shared by every user. Each enum wraps
 * the string code stored in its field; most also hold a display name loaded through ResManager
 * once, when that enum initializes. The lookup methods turn a stored code back into its constant
 * by scanning in declaration order, and they return null when nothing matches.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values of the base bill (eafc_base_bill), the parent of every archived file.
 */
public class EafcBaseBillConstant {
    /** Metadata of the eafc_base_bill entity. */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_base_bill");

    /**
     * Data status (eafc_data_stauts).
     */
    public enum DataStauts {
        /**
         * The codes skip 6, 7, 8 and 10. This enum has no lookup by value, so callers compare
         * getValue with the stored string.
         */
        VAR_1("1", ResManager.loadKDString("预归档", "EafcBaseBillConstant_0", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("暂存数据", "EafcBaseBillConstant_1", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("档案管理", "EafcBaseBillConstant_2", "eafc-common")),
        VAR_4("4", ResManager.loadKDString("归档中", "EafcBaseBillConstant_3", "eafc-common")),
        VAR_5("5", ResManager.loadKDString("已归档", "EafcBaseBillConstant_4", "eafc-common")),
        VAR_9("9", ResManager.loadKDString("已作废", "EafcBaseBillConstant_5", "eafc-common")),
        VAR_11("11", ResManager.loadKDString("已拆卷", "EafcBaseBillConstant_6", "eafc-common")),
        VAR_12("12", ResManager.loadKDString("待确认", "EafcBaseBillConstant_7", "eafc-common"));

        /**
         * value is the code stored in eafc_data_stauts; name is the text shown to users.
         */
        private final String value;
        private final String name;

        /**
         * Runs once per constant during class initialization, so the loaded names stay fixed for
         * the life of the class.
         */
        DataStauts(String value, String name) {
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
     * Storage form (eafc_entity_status). RECEIVED is what a bill loaded into a received paper box gets: paper.
     */
    public enum EntityStatus {
        /**
         * VAR_2 and RECEIVED share the code "2", so comparing either one's getValue with a stored
         * field gives the same result. However, getEnumByValue("2") always returns VAR_2, because
         * VAR_2 is declared first.
         */
        VAR_1("1", ResManager.loadKDString("电子", "EafcBaseBillConstant_8", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("纸质", "EafcBaseBillConstant_9", "eafc-common")),
        /**
         * RECEIVED has its own resource key, EafcBaseBillConstant_10, so its display text is
         * loaded separately from VAR_2's, even though the default text and the code match.
         */
        RECEIVED("2", ResManager.loadKDString("纸质", "EafcBaseBillConstant_10", "eafc-common"));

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
            // The loop stops at the first match in declaration order, so RECEIVED is never
            // returned. A null argument returns null, because equals on a non-null code never
            // matches null.
            for (EntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Inspection status (eafc_inspect_status).
     */
    public enum InspectStatus {
        /**
         * Declared in code order from "0" to "3"; this is also the order getEnumByValue tests them
         * in.
         */
        VAR_0("0", ResManager.loadKDString("不通过", "EafcBaseBillConstant_11", "eafc-common")),
        VAR_1("1", ResManager.loadKDString("通过", "EafcBaseBillConstant_12", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("未检测", "EafcBaseBillConstant_13", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("检测中", "EafcBaseBillConstant_14", "eafc-common"));

        private final String value;
        private final String name;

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
            // Linear lookup: "3" misses VAR_0 to VAR_2 and returns VAR_3, while "4" returns null.
            for (InspectStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Open flag (eafc_open_log).
     */
    public enum OpenLog {
        /**
         * Two codes only, so anything other than "1" or "2" makes getEnumByValue return null.
         */
        VAR_1("1", ResManager.loadKDString("开放", "EafcBaseBillConstant_15", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("控制", "EafcBaseBillConstant_16", "eafc-common"));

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
            // Same declaration-order scan as the other lookups; null input returns null.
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
         * getEnumByValue needs the exact code text: " 1" or "01" returns null, because equals does
         * no trimming or number parsing.
         */
        VAR_1("1", ResManager.loadKDString("公开", "EafcBaseBillConstant_17", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("秘密", "EafcBaseBillConstant_18", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("机密", "EafcBaseBillConstant_19", "eafc-common")),
        VAR_4("4", ResManager.loadKDString("绝密", "EafcBaseBillConstant_20", "eafc-common"));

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
            // At most four comparisons; the first constant whose code equals the argument is
            // returned.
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
        VAR_1("1", ResManager.loadKDString("10年", "EafcBaseBillConstant_21", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("30年", "EafcBaseBillConstant_22", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("永久", "EafcBaseBillConstant_23", "eafc-common"));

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
            // Returns the matching period constant, or null when the code is unknown or null.
            for (StoragePeriod item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Signature status (eafc_sign_status).
     */
    public enum SignStatus {
        /**
         * SignStatus, VolcheckStatus and FileStatus hold codes only, with no getName or lookup, so
         * callers test them with getValue().equals.
         */
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        SignStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Volume check status (eafc_volcheck_status).
     */
    public enum VolcheckStatus {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        VolcheckStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Box status (eafc_box_status); 1 is not boxed.
     */
    public enum BoxStatus {
        /**
         * Code 1 has no constant, so a field holding "1" matches neither VAR_2 nor VAR_3.
         */
        VAR_2("2", ResManager.loadKDString("已上架", "EafcBaseBillConstant_24", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("已装盒", "EafcBaseBillConstant_25", "eafc-common"));

        private final String value;
        private final String name;

        BoxStatus(String value, String name) {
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
     * Stock status (fpy_storage_status); 1 is in stock.
     */
    public enum StockStatus {
        /**
         * Code 1 has no constant, so only code "2" can be tested through this enum.
         */
        VAR_2("2", ResManager.loadKDString("出库中", "EafcBaseBillConstant_26", "eafc-common"));

        private final String value;
        private final String name;

        StockStatus(String value, String name) {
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
     * File status (eafc_file_status).
     */
    public enum FileStatus {
        /**
         * Only code 3 is declared, and it has no display name.
         */
        VAR_3("3");

        private final String value;

        FileStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
