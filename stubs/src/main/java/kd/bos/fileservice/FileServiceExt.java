// Stand-in of the host platform's file service extension: turns a file URL back into the stored path.
package kd.bos.fileservice;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FileServiceExt {

    /** The stored path of a file URL: its "path=" part where it has one, else the URL itself. */
    public String getRealPath(String url) {
        if (url == null) {
            return null;
        }
        int at = url.indexOf("path=");
        return at < 0 ? url : URLDecoder.decode(url.substring(at + 5).split("&")[0], StandardCharsets.UTF_8);
    }
}
