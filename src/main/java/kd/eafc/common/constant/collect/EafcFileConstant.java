/*
 * Holds the codes a collected file stores in its file status field; each constant names a reason a
 * file is shown as abnormal, and getValue gives the code to write or compare.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of a collected file (eafc_collect_tree). "0" is a normal file, any other status is shown as abnormal.
 */
public class EafcFileConstant {
    /**
     * File status (eafc_file_status).
     */
    public enum FileStatus {
        FILE_STATUS_MD5_REPEAT("2"),
        FILE_STATUS_VOUCHER_DELETION("3"),
        FILE_STATUS_VOUCHER_ARCHIVED("4"),
        FILE_STATUS_VOUCHER_ARCHIVING("5");

        private final String value;

        FileStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
