/*
 * Wraps the four record-status codes as strings with no names or lookup, so callers compare
 * getValue against the stored eafc_status text.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the volume and file archive record logs (eafc_arc_record_vol_log, eafc_arc_record_bil_log).
 */
public class EafcArcRecordVolLogConstant {
    /**
     * Record status (eafc_status): 1 registered, 2 archived, 3 failed, 4 reversed.
     */
    public enum Status {
        /**
         * Declared in code order from 1 to 4.
         */
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3"),
        VAR_4("4");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
