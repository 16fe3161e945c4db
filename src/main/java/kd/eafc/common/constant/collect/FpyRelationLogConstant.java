/*
 * Holds the codes a relation log stores for how a relation was made and whether it succeeded, each
 * read through getValue.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the relation log (fpy_relation_log).
 */
public class FpyRelationLogConstant {
    /**
     * Relation mode (fpy_relation_mode): 1 automatic, 4 imported.
     */
    public enum FpyRelationMode {
        /**
         * Only modes 1 and 4 have constants; codes 2 and 3 have none here.
         */
        VAR_1("1"),
        VAR_4("4");

        private final String value;

        FpyRelationMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Relation status (fpy_relation_status): 1 succeeded, 2 failed.
     */
    public enum FpyRelationStatus {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        FpyRelationStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
