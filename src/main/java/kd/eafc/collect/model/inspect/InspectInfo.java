/*
 * Carries the settings of one inspection run as a mutable bean of ids, codes and lists that
 * callers fill through setters and read back through getters. Every getter but one returns its
 * field unchanged; getDataSource instead turns the stored code into a localized label. No field is
 * set by a constructor, so each reference starts as null until its setter is called.
 */
package kd.eafc.collect.model.inspect;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class InspectInfo {

    /**
     * 做凭证关联的批次号
     */
    private String batchNo;
    /**
     * 方案中关联的数据包组织
     */
    private Long org;
    /**
     * 账簿类型
     */
    private Long bookTypeId;

    /**
     * 方案的稽核环节
     */
    private Integer inspectLink;

    private String inspectUser;

    /**
     * 方案的数据来源
     */
    private String dataSource;

    /**
     * 单据的原始账簿类型：标准账簿、差异账簿...等
     */
    private String recordType;

    /**
     * 方案对应的稽核模式
     */
    String inspectSchema;

    /**
     * 日志主表id
     */
    private Object logId;

    /**
     * 当前处于稽核阶段的数据类型 <br/> 档案模式 - 凭证<br/>稽核模式 - 档案、流程、凭证、附件<br/>
     */
    private String dataType;

    private String inspectIds;

    private  List<Long> volumeIds;

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public String getInspectUser() {
        return inspectUser;
    }

    public void setInspectUser(String inspectUser) {
        this.inspectUser = inspectUser;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Integer getInspectLink() {
        return inspectLink;
    }

    public void setInspectLink(Integer inspectLink) {
        this.inspectLink = inspectLink;
    }

    public String getInspectSchema() {
        return inspectSchema;
    }

    public void setInspectSchema(String inspectSchema) {
        this.inspectSchema = inspectSchema;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    /**
     * Returns a localized label rather than the stored code: "1", "2" and "3" map to three
     * ResManager strings keyed InspectInfo_0 to InspectInfo_2, and any other value, null included,
     * gives the empty string. The raw code passed to setDataSource therefore cannot be read back
     * through this getter.
     */
    public String getDataSource() {
        if ("1".equals(dataSource))  return ResManager.loadKDString("在线接收", "InspectInfo_0", "eafc-collect");
        else if ("2".equals(dataSource)) return ResManager.loadKDString("离线采集", "InspectInfo_1", "eafc-collect");
        else if ("3".equals(dataSource)) return ResManager.loadKDString("手工编辑", "InspectInfo_2", "eafc-collect");
        else return "";
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The log id is held as an untyped Object and returned exactly as stored, with no conversion.
     */
    public Object getLogId() {
        return logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getInspectIds() {
        return inspectIds;
    }

    public void setInspectIds(String inspectIds) {
        this.inspectIds = inspectIds;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes to it are visible
     * through this object.
     */
    public List<Long> getVolumeIds() {
        return volumeIds;
    }

    public void setVolumeIds(List<Long> volumeIds) {
        this.volumeIds = volumeIds;
    }
}
