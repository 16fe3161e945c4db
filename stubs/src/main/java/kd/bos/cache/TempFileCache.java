// Stand-in of the host platform's temporary file cache: keeps each file's bytes in the stand-in's file folder
// (standin.FileRoot, under tempfile/<id>/) and hands out a download URL carrying the id, which it reads back.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kd.bos.exception.KDException;
import kd.bos.url.UrlService;
import standin.FileRoot;

public class TempFileCache {
    private static final Pattern ID = Pattern.compile("(?:^|[?&])id=([\\w-]+)");

    /** Keeps the content and gives its URL: <domain>/tempfile/download.do?configKey=...&id=tempfile-<uuid>. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        // timeoutSeconds is ignored in this stub, so the stored file stays until remove is called,
        // while the host's temporary file cache drops a file once its time-out has passed.
        String id = "tempfile-" + UUID.randomUUID();
        String fileName = name == null || name.isEmpty() ? id : name.replaceAll(".*[/\\\\]", "");
        try (InputStream content = in) {
            Path dir = Files.createDirectories(FileRoot.root().resolve("tempfile").resolve(id));
            Files.copy(content, dir.resolve(fileName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=standin.tempfile&id=" + id;
    }

    public InputStream getInputStream(String url) {
        Path file = fileOf(url);
        if (file == null) {
            throw new KDException("temporary file not found: " + url);
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return fileOf(url) != null;
    }

    public void remove(String url) {
        Path dir = dirOf(url);
        if (dir == null || !Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path dirOf(String url) {
        Matcher m = url == null ? null : ID.matcher(url);
        return m != null && m.find() ? FileRoot.root().resolve("tempfile").resolve(m.group(1)) : null;
    }

    private static Path fileOf(String url) {
        Path dir = dirOf(url);
        if (dir == null || !Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).findFirst().orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
