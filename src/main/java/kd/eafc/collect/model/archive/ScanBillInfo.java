/*
 * Mutable holder for one scanned file: an id, a name and a stored URL as strings, and four numeric
 * attributes as Integer, with plain getters and setters only.
 */
package kd.eafc.collect.model.archive;

/**
 * One file of a scan bill in the AWS image system (an entry of scanOutsideFileVoList) and the
 * URL it was stored under here.
 */
public class ScanBillInfo {
    private String fileId;
    private String fileName;
    /**
     * The boxed Integer fields are null until set, so unboxing an unset value, as in int t =
     * getFfileType(), throws NullPointerException.
     */
    private Integer ffileType;
    private Integer fscanType;
    private Integer fscanOrderNo;
    private Integer fscanFileAngle;
    /**
     * Set separately from fileId, and nothing links the two, so fileUrl stays null until a caller
     * sets it even when fileId is present.
     */
    private String fileUrl;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getFfileType() {
        return ffileType;
    }

    public void setFfileType(Integer ffileType) {
        this.ffileType = ffileType;
    }

    public Integer getFscanType() {
        return fscanType;
    }

    public void setFscanType(Integer fscanType) {
        this.fscanType = fscanType;
    }

    public Integer getFscanOrderNo() {
        return fscanOrderNo;
    }

    public void setFscanOrderNo(Integer fscanOrderNo) {
        this.fscanOrderNo = fscanOrderNo;
    }

    public Integer getFscanFileAngle() {
        return fscanFileAngle;
    }

    public void setFscanFileAngle(Integer fscanFileAngle) {
        this.fscanFileAngle = fscanFileAngle;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
