/*
 * Packs a folder tree, or a single file, into one zip file on the local disk. It collects the
 * regular files first and only then opens the zip for writing, then writes one entry per file in
 * sorted path order.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of local folders.
 */
public class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Writes every file below the source folder into a zip at zipFilePath, with entry names
     * relative to the folder ("a.xml", "sub/b.xml"). Missing parent folders of the zip are made;
     * an empty folder gives an empty zip.
     */
    public static void zipFiles(String srcDirPath, String zipFilePath) throws IOException {
        Path srcDir = Paths.get(srcDirPath);
        Path zipPath = Paths.get(zipFilePath);
        if (zipPath.getParent() != null) {
            Files.createDirectories(zipPath.getParent());
        }
        List<Path> files;
        if (Files.isDirectory(srcDir)) {
            try (Stream<Path> walk = Files.walk(srcDir)) {
                // The zip's own path is excluded so that an older zip already at that path inside
                // the folder is not packed into itself; sorting keeps the entry order the same
                // from run to run.
                files = walk.filter(Files::isRegularFile)
                        .filter(p -> !p.toAbsolutePath().equals(zipPath.toAbsolutePath()))
                        .sorted().collect(Collectors.toList());
            }
        } else {
            // A single file is named relative to its parent, so the entry is just its file name; a
            // path that does not exist gives an empty zip.
            files = Files.isRegularFile(srcDir) ? List.of(srcDir) : List.of();
            srcDir = srcDir.getParent() == null ? Paths.get(".") : srcDir.getParent();
        }
        try (OutputStream out = Files.newOutputStream(zipPath); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                // Zip entry names use '/', so on Windows "sub\b.xml" becomes "sub/b.xml".
                String name = srcDir.relativize(file).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
