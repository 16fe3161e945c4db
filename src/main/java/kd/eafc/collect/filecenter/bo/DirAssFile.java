/*
 * Serializable request body for removing files or sub-folders from one folder. parentDirPath names
 * the folder, fileFdList the file ids and foldList the sub-folders, while requestId and timestamp
 * identify the request. Fields are plain get/set pairs, and lists are kept as passed.
 */
package kd.eafc.collect.filecenter.bo;

import java.io.Serializable;
import java.util.List;

/**
 * Removes file ids or sub-folders from one folder.
 */
public class DirAssFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    /**
     * An unset timestamp reads 0.
     */
    private long timestamp;
    private List<String> fileFdList;
    private List<String> foldList;
    private String parentDirPath;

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

    public List<String> getFoldList() {
        return foldList;
    }

    public void setFoldList(List<String> foldList) {
        this.foldList = foldList;
    }

    public String getParentDirPath() {
        return parentDirPath;
    }

    public void setParentDirPath(String parentDirPath) {
        this.parentDirPath = parentDirPath;
    }

    @Override
    public String toString() {
        return "DirAssFile{requestId=" + requestId + ", timestamp=" + timestamp + ", fileFdList=" + fileFdList + ", foldList=" + foldList + ", parentDirPath=" + parentDirPath + "}";
    }
}
