/*
 * An immutable answer row: the constructor sets all three values and there are no setters, so a
 * result cannot change after it is built. The status is kept as text, so callers compare it as a
 * string and not as a number.
 */
package kd.eafc.collect.openapi.v2.data;

import java.io.Serializable;

/**
 * Archive status of one requested record: "1" archived, "0" not archived, "" nothing found, with
 * the reason.
 */
public class ArchiveRecordDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String recordId;
    private String status;
    private String message;

    public ArchiveRecordDataResult(String recordId, String status, String message) {
        this.recordId = recordId;
        this.status = status;
        this.message = message;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
