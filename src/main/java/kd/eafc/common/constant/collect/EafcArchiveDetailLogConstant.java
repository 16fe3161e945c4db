/*
 * Wraps four status codes of the archive detail log as strings, with no names or lookup, read
 * through getValue.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the archive detail log (eafc_archive_detail_log). Its status field is also written and read with
 * EafcArchiveLogConstant.Status, so the two share their codes.
 */
public class EafcArchiveDetailLogConstant {
    /**
     * Status (eafc_status).
     */
    public enum Status {
        /**
         * Codes 1 and 4 have no constant here.
         */
        VAR_2("2"),
        VAR_3("3"),
        VAR_5("5"),
        VAR_6("6");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
