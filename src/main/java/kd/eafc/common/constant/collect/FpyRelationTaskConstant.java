/*
 * Holds the status and type codes of a relation task, each read as a string through getValue.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the relation task (fpy_relation_task).
 */
public class FpyRelationTaskConstant {
    /**
     * Task status (fpy_status): 1 running, 2 done, 3 failed.
     */
    public enum FpyStatus {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        FpyStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Task type (eafc_type): 1 import, 2 manual, 3 automatic.
     */
    public enum eafcType {
        /**
         * An imported task is "1" here, but the relation log stores "4" for imported relations, so
         * codes must not be copied from one field to the other.
         */
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        eafcType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
