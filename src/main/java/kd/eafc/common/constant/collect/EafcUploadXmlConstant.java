/*
 * Holds the two status codes an uploaded XML file moves through, from waiting to parsed, each read
 * as a string through getValue.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the uploaded XML file (eafc_upload_xml).
 */
public class EafcUploadXmlConstant {
    /**
     * Status (eafc_status): 1 waiting to be parsed, 2 parsed.
     */
    public enum Status {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
