/*
 * Two archive log status values, each carried as its number string and read through getStatus when
 * compared with or written to the status field.
 */
package kd.eafc.common.enums;

/**
 * Status of an archive log (eafc_archive_log.eafc_status); each constant's status is its number.
 */
public enum ArchiveLogStatusEnum {
    VAR_3("3"),
    VAR_6("6");

    private final String status;

    ArchiveLogStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
