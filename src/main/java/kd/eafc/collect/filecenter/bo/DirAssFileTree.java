/*
 * Serializable carrier for one request that attaches files to folders. It holds a request id, a
 * timestamp, the root folder path, a business type and number, and the folder entries as
 * DirAssFiles objects. It has no logic beyond accessors, and toString prints every field, using
 * DirAssFiles.toString for the nested entries.
 */
package kd.eafc.collect.filecenter.bo;

import java.io.Serializable;
import java.util.List;

/**
 * Links files to a business folder as a tree of sub-folders (dirAssFilesList).
 */
public class DirAssFileTree implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    /**
     * Primitive long, so it reads 0 when never set, not null.
     */
    private long timestamp;
    private String rootDirPath;
    private String bizType;
    private String bizNo;
    /**
     * The getter and setter pass the list reference through without copying, so later changes by
     * the caller show up here; it is null until set.
     */
    private List<DirAssFiles> dirAssFilesList;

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

    public String getRootDirPath() {
        return rootDirPath;
    }

    public void setRootDirPath(String rootDirPath) {
        this.rootDirPath = rootDirPath;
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

    public List<DirAssFiles> getDirAssFilesList() {
        return dirAssFilesList;
    }

    public void setDirAssFilesList(List<DirAssFiles> dirAssFilesList) {
        this.dirAssFilesList = dirAssFilesList;
    }

    @Override
    public String toString() {
        return "DirAssFileTree{requestId=" + requestId + ", timestamp=" + timestamp + ", rootDirPath=" + rootDirPath + ", bizType=" + bizType + ", bizNo=" + bizNo + ", dirAssFilesList=" + dirAssFilesList + "}";
    }
}
