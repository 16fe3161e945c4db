/*
 * Gives the stored code for the enabled state of an archive organisation's enable field, read
 * through getValue. Only the enabled code "1" is defined.
 */
package kd.eafc.common.constant.syset;

/**
 * Values of the archive organisation (eafc_arc_org).
 */
public class EafcArcOrgConstant {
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
