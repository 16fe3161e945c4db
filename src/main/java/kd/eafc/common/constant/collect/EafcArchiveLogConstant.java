/*
 * Holds the string codes that the archive request log stores in its status and request-type
 * fields. Each code is wrapped as an enum constant whose getValue gives the string to write or
 * compare.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the archive request log (eafc_archive_log) and its detail log.
 */
public class EafcArchiveLogConstant {
    /**
     * Status (eafc_status), "1" to "12".
     */
    public enum Status {
        /**
         * Constants are named after their codes, so VAR_3.getValue() gives "3"; the name adds
         * nothing beyond the code itself.
         */
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3"),
        VAR_4("4"),
        VAR_5("5"),
        VAR_6("6"),
        VAR_7("7"),
        VAR_8("8"),
        VAR_9("9"),
        VAR_10("10"),
        VAR_11("11"),
        VAR_12("12");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Request type (fpy_request_type): 1 archive, 2 reverse archive.
     */
    public enum FpyRequestType {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        FpyRequestType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
