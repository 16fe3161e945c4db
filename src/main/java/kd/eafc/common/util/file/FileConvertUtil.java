/*
 * Fetches a zip from an http(s) URL or from the attachment file service and scans its entries in
 * order for the first file with the given extension. It then uploads that file's bytes again to
 * the attachment service under the invoice directory and returns the new path. open is shared with
 * FileTypeDetector, and it buffers HTTP bodies fully in memory so that the response can be closed
 * before the caller reads.
 */
package kd.eafc.common.util.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.HttpClientUtil;

/**
 * Unpacking downloaded files.
 */
public class FileConvertUtil {

    /**
     * Takes the first entry with the extension (e.g. "xml") out of the zip behind the URL (http(s)
     * or a file-service path), stores it in today's invoice folder and returns its path. A zip
     * without such an entry throws IOException.
     */
    public static String unzipAndGetFileUrl(String zipUrl, String extension) throws IOException {
        String suffix = "." + extension.toLowerCase();
        try (ZipInputStream zip = new ZipInputStream(open(zipUrl))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Backslashes are turned into slashes so that both the suffix test and the
                // basename cut also work on zips written with Windows separators.
                String name = entry.getName().replace('\\', '/');
                if (entry.isDirectory() || !name.toLowerCase().endsWith(suffix)) {
                    continue;
                }
                // Keeps only the basename: for "a/b/inv.XML", lastIndexOf gives 3 and the result
                // is "inv.XML"; for a name without a slash, -1 + 1 = 0 keeps the whole name.
                name = name.substring(name.lastIndexOf('/') + 1);
                // Reads only the current entry, because ZipInputStream reports end of stream at
                // the entry boundary.
                byte[] bytes = IOUtils.toByteArray(zip);
                FileItem item = new FileItem(name, EafcUtil.getInvoiceDir("invoice") + name, new ByteArrayInputStream(bytes));
                item.setCreateNewFileWhenExists(true);
                return FileServiceFactory.getAttachmentFileService().upload(item);
            }
        }
        throw new IOException("no " + suffix + " file in " + zipUrl);
    }

    /** The bytes behind an http(s) URL or a file-service path, read into memory. */
    static InputStream open(String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try (CloseableHttpResponse response = HttpClientUtil.doHttpsGetHttpEntity(url, "utf-8")) {
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " from " + url);
                }
                // The body is copied out before try-with-resources closes the response, because
                // after that the content stream can no longer be read.
                return new ByteArrayInputStream(IOUtils.toByteArray(response.getEntity().getContent()));
            }
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
