/*
 * Serializable request body that attaches a batch of file ids to a folder. fileFdList names the
 * files, rootDirPath and foldArr give the target folder and its sub-folders, and bizType and bizNo
 * tag the business record. requestId and timestamp identify the request. It only holds values: the
 * list and array are kept as passed, and toString prints every field, the array through
 * Arrays.toString.
 */
package kd.eafc.collect.filecenter.bo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Links a batch of file ids (fd) to a business folder, under the sub-folders foldArr.
 */
public class DirAssBatchFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    /**
     * timestamp is a primitive, so an unset request carries 0 rather than null.
     */
    private long timestamp;
    private List<String> fileFdList;
    private String rootDirPath;
    private String[] foldArr;
    private String bizType;
    private String bizNo;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<String> getFileFdList() {
        return fileFdList;
    }

    public void setFileFdList(List<String> fileFdList) {
        this.fileFdList = fileFdList;
    }

    public String getRootDirPath() {
        return rootDirPath;
    }

    public void setRootDirPath(String rootDirPath) {
        this.rootDirPath = rootDirPath;
    }

    public String[] getFoldArr() {
        return foldArr;
    }

    public void setFoldArr(String[] foldArr) {
        this.foldArr = foldArr;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getBizNo() {
        return bizNo;
    }

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    @Override
    public String toString() {
        return "DirAssBatchFile{requestId=" + requestId + ", timestamp=" + timestamp + ", fileFdList=" + fileFdList + ", rootDirPath=" + rootDirPath + ", foldArr=" + Arrays.toString(foldArr) + ", bizType=" + bizType + ", bizNo=" + bizNo + "}";
    }
}
