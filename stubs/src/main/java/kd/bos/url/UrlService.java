// Stand-in of the host platform's URL service: the root URL of the stand-in's web context (system property
// standin.domainUrl). URLs built on it are read back by the stand-in's file services, never fetched.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("standin.domainUrl", "http://localhost/ierp");
    }
}
