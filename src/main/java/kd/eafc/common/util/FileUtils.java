/*
 * Resolves file URLs to attachment file-service paths, reads streams and files into bytes, hashes
 * and Base64, and makes PDF or text copies of stored files for previews. Each conversion resolves
 * the real path, reads the stored bytes and builds new ones. It then stores them beside the source
 * under a new name through siblingPath and upload. getOfdToPdfUrl and getXmlToTxtUrl first look
 * for a copy made earlier, so a later call for the same file costs only an exists check. Failures
 * are logged and become null or the original URL; they are not thrown.
 */
package kd.eafc.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import converter.OfdToPdf;
import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Files on the local disk and in the attachment file service: paths, bytes, hashes and the
 * conversions to PDF used for previews.
 */
public class FileUtils {

    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /** Lifetime in seconds of files copied into the temp file cache. */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    private FileUtils() {
    }

    /** A File for the path; nothing is created on disk. */
    public static File createNewFile(String path) {
        return new File(path);
    }

    /** The file-service path of a file URL: its "path=" part where it has one, else the URL. */
    public static String getRealPath(String url) {
        if (url == null) {
            return null;
        }
        return FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
    }

    /** The last segment of a path. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Either separator counts, so "a\\b/c.pdf" gives "c.pdf". With neither, slash is -1 and
        // the whole text comes back; a trailing separator gives an empty name.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1);
    }

    /** Every byte of the stream; the stream is read to its end but not closed. */
    public static byte[] getByte(InputStream in) {
        try {
            // A null stream gives an empty array rather than an error, and read failures surface
            // as unchecked exceptions.
            return in == null ? new byte[0] : IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lower-case hex SHA-256 of the stream's bytes; the stream is read to its end. */
    public static String getSha256(InputStream in) {
        try {
            return DigestUtils.sha256Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file's bytes as Base64. */
    public static String encodeBase64File(File file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    /** The stored attachment behind a file URL or path. */
    public static InputStream getAttachStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(getRealPath(url));
    }

    /**
     * Downloads an outside http(s) file into the temp file cache and returns its temp URL, or null
     * when the download fails.
     */
    public static String outSideUrlToTempUrl(String url, String fileName) {
        // try-with-resources closes the response on every path, including the early null returns.
        try (CloseableHttpResponse response = HttpClientUtil.doHttpsGetHttpEntity(url, "utf-8")) {
            // Only exactly 200 is accepted; any other status, other 2xx codes included, is logged
            // and gives null.
            if (response.getStatusLine().getStatusCode() != 200) {
                logger.error("download " + url + " answered " + response.getStatusLine().getStatusCode());
                return null;
            }
            HttpEntity entity = response.getEntity();
            // The body is read fully into memory before the response closes, so the cache gets a
            // stream that no longer depends on the connection. A response without an entity is
            // stored as an empty file.
            byte[] bytes = entity == null ? new byte[0] : IOUtils.toByteArray(entity.getContent());
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(bytes), TEMP_FILE_TIMEOUT);
        } catch (IOException | RuntimeException e) {
            logger.error("download " + url + " failed", e);
            return null;
        }
    }

    /**
     * Converts the stored OFD file into a PDF named fileNameNew in the same folder and returns the
     * PDF's path, or null when the file cannot be read or converted.
     */
    public static String ofdToPdfUrl(String fileUrl, String fileNameNew) {
        String realPath = getRealPath(fileUrl);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = fileService.getInputStream(realPath)) {
            byte[] pdf = OfdToPdf.convert(in);
            return upload(fileService, siblingPath(realPath, fileNameNew), pdf);
        } catch (IOException | RuntimeException e) {
            logger.error("OFD to PDF failed: " + realPath, e);
            return null;
        }
    }

    /**
     * Puts the stored image (jpg, png, bmp, gif) on one PDF page of the image's size, stores it as
     * fileNameNew in the same folder and returns its path, or null on failure.
     */
    public static String imgToPdfUrl(String fileUrl, String fileNameNew, String fileName) {
        String realPath = getRealPath(fileUrl);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = fileService.getInputStream(realPath);
             PDDocument document = new PDDocument();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDImageXObject image = PDImageXObject.createFromByteArray(document, IOUtils.toByteArray(in), fileName);
            // The page is exactly the image's pixel size taken as points, so an 800×600 image
            // gives an 800×600 pt page with no margin or scaling.
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            document.addPage(page);
            // The content stream must be closed before document.save, and the inner try makes sure
            // of that; the image fills the page from its lower-left corner.
            try (PDPageContentStream cs = new PDPageContentStream(document, page)) {
                cs.drawImage(image, 0, 0, image.getWidth(), image.getHeight());
            }
            document.save(out);
            return upload(fileService, siblingPath(realPath, fileNameNew), out.toByteArray());
        } catch (IOException | RuntimeException e) {
            logger.error("image to PDF failed: " + realPath, e);
            return null;
        }
    }

    /** For a stored .ofd file, the path of its PDF (converted once); any other path unchanged. */
    public static String getOfdToPdfUrl(String url) {
        // Any other extension passes through unchanged without touching the file service.
        if (!"ofd".equals(StringUtil.getFileExt(url))) {
            return url;
        }
        // The PDF name swaps only the last extension: "a/inv.v2.ofd" gives "inv.v2.pdf" and the
        // path "a/inv.v2.pdf". This method builds names from the URL as given, while
        // getXmlToTxtUrl uses the resolved real path.
        String pdfName = getFileName(url);
        pdfName = pdfName.substring(0, pdfName.lastIndexOf('.')) + ".pdf";
        String pdfPath = siblingPath(url, pdfName);
        // An existing PDF beside the file is reused, so conversion runs only on the first call for
        // that name.
        if (FileServiceFactory.getAttachmentFileService().exists(pdfPath)) {
            return pdfPath;
        }
        String converted = ofdToPdfUrl(url, pdfName);
        // When conversion fails, the caller still gets the original OFD path rather than null.
        return converted == null ? url : converted;
    }

    /** For a stored .xml file, a .txt copy beside it (made once) that previews show; else the path. */
    public static String getXmlToTxtUrl(String url) {
        if (!"xml".equals(StringUtil.getFileExt(url))) {
            return url;
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String realPath = getRealPath(url);
        String txtName = getFileName(realPath);
        txtName = txtName.substring(0, txtName.lastIndexOf('.')) + ".txt";
        String txtPath = siblingPath(realPath, txtName);
        if (fileService.exists(txtPath)) {
            return txtPath;
        }
        try (InputStream in = fileService.getInputStream(realPath)) {
            // Decoding and re-encoding as UTF-8 turns byte sequences that are not valid UTF-8 into
            // replacement characters in the copy; valid UTF-8 comes through byte for byte.
            String text = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
            return upload(fileService, txtPath, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            logger.error("XML to TXT failed: " + url, e);
            return url;
        }
    }

    /**
     * Builds the path of a file in the same folder as realPath. Leading slashes or backslashes of
     * the name are stripped, and realPath is kept up to and including its last '/'. "/a/b/x.ofd"
     * with "/y.pdf" gives "/a/b/y.pdf", and a realPath without '/' gives just "y.pdf".
     */
    private static String siblingPath(String realPath, String fileName) {
        String name = fileName;
        while (name.startsWith("/") || name.startsWith("\\")) {
            name = name.substring(1);
        }
        int slash = realPath.lastIndexOf('/');
        return (slash < 0 ? "" : realPath.substring(0, slash + 1)) + name;
    }

    /**
     * Stores the bytes under path, using the path's last segment as the file name. It returns what
     * the file service reports for the upload, which the public methods hand back as the new
     * file's path.
     */
    private static String upload(FileService fileService, String path, byte[] bytes) {
        FileItem item = new FileItem(getFileName(path), path, new ByteArrayInputStream(bytes));
        return fileService.upload(item);
    }
}
