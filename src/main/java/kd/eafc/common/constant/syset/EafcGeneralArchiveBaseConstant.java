/*
 * Gives the stored code for the enabled state of the general archive code settings. getValue
 * returns "1", the only code defined here.
 */
package kd.eafc.common.constant.syset;

/**
 * Values of the general archive code settings (eafc_general_archive_base).
 */
public class EafcGeneralArchiveBaseConstant {
    /**
     * Enable flag (enable): 1 enabled.
     */
    public enum Enable {
        VAR_1("1");

        private final String value;

        Enable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
