/*
 * The request body for one file of a batch, described to the OpenAPI framework by @ApiModel and
 * @ApiParam. The book number, period, batch number, business type and file name are required. The
 * file itself comes either inline as filebase64 or by filePath, and both are optional, so the
 * class alone does not ensure that either one is present or that only one is. All fields are plain
 * mutable properties with no checks.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Request of /archive/upload: one file of a batch, as Base64 content or as a path on the file service.
 */
@ApiModel
public class UploadReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "账套编码", required = true)
    private String accountBookNo;

    @ApiParam("账套名称")
    private String accountBookName;

    @ApiParam("机构问题编码")
    private String institutionIssuesNo;

    @ApiParam("机构问题名称")
    private String institutionIssuesName;

    @ApiParam(value = "会计期间", required = true)
    private String period;

    @ApiParam(value = "批次号", required = true)
    private String batchNumber;

    @ApiParam(value = "业务类型", required = true)
    private String businessType;

    @ApiParam(value = "文件名", required = true)
    private String fileName;

    /**
     * The whole file as Base64 text, which is about a third larger than the file itself: a 3 MB
     * file becomes about 4 MB of request text.
     */
    @ApiParam("文件Base64内容")
    private String filebase64;

    /**
     * A second way to supply the file; the class holds no rule about which of the two wins when
     * both are given.
     */
    @ApiParam("文件路径")
    private String filePath;

    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(String accountBookNo) {
        this.accountBookNo = accountBookNo;
    }

    public String getAccountBookName() {
        return accountBookName;
    }

    public void setAccountBookName(String accountBookName) {
        this.accountBookName = accountBookName;
    }

    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public void setInstitutionIssuesNo(String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
    }

    public String getInstitutionIssuesName() {
        return institutionIssuesName;
    }

    public void setInstitutionIssuesName(String institutionIssuesName) {
        this.institutionIssuesName = institutionIssuesName;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilebase64() {
        return filebase64;
    }

    public void setFilebase64(String filebase64) {
        this.filebase64 = filebase64;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        // Prints every field except filebase64, so logging a request never copies the file content
        // into the log. A new large field added here would go into the log unless it is left out
        // in the same way.
        return "UploadReqModel{accountBookNo=" + accountBookNo + ", accountBookName=" + accountBookName + ", institutionIssuesNo=" + institutionIssuesNo + ", institutionIssuesName=" + institutionIssuesName + ", period=" + period + ", batchNumber=" + batchNumber + ", businessType=" + businessType + ", fileName=" + fileName + ", filePath=" + filePath + "}";
    }
}
