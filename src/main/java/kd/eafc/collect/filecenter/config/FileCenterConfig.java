/*
 * Two public static settings copied from JVM system properties once; later property changes are
 * not seen, though code may reassign the fields.
 */
package kd.eafc.collect.filecenter.config;

/**
 * Where the document centre is: its base URL and the application group the files are kept under.
 * Both are read from the system configuration (eafc.filecenter.docBaseUrl and
 * eafc.filecenter.applicationName) when the class loads.
 */
public class FileCenterConfig {

    /**
     * No default, so it stays null when the property is missing.
     */
    public static String docBaseUrl = System.getProperty("eafc.filecenter.docBaseUrl");

    public static String applicationName = System.getProperty("eafc.filecenter.applicationName", "eafc");

    private FileCenterConfig() {
    }
}
