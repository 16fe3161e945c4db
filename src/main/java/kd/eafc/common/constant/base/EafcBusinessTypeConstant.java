/*
 * Maps the business type's retention-period codes to display names. A reverse lookup turns a
 * display name back into its constant, and through getValue into its stored code.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * Values of the business type (eafc_business_type).
 */
public class EafcBusinessTypeConstant {
    /**
     * Retention period (eafc_storage_period).
     */
    public enum StoragePeriod {
        VAR_1("1", ResManager.loadKDString("10年", "EafcBusinessTypeConstant_0", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("30年", "EafcBusinessTypeConstant_1", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("永久", "EafcBusinessTypeConstant_2", "eafc-common"));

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

        /** The constant whose display name equals the given text, or null. */
        public static StoragePeriod getEnumByName(String name) {
            // Matches against the name loaded at initialization, so the text must equal it
            // exactly. For example, passing VAR_2's loaded name returns VAR_2, whose getValue
            // gives "2"; null or unknown text returns null.
            for (StoragePeriod item : values()) {
                if (item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }
}
