/*
 * Holds the category settings' codes for the open flag, the aggregation level and the paper
 * management mode, with a single constant each, read as strings through getValue.
 */
package kd.eafc.common.constant.base;

/**
 * Values of the category settings (eafc_category_edit).
 */
public class EafcCategoryEditConstant {
    /**
     * Default open flag (eafc_open_log).
     */
    public enum OpenLog {
        /**
         * Only "1" is declared, the same code the base bill's OpenLog gives its first constant.
         */
        VAR_1("1");

        private final String value;

        OpenLog(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Aggregation level (eafc_aggregation_level_g): 1 by volume, 2 by file.
     */
    public enum AggregationLevelG {
        /**
         * Only the by-volume code "1" is kept, as in PaperManageMode; the by-file code "2" has no
         * constant.
         */
        VAR_1("1");

        private final String value;

        AggregationLevelG(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Paper management mode (eafc_paper_manage_mode): 1 by volume, 2 by file.
     */
    public enum PaperManageMode {
        VAR_1("1");

        private final String value;

        PaperManageMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
