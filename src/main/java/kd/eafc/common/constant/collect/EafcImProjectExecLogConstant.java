/*
 * Holds the execution status codes of an integration project log. isArchive tells archive statuses
 * apart from reverse-archive ones by finding the constant with the given code and checking whether
 * REVERSE_STATUS contains it.
 */
package kd.eafc.common.constant.collect;

import java.util.Arrays;
import java.util.List;

/**
 * Values of the integration project execution log (eafc_im_project_exec_log).
 */
public class EafcImProjectExecLogConstant {

    /**
     * Execution status (eafc_exec_status), "0" to "16". An archive log runs through 4 (queued), 3 (collecting),
     * then 0 (collected, waiting to archive) or 5 (done), and 12 to 16 while it is archived; 1 marks it stopped
     * and 2 parsed. A reverse-archive log uses 6 to 11: 6 running, 10 failed, 11 succeeded.
     */
    public enum ExecStatus {
        VAR_0("0"),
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
        VAR_12("12"),
        VAR_13("13"),
        VAR_14("14"),
        VAR_15("15"),
        VAR_16("16");

        /**
         * Codes 6 to 11 belong to reverse-archive logs; isArchive treats every other known code as
         * an archive status.
         */
        private static final List<ExecStatus> REVERSE_STATUS = Arrays.asList(VAR_6, VAR_7, VAR_8, VAR_9, VAR_10, VAR_11);

        private final String value;

        ExecStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Whether the status belongs to an archive log rather than a reverse-archive log. An unknown or null
         * status is neither.
         */
        public static boolean isArchive(String status) {
            // Linear scan over all seventeen constants. For example, "12" matches VAR_12, which is
            // not in REVERSE_STATUS, so the result is true, while "8" gives false.
            for (ExecStatus item : values()) {
                if (item.value.equals(status)) {
                    return !REVERSE_STATUS.contains(item);
                }
            }
            // Reached for null or an unknown code such as "17", since a constant's value never
            // equals null.
            return false;
        }
    }
}
