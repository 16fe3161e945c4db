/*
 * Builds download and preview links for files in the attachment service by adding the URL-encoded
 * path, and an optional name, to the domain context URL. It also copies the content of an external
 * URL into the attachment service and returns the stored path. All members are static.
 */
package kd.eafc.common.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;
import kd.eafc.common.util.HttpClientUtil;

/**
 * 附件地址：附件服务中文件的下载、预览地址，以及外部地址文件转存到附件服务。
 */
public class UrlServiceUtils {

    /**
     * The private constructor blocks instantiation.
     */
    private UrlServiceUtils() {
    }

    /**
     * 附件服务中文件的下载地址
     */
    public static String getDownloadUrl(String path) {
        return UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + encode(path);
    }

    /**
     * 附件服务中文件的预览地址
     *
     * @param fileName 预览时显示的文件名，可为空
     */
    public static String getPreviewUrl(String path, String fileName) {
        String url = UrlService.getDomainContextUrl() + "/attachment/preview.do?path=" + encode(path);
        // The name parameter is added only when fileName is non-null; an empty name still adds
        // "&name=".
        return fileName == null ? url : url + "&name=" + encode(fileName);
    }

    /**
     * 附件预览信息：previewurl 预览地址、url 下载地址、type 文件类型，以及给出时的 name 文件名、uid 附件标识
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path, String fileType, String fileName, String uid) {
        Map<String, String> map = new LinkedHashMap<>();
        // uid and name are added only when given; the LinkedHashMap keeps the order uid, name,
        // previewurl, url, type.
        if (uid != null) {
            map.put("uid", uid);
        }
        if (fileName != null) {
            map.put("name", fileName);
        }
        map.put("previewurl", getPreviewUrl(path, fileName));
        map.put("url", getDownloadUrl(path));
        map.put("type", fileType);
        return map;
    }

    /**
     * 下载外部地址（http/https）的文件，存入附件服务的给定路径，返回附件服务中的路径
     */
    public static String uploadOutterUrl(String url, String fileName, String path) {
        // try-with-resources closes the stream whether the upload returns or throws; any
        // IOException, including one raised on close, is rethrown unchecked with the source URL in
        // its message.
        try (InputStream in = HttpClientUtil.getResourceByUrl(url, null)) {
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in));
        } catch (IOException e) {
            throw new UncheckedIOException("download failed: " + url, e);
        }
    }

    private static String encode(String text) {
        // A null text is encoded as an empty string, so a null path gives "path=" rather than an
        // exception; encoding is form style in UTF-8, so a space becomes "+".
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }
}
