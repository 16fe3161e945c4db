/*
 * Holder for one file's name, URL, size and suffix, filled only by the constructor; with no
 * setters, the values stay as constructed.
 */
package kd.eafc.collect.model;

/**
 * One file of a collect tree node handed to recognition: name, URL in the file service, size and
 * suffix.
 */
public class NodeFileDto {
    private String fileName;
    private String fileUrl;
    /**
     * Primitive long, so a size is always present; its unit is whatever the caller passed.
     */
    private long fileSize;
    private String fileSuffix;

    public NodeFileDto(String fileName, String fileUrl, long fileSize, String fileSuffix) {
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.fileSize = fileSize;
        this.fileSuffix = fileSuffix;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }
}
