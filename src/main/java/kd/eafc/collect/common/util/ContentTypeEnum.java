/*
 * Maps file extensions to a description and a MIME type, with lookups in both directions. Both
 * lookups scan the constants in declaration order and return the first match. Where several
 * constants share an extension (pdf, 3gp, 3g2) or a MIME type (text/html, image/jpeg, audio/midi),
 * the earlier declaration wins. getContentType builds on the extension lookup and falls back to
 * application/octet-stream. getExtension strips MIME parameters before using the MIME lookup. The
 * descriptions come from ResManager.loadKDString calls that run once, when the enum class
 * initializes, so each constant keeps the string returned then.
 */
package kd.eafc.collect.common.util;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public enum ContentTypeEnum {
    /**
     * Each constant takes an extension, a description and a MIME type, in that order. Most
     * descriptions come from loadKDString with a text, a resource key and the "eafc-collect"
     * project. Entries such as DOCX, JS and ZIP pass a literal string instead.
     */
    DWG("dwg", ResManager.loadKDString("CAD工程文件", "ContentTypeEnum_0", "eafc-collect"), "image/vnd.dwg"),
    AAC("aac", ResManager.loadKDString("AAC音频", "ContentTypeEnum_1", "eafc-collect"), "audio/aac"),
    ABW("abw", ResManager.loadKDString("AbiWord文件", "ContentTypeEnum_2", "eafc-collect"),
            "application/x-abiword"),
    ARC("arc", ResManager.loadKDString("存档文件", "ContentTypeEnum_3", "eafc-collect"),
            "application/x-freearc"),
    AVI("avi", ResManager.loadKDString("音频视频交错格式", "ContentTypeEnum_4", "eafc-collect"),
            "video/x-msvideo"),
    AZW("azw", ResManager.loadKDString("亚马逊Kindle电子书格式", "ContentTypeEnum_5", "eafc-collect"),
            "application/vnd.amazon.ebook"),
    BIN("bin", ResManager.loadKDString("任何类型的二进制数据", "ContentTypeEnum_6", "eafc-collect"),
            "application/octet-stream"),
    BMP("bmp", ResManager.loadKDString("Windows OS / 2位图图形", "ContentTypeEnum_7", "eafc-collect"),
            "image/bmp"),
    BZ("bz", ResManager.loadKDString("BZip存档", "ContentTypeEnum_8", "eafc-collect"),
            "application/x-bzip"),
    BZ2("bz2", ResManager.loadKDString("BZip2存档", "ContentTypeEnum_9", "eafc-collect"),
            "application/x-bzip2"),
    CSH("csh", ResManager.loadKDString("C-Shell脚本", "ContentTypeEnum_10", "eafc-collect"),
            "application/x-csh"),
    CSS("css", ResManager.loadKDString("级联样式表（CSS）", "ContentTypeEnum_11", "eafc-collect"),
            "text/css"),
    CSV("csv", ResManager.loadKDString("逗号分隔值（CSV）", "ContentTypeEnum_12", "eafc-collect"),
            "text/csv"),
    DOC("doc", ResManager.loadKDString("微软Word文件", "ContentTypeEnum_13", "eafc-collect"),
            "application/msword"),
    DOCX("docx", "Microsoft Word（OpenXML）",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    EOT("eot", ResManager.loadKDString("MS Embedded OpenType字体", "ContentTypeEnum_14", "eafc-collect"),
            "application/vnd.ms-fontobject"),
    EPUB("epub", ResManager.loadKDString("电子出版物（EPUB）", "ContentTypeEnum_15", "eafc-collect"),
            "application/epub+zip"),
    GZ("gz", ResManager.loadKDString("GZip压缩档案", "ContentTypeEnum_16", "eafc-collect"),
            "application/gzip"),
    GIF("gif", ResManager.loadKDString("图形交换格式（GIF）", "ContentTypeEnum_17", "eafc-collect"),
            "image/gif"),
    /**
     * HTM and HTML share the same resource key and MIME type. getByMimeType("text/html") returns
     * HTM because it is declared first, so getExtension("text/html") gives "htm".
     */
    HTM("htm", ResManager.loadKDString("超文本标记语言（HTML）", "ContentTypeEnum_18", "eafc-collect"),
            "text/html"),
    HTML("html", ResManager.loadKDString("超文本标记语言（HTML）", "ContentTypeEnum_18", "eafc-collect"),
            "text/html"),
    ICO("ico", ResManager.loadKDString("图标格式", "ContentTypeEnum_19", "eafc-collect"),
            "image/vnd.microsoft.icon"),
    ICS("ics", ResManager.loadKDString("iCalendar格式", "ContentTypeEnum_20", "eafc-collect"),
            "text/calendar"),
    JAR("jar", ResManager.loadKDString("Java存档", "ContentTypeEnum_21", "eafc-collect"),
            "application/java-archive"),
    JPEG("jpeg", ResManager.loadKDString("JPEG图像", "ContentTypeEnum_22", "eafc-collect"),
            "image/jpeg"),
    /**
     * JPG is declared after JPEG, so a reverse lookup of image/jpeg yields JPEG and the extension
     * "jpeg". The same ordering makes audio/midi resolve to MID.
     */
    JPG("jpg", ResManager.loadKDString("JPEG图像", "ContentTypeEnum_22", "eafc-collect"),
            "image/jpeg"),
    JS("js", "JavaScript", "text/javascript"),
    JSON("json", ResManager.loadKDString("JSON格式", "ContentTypeEnum_23", "eafc-collect"),
            "application/json"),
    JSONLD("jsonld", ResManager.loadKDString("JSON-LD格式", "ContentTypeEnum_24", "eafc-collect"),
            "application/ld+json"),
    MID("mid", ResManager.loadKDString("乐器数字接口（MIDI）", "ContentTypeEnum_25", "eafc-collect"),
            "audio/midi"),
    MIDI("midi", ResManager.loadKDString("乐器数字接口（MIDI）", "ContentTypeEnum_25", "eafc-collect"),
            "audio/midi"),
    MJS("mjs", ResManager.loadKDString("JavaScript模块", "ContentTypeEnum_26", "eafc-collect"),
            "text/javascript"),
    MP3("mp3", ResManager.loadKDString("MP3音频", "ContentTypeEnum_27", "eafc-collect"),
            "audio/mpeg"),
    MPEG("mpeg", ResManager.loadKDString("MPEG视频", "ContentTypeEnum_28", "eafc-collect"),
            "video/mpeg"),
    MPKG("mpkg", ResManager.loadKDString("苹果安装程序包", "ContentTypeEnum_29", "eafc-collect"),
            "application/vnd.apple.installer+xml"),
    MSG("msg", ResManager.loadKDString("邮件格式", "ContentTypeEnum_30", "eafc-collect"),
            "application/vnd.ms-outlook"),
    ODP("odp", ResManager.loadKDString("OpenDocument演示文稿文档", "ContentTypeEnum_31", "eafc-collect"),
            "application/vnd.oasis.opendocument.presentation"),
    ODS("ods", ResManager.loadKDString("OpenDocument电子表格文档", "ContentTypeEnum_32", "eafc-collect"),
            "application/vnd.oasis.opendocument.spreadsheet"),
    ODT("odt", ResManager.loadKDString("OpenDocument文字文件", "ContentTypeEnum_33", "eafc-collect"),
            "application/vnd.oasis.opendocument.text"),
    OGA("oga", ResManager.loadKDString("OGG音讯", "ContentTypeEnum_34", "eafc-collect"),
            "audio/ogg"),
    OGV("ogv", ResManager.loadKDString("OGG视频", "ContentTypeEnum_35", "eafc-collect"),
            "video/ogg"),
    OGX("ogx", "OGG", "application/ogg"),
    OPUS("opus", ResManager.loadKDString("OPUS音频", "ContentTypeEnum_36", "eafc-collect"),
            "audio/opus"),
    OTF("otf", ResManager.loadKDString("otf字体", "ContentTypeEnum_37", "eafc-collect"),
            "font/otf"),
    PNG("png", ResManager.loadKDString("便携式网络图形", "ContentTypeEnum_38", "eafc-collect"),
            "image/png"),
    /**
     * Three constants carry the extension "pdf", so getByExtension("pdf") returns PDF. PDF2 and
     * PDF3 are reached only when getByMimeType is given the exact charset-suffixed string, with
     * its casing.
     */
    PDF("pdf", ResManager.loadKDString("Adobe 可移植文档格式（PDF）", "ContentTypeEnum_39", "eafc-collect"),
            "application/pdf"),
    PDF2("pdf", ResManager.loadKDString("Adobe 可移植文档格式（PDF）", "ContentTypeEnum_39", "eafc-collect"),
            "application/pdf;charset=UTF-8"),
    PDF3("pdf", ResManager.loadKDString("Adobe 可移植文档格式（PDF）", "ContentTypeEnum_39", "eafc-collect"),
            "application/pdf;charset=utf-8"),
    PHP("php", "php",
            "application/x-httpd-php"),
    PPT("ppt", "Microsoft PowerPoint", "application/vnd.ms-powerpoint"),
    PPTX("pptx", "Microsoft PowerPoint（OpenXML）",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    RAR("rar", ResManager.loadKDString("RAR档案", "ContentTypeEnum_40", "eafc-collect"),
            "application/vnd.rar"),
    RTF("rtf", ResManager.loadKDString("富文本格式", "ContentTypeEnum_41", "eafc-collect"),
            "application/rtf"),
    SH("sh", ResManager.loadKDString("Bourne Shell脚本", "ContentTypeEnum_42", "eafc-collect"),
            "application/x-sh"),
    SVG("svg", ResManager.loadKDString("可缩放矢量图形（SVG）", "ContentTypeEnum_43", "eafc-collect"),
            "image/svg+xml"),
    OFD("ofd", ResManager.loadKDString("可缩放矢量图形（SVG）", "ContentTypeEnum_43", "eafc-collect"),
            "image/svg+xml"),
    SWF("swf", ResManager.loadKDString("小型Web格式（SWF）或Adobe Flash文档", "ContentTypeEnum_44", "eafc-collect"),
            "application/x-shockwave-flash"),
    TAR("tar", ResManager.loadKDString("磁带存档（TAR）", "ContentTypeEnum_45", "eafc-collect"),
            "application/x-tar"),
    TIF("tif", ResManager.loadKDString("标记图像文件格式（TIFF）", "ContentTypeEnum_46", "eafc-collect"),
            "image/tiff"),
    TIFF("tiff", ResManager.loadKDString("标记图像文件格式（TIFF）", "ContentTypeEnum_46", "eafc-collect"),
            "image/tiff"),
    TS("ts", ResManager.loadKDString("MPEG传输流", "ContentTypeEnum_47", "eafc-collect"),
            "video/mp2t"),
    TTF("ttf", ResManager.loadKDString("ttf字体", "ContentTypeEnum_48", "eafc-collect"),
            "font/ttf"),
    TXT("txt", ResManager.loadKDString("文本（通常为ASCII或ISO 8859- n", "ContentTypeEnum_49", "eafc-collect"),
            "text/plain"),
    VSD("vsd", ResManager.loadKDString("微软Visio", "ContentTypeEnum_50", "eafc-collect"),
            "application/vnd.visio"),
    WAV("wav", ResManager.loadKDString("波形音频格式", "ContentTypeEnum_51", "eafc-collect"),
            "audio/wav"),
    WEBA("weba", ResManager.loadKDString("WEBM音频", "ContentTypeEnum_52", "eafc-collect"),
            "audio/webm"),
    WEBM("webm", ResManager.loadKDString("WEBM视频", "ContentTypeEnum_53", "eafc-collect"),
            "video/webm"),
    WEBP("webp", ResManager.loadKDString("WEBP图像", "ContentTypeEnum_54", "eafc-collect"),
            "image/webp"),
    WOFF("woff", ResManager.loadKDString("Web开放字体格式（WOFF）", "ContentTypeEnum_55", "eafc-collect"),
            "font/woff"),
    WOFF2("woff2", ResManager.loadKDString("Web开放字体格式（WOFF）", "ContentTypeEnum_55", "eafc-collect"),
            "font/woff2"),
    XHTML("xhtml", "XHTML", "application/xhtml+xml"),
    XLS("xls", ResManager.loadKDString("微软Excel", "ContentTypeEnum_56", "eafc-collect"),
            "application/vnd.ms-excel"),
    XLSX("xlsx", ResManager.loadKDString("微软Excel（OpenXML）", "ContentTypeEnum_57", "eafc-collect"),
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    XML("xml", "XML", "application/xml"),
    XUL("xul", "XUL", "application/vnd.mozilla.xul+xml"),
    ZIP("zip", "ZIP", "application/zip"),
    /**
     * MIME_3GP and MIME_3G2 come before the constants that share their extensions, so
     * getByExtension("3gp") and getContentType("3gp") resolve to the video types.
     */
    MIME_3GP("3gp", "3GPP audio/video container", "video/3gpp"),
    MIME_3GP_WITHOUT_VIDEO("3gp", "3GPP audio/video container doesn't contain video", "audio/3gpp2"),
    MIME_3G2("3g2", "3GPP2 audio/video container", "video/3gpp2"),
    MIME_3G2_WITHOUT_VIDEO("3g2", "3GPP2 audio/video container  doesn't contain video", "audio/3gpp2"),
    MIME_7Z("7z", ResManager.loadKDString("7-zip存档", "ContentTypeEnum_58", "eafc-collect"),
            "application/x-7z-compressed"),
    MIME_EMAIL("eml", ResManager.loadKDString("邮件格式文件", "ContentTypeEnum_59", "eafc-collect"),
            "message/rfc822"),
    /**
     * The lone semicolon ends the constant list; Java needs it before the fields and methods that
     * follow.
     */
    ;

    /**
     * Stored lowercase and without a leading dot. getByExtension compares case-insensitively, so
     * "PDF" matches, but ".pdf" matches nothing.
     */
    private final String extension;

    private final String explain;

    /**
     * Compared exactly, including case and any parameters, by getByMimeType.
     */
    private final String mimeType;

    public String getExtension() {
        return extension;
    }

    public String getExplain() {
        return explain;
    }

    public String getMimeType() {
        return mimeType;
    }

    ContentTypeEnum(String extension, String explain, String mimeType) {
        this.extension = extension;
        this.explain = explain;
        this.mimeType = mimeType;
    }

    /**
     * Returns null for null or empty input and when nothing matches. Otherwise it walks values()
     * and returns the first constant whose extension equals the argument ignoring case; for
     * example "Jpg" gives JPG.
     */
    public static ContentTypeEnum getByExtension(String extension) {
        if (StringUtils.isEmpty(extension)) {
            return null;
        }
        for (ContentTypeEnum typesEnum : ContentTypeEnum.values()) {
            if (typesEnum.getExtension().equalsIgnoreCase(extension)) {
                return typesEnum;
            }
        }
        return null;
    }

    /**
     * Null or empty input returns null. Matching is exact and case-sensitive, so "image/JPEG"
     * gives null, while "application/pdf;charset=UTF-8" gives PDF2.
     */
    public static ContentTypeEnum getByMimeType(String mimeType) {
        if (StringUtils.isEmpty(mimeType)) {
            return null;
        }
        for (ContentTypeEnum typesEnum : ContentTypeEnum.values()) {
            if (mimeType.equals(typesEnum.getMimeType())) {
                return typesEnum;
            }
        }
        return null;
    }

    /**
     * 文件类型转换，获取contentType
     */
    public static String getContentType(String fileType) {
        // Delegates to getByExtension, so null, empty or unknown input all reach the fallback
        // below. For example "docx" returns the OpenXML wordprocessingml type.
        ContentTypeEnum contentTypeEnum = getByExtension(fileType);
        if (contentTypeEnum != null) {
            return contentTypeEnum.getMimeType();
        }
        // Unknown extensions get the generic binary type, the same MIME type that BIN carries.
        return "application/octet-stream";
    }

    /**
     * 通过mimeType获取扩展名，不存在返回null
     */
    public static String getExtension(String mimeType) {
        // 是否包含 charset参数
        if (mimeType.contains(";")) {
            // The mimeType argument must be non-null, because contains runs before any empty
            // check. Everything from the first ';' onward is cut off, so
            // "application/pdf;charset=UTF-8" becomes "application/pdf". Surrounding spaces are
            // not trimmed, so "text/html ;x" leaves "text/html " and finds no match.
            mimeType = mimeType.substring(0, mimeType.indexOf(";"));
        }
        // The first constant with this MIME type supplies the extension; for example "audio/midi"
        // returns "mid".
        ContentTypeEnum contentTypeEnum = getByMimeType(mimeType);
        if (contentTypeEnum != null) {
            return contentTypeEnum.getExtension();
        }
        // Returns null both when no constant has the MIME type and when stripping leaves an empty
        // string.
        return null;
    }

}
