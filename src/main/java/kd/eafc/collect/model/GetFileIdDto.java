/*
 * Serializable holder for five text values with three conversions. toDynamicObject copies the
 * values into a new fpy_get_file_id_model object under fpy_-prefixed property names.
 * convertToJSONObject writes them under the field names, and the static convertToDto reads those
 * same keys back. Because the two JSON methods share the key names, renaming a key in one means
 * renaming it in the other.
 */
package kd.eafc.collect.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Open API model asking for an upload id before a chunked upload: the file name and where the
 * merged file is archived (business type, period, account book, batch).
 */
public class GetFileIdDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fileName;
    private String businessType;
    private String period;
    private String accountBookNo;
    private String batchNumber;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(String accountBookNo) {
        this.accountBookNo = accountBookNo;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    /**
     * Each call builds a fresh object, so two calls give two independent objects.
     */
    public DynamicObject toDynamicObject() {
        // Creates the object in memory only; nothing here saves it, so the caller decides whether
        // it is stored.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_get_file_id_model");
        dynamicObject.set("fpy_filename", this.getFileName());
        dynamicObject.set("fpy_businesstype", this.getBusinessType());
        dynamicObject.set("fpy_period", this.getPeriod());
        dynamicObject.set("fpy_accountbookno", this.getAccountBookNo());
        dynamicObject.set("fpy_batchnumber", this.getBatchNumber());
        return dynamicObject;
    }

    public JSONObject convertToJSONObject() {
        JSONObject jsonObject = new JSONObject();
        // A null field is still put under its key, with a null value.
        jsonObject.put("fileName", this.getFileName());
        jsonObject.put("businessType", this.getBusinessType());
        jsonObject.put("period", this.getPeriod());
        jsonObject.put("accountBookNo", this.getAccountBookNo());
        jsonObject.put("batchNumber", this.getBatchNumber());
        return jsonObject;
    }

    public static GetFileIdDto convertToDto(JSONObject jsonObject) {
        // A null argument throws NullPointerException at the first read. An absent key leaves that
        // field null; for example, JSON without period gives getPeriod() == null.
        GetFileIdDto dto = new GetFileIdDto();
        dto.setFileName(jsonObject.getString("fileName"));
        dto.setBusinessType(jsonObject.getString("businessType"));
        dto.setPeriod(jsonObject.getString("period"));
        dto.setAccountBookNo(jsonObject.getString("accountBookNo"));
        dto.setBatchNumber(jsonObject.getString("batchNumber"));
        return dto;
    }
}
