/*
 * Maps the stored codes of two combo fields of the destruction info to display texts, in both
 * directions. getValue gives the code to save, getName the text to show, and getEnumByName turns a
 * shown text back into its constant. Each display text is loaded through ResManager once, when the
 * enum is initialised, and stays fixed after that.
 */
package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * Values of the destruction info (eafc_destruction_info).
 */
public class EafcDestructionInfoConstant {
    /**
     * Secrecy level (eafc_encrypt_type).
     */
    public enum EncryptType {
        /**
         * The stored codes run "1" to "4" in declaration order, and values() returns the constants
         * in that same order, so getEnumByName checks them from first to last.
         */
        VAR_1("1", ResManager.loadKDString("公开", "EafcDestructionInfoConstant_0", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("秘密", "EafcDestructionInfoConstant_1", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("机密", "EafcDestructionInfoConstant_2", "eafc-common")),
        VAR_4("4", ResManager.loadKDString("绝密", "EafcDestructionInfoConstant_3", "eafc-common"));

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

        /** The constant whose display name equals the given text, or null. */
        public static EncryptType getEnumByName(String name) {
            for (EncryptType item : values()) {
                // The comparison is exact and case-sensitive, and text that matches no constant's
                // name falls through to null, which callers must handle.
                if (item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Open flag (eafc_open_log).
     */
    public enum Combofield {
        VAR_1("1", ResManager.loadKDString("开放", "EafcDestructionInfoConstant_4", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("控制", "EafcDestructionInfoConstant_5", "eafc-common"));

        private final String value;
        private final String name;

        Combofield(String value, String name) {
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
        public static Combofield getEnumByName(String name) {
            for (Combofield item : values()) {
                // This is the same lookup as for the secrecy level: an exact text comparison
                // against the name loaded at initialisation, giving null when nothing matches.
                if (item.name.equals(name)) {
                    return item;
                }
            }
            return null;
        }
    }
}
