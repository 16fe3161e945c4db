/*
 * Holds the three status letters a transfer directory row stores. The letters match those of the
 * batch status but mean waiting, saved and failed here, so the two are not interchangeable.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the AWS transfer directory rows (fpy_aws_transfer_dir).
 */
public class FpyAwsTransferDirConstant {
    /**
     * Status (fpy_billstatus): A waiting, B saved, C failed.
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
