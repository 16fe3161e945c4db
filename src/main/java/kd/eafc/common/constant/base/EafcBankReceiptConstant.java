/*
 * Holds the bank receipt's data-status and recognition-type codes as plain string enums, read
 * through getValue.
 */
package kd.eafc.common.constant.base;

/**
 * Values of the bank receipt (eafc_bank_receipt).
 */
public class EafcBankReceiptConstant {
    /**
     * Data status (eafc_data_stauts), same codes as the base bill.
     */
    public enum DataStauts {
        /**
         * Only 5 and 9 are declared, with no names; the base bill's DataStauts holds the display
         * text for them.
         */
        VAR_5("5"),
        VAR_9("9");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Recognition type (fpy_recognition_type): 1 internal service, 2 AWS.
     */
    public enum FpyRecognitionType {
        /**
         * Neither recognition type keeps a display name, and there is no lookup.
         */
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        FpyRecognitionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
