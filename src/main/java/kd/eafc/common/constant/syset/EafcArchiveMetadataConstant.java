/*
 * Gives the stored codes of the archive metadata data type through getValue, so code can compare a
 * field's type with "1" or "2" without writing the literals.
 */
package kd.eafc.common.constant.syset;

/**
 * Values of the archive metadata.
 */
public class EafcArchiveMetadataConstant {
    /**
     * Data type (eafc_data_type): 1 business field, 2 archive field.
     */
    public enum DataType {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        DataType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
