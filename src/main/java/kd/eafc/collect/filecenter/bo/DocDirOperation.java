/*
 * Serializable request carrier naming the directories to act on: a request id and timestamp, plus
 * one parent path or a list of them. Both path fields can be set at once, and nothing here chooses
 * between them or checks that one is present.
 */
package kd.eafc.collect.filecenter.bo;

import java.io.Serializable;
import java.util.List;

/**
 * A directory operation on one path or a batch of paths (clearing their children).
 */
public class DocDirOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String requestId;
    /**
     * Primitive long, so it reads 0 when unset.
     */
    private long timestamp;
    private String parentDirPath;
    /**
     * Held by reference without copying; it is null until set, and toString then prints null.
     */
    private List<String> parentDirPathList;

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

    public String getParentDirPath() {
        return parentDirPath;
    }

    public void setParentDirPath(String parentDirPath) {
        this.parentDirPath = parentDirPath;
    }

    public List<String> getParentDirPathList() {
        return parentDirPathList;
    }

    public void setParentDirPathList(List<String> parentDirPathList) {
        this.parentDirPathList = parentDirPathList;
    }

    @Override
    public String toString() {
        return "DocDirOperation{requestId=" + requestId + ", timestamp=" + timestamp + ", parentDirPath=" + parentDirPath + ", parentDirPathList=" + parentDirPathList + "}";
    }
}
