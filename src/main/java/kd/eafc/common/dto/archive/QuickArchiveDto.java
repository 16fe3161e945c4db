/*
 * Carries the state of one archiving run between its steps: identifying data of the run's record,
 * the volume and file ids in the run, and the ids that failed. The fields are independent of one
 * another, and the overall success flag is set on its own rather than derived from the fail lists.
 */
package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One archiving run (one eafc_record_save record): what is archived and how it went.
 * Id lists start empty; the record id is 0 until the record is saved.
 */
public class QuickArchiveDto {

    /** Batch number, the billno of the record. */
    private String billNo;
    /** RECORD_TYPE_VOLUME or RECORD_TYPE_FILE. */
    private String recordType;
    private String archiveType;
    /** Business number of the record, e.g. "PZ". */
    private String recordBusNum;
    private Date recordDate;
    private Long recordId = 0L;
    /**
     * The record entity itself, null until it is set; recordId is a separate field and is not read
     * from this entity.
     */
    private DynamicObject record;
    /**
     * Holds the ids of the volumes and files in the run; the fail lists hold failed ids
     * separately, and nothing here keeps the four lists in step.
     */
    private List<Long> volumeIds = new ArrayList<>();
    private List<Long> fileIds = new ArrayList<>();
    private List<Long> failVolumeIds = new ArrayList<>();
    private List<Long> failFileIds = new ArrayList<>();
    /**
     * False by default, so a run counts as failed until success is set to true.
     */
    private boolean success;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public String getArchiveType() {
        return archiveType;
    }

    public void setArchiveType(String archiveType) {
        this.archiveType = archiveType;
    }

    public String getRecordBusNum() {
        return recordBusNum;
    }

    public void setRecordBusNum(String recordBusNum) {
        this.recordBusNum = recordBusNum;
    }

    public Date getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(Date recordDate) {
        this.recordDate = recordDate;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public DynamicObject getRecord() {
        return record;
    }

    public void setRecord(DynamicObject record) {
        this.record = record;
    }

    public List<Long> getVolumeIds() {
        return volumeIds;
    }

    /**
     * The list setters replace the list itself, so a null passed in takes the place of the empty
     * default.
     */
    public void setVolumeIds(List<Long> volumeIds) {
        this.volumeIds = volumeIds;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    public List<Long> getFailVolumeIds() {
        return failVolumeIds;
    }

    public void setFailVolumeIds(List<Long> failVolumeIds) {
        this.failVolumeIds = failVolumeIds;
    }

    public List<Long> getFailFileIds() {
        return failFileIds;
    }

    public void setFailFileIds(List<Long> failFileIds) {
        this.failFileIds = failFileIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
