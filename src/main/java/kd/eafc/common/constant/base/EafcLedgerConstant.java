/*
 * Maps the ledger's accounting-month codes to display names. getEnumByName maps a display name
 * back to its constant. The code and name fields are set once per constant when the enum
 * initializes.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * Values of the general ledger (eafc_ledger).
 */
public class EafcLedgerConstant {
    /**
     * Accounting month (eafc_arc_month), "1" to "12".
     */
    public enum ArcMonth {
        /**
         * Codes are unpadded and equal the month number, so month one is "1", never "01".
         */
        VAR_1("1", ResManager.loadKDString("1月", "EafcLedgerConstant_0", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("2月", "EafcLedgerConstant_1", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("3月", "EafcLedgerConstant_2", "eafc-common")),
        VAR_4("4", ResManager.loadKDString("4月", "EafcLedgerConstant_3", "eafc-common")),
        VAR_5("5", ResManager.loadKDString("5月", "EafcLedgerConstant_4", "eafc-common")),
        VAR_6("6", ResManager.loadKDString("6月", "EafcLedgerConstant_5", "eafc-common")),
        VAR_7("7", ResManager.loadKDString("7月", "EafcLedgerConstant_6", "eafc-common")),
        VAR_8("8", ResManager.loadKDString("8月", "EafcLedgerConstant_7", "eafc-common")),
        VAR_9("9", ResManager.loadKDString("9月", "EafcLedgerConstant_8", "eafc-common")),
        VAR_10("10", ResManager.loadKDString("10月", "EafcLedgerConstant_9", "eafc-common")),
        VAR_11("11", ResManager.loadKDString("11月", "EafcLedgerConstant_10", "eafc-common")),
        VAR_12("12", ResManager.loadKDString("12月", "EafcLedgerConstant_11", "eafc-common"));

        private final String value;
        private final String name;

        /**
         * The name argument is the text ResManager already returned, so every later getName call
         * returns that same string.
         */
        ArcMonth(String value, String name) {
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
        public static ArcMonth getEnumByName(String name) {
            // Compares against the loaded display name, not the code, so passing a code looks for
            // a name equal to that code. Null input returns null, because a non-null name never
            // equals null. The loop checks in month order and makes at most twelve comparisons.
            for (ArcMonth item : values()) {
                if (item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }
}
