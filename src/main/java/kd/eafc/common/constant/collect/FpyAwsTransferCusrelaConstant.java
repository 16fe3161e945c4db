/*
 * Holds the two field-type strings a custom field relation stores. Unlike the other code enums in
 * this package, its values are lowercase words rather than digits or letters.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the AWS custom bill field relation (fpy_aws_transfer_cusrela).
 */
public class FpyAwsTransferCusrelaConstant {
    /**
     * Field type of a related field (fpy_xhfieldtype).
     */
    public enum FpyXhfieldtype {
        VAR_date("date"),
        VAR_decimal("decimal");

        private final String value;

        FpyXhfieldtype(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
