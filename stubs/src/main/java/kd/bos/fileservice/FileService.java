// Stand-in of the host platform's file service: keeps each uploaded file's bytes under its path in the stand-in's
// file folder (standin.FileRoot) and hands the path back; the path (or a URL with "path=") reads it again.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDException;
import standin.FileRoot;

public class FileService {
    private final String area;

    FileService(String area) {
        this.area = area;
    }

    /** Stores the item's content under its path; with createNewFileWhenExists a taken path gets a new name. */
    public String upload(FileItem item) {
        String path = item.getPath();
        if (item.isCreateNewFileWhenExists()) {
            int n = 1;
            while (exists(path)) {
                int dot = item.getPath().lastIndexOf('.');
                int slash = item.getPath().lastIndexOf('/');
                path = dot > slash ? item.getPath().substring(0, dot) + "(" + n + ")" + item.getPath().substring(dot)
                        : item.getPath() + "(" + n + ")";
                n++;
            }
        }
        Path file = FileRoot.resolve(area, path);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        Path file = FileRoot.resolve(area, path);
        if (!Files.isRegularFile(file)) {
            throw new KDException("file not found: " + path);
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return path != null && !path.trim().isEmpty() && Files.isRegularFile(FileRoot.resolve(area, path));
    }

    public void delete(String path) {
        if (path == null || path.trim().isEmpty()) {
            return;
        }
        try {
            Files.deleteIfExists(FileRoot.resolve(area, path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The largest upload accepted, in bytes (system property standin.maxUploadSize, 100 MB by default). */
    public long maxUploadSize() {
        return Long.getLong("standin.maxUploadSize", 100L * 1024 * 1024);
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }
}
