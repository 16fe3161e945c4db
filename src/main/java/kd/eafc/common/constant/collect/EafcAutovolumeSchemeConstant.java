/*
 * Holds the codes a volume scheme stores for an entry's condition and for the type of each scheme
 * field; callers compare stored strings against getValue.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the auto volume scheme (eafc_autovolume_scheme).
 */
public class EafcAutovolumeSchemeConstant {
    /**
     * Condition of a scheme entry; every other condition needs dimension rows.
     */
    public enum ArchCondition {
        /**
         * VAR_1 is the one condition that needs no dimension rows, so a check for dimension rows
         * compares an entry's condition against its value.
         */
        VAR_1("1");

        private final String value;

        ArchCondition(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Field type of a scheme field: 2 when the field is on eafc_base_bill, else 1.
     */
    public enum ArchType {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        ArchType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
