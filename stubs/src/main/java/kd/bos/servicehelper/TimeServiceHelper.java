// Stand-in of the host's server-time service: the server's current time (this JVM's clock).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
