/*
 * Holds the four status codes an uploaded XML data row stores, from waiting through done, a rerun
 * request or failure, each read through getValue.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of an uploaded XML data row (fpy_upload_xml_data).
 */
public class FpyUploadXmlDataConstant {
    /**
     * Status (fpy_status): 1 waiting, 2 done, 3 to run again, 4 failed.
     */
    public enum FpyStatus {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3"),
        VAR_4("4");

        private final String value;

        FpyStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
