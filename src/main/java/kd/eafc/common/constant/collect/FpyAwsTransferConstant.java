/*
 * Holds the three status letters a transfer batch stores as it moves from received to parsed or
 * failed, each read as a string through getValue.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the AWS transfer batch (fpy_aws_transfer).
 */
public class FpyAwsTransferConstant {
    /**
     * Status (fpy_billstatus): A received, B parsed, C failed.
     */
    public enum FpyBillstatus {
        VAR_A("A"),
        VAR_B("B"),
        VAR_C("C");

        private final String value;

        FpyBillstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
