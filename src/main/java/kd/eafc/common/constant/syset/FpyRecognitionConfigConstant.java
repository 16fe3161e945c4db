/*
 * Gives the stored codes of the bank receipt recognition choice in a recognition setting. getValue
 * returns the code, and there is one constant for each service.
 */
package kd.eafc.common.constant.syset;

/**
 * Values of the recognition settings.
 */
public class FpyRecognitionConfigConstant {
    /**
     * Bank receipt recognition: 1 internal service, 2 AWS, 3 visual recognition service.
     */
    public enum FpyTypeBank {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        FpyTypeBank(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
