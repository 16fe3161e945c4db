/*
 * Gives the stored code that an AWS service setting's status fields are compared with. Only the
 * stopped code is defined, and getValue returns it.
 */
package kd.eafc.common.constant.syset;

/**
 * Values of the AWS invoice settings.
 */
public class EafcInvsmAwsConstant {
    /**
     * Status of an AWS service setting (eafc_aws_status, eafc_image_status): "0" started, "1" stopped.
     */
    public enum AwsStatus {
        STOP("1");

        private final String value;

        AwsStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
