// Part of the host stand-in: the folder where the file services keep their bytes, named by the system property
// standin.fileRoot (a temp folder by default). Paths handed out are read back below it.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileRoot {
    private static Path root;

    private FileRoot() {
    }

    public static synchronized Path root() {
        if (root == null) {
            try {
                String dir = System.getProperty("standin.fileRoot");
                root = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("standin-files");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    /** The file of a stored path under an area of the root; a download URL's "path=" part is taken as the path. */
    public static Path resolve(String area, String path) {
        String p = path;
        int at = p.indexOf("path=");
        if (at >= 0) {
            p = URLDecoder.decode(p.substring(at + 5).split("&")[0], StandardCharsets.UTF_8);
        }
        Path base = root().resolve(area).normalize();
        Path file = base.resolve(p.replace('\\', '/').replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException("path outside the file store: " + path);
        }
        return file;
    }
}
