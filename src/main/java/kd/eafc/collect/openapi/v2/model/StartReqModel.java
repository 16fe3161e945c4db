/*
 * The request body is described to the OpenAPI framework by @ApiModel and @ApiParam. The account
 * book number, period, batch number and data source are marked required; the names, the
 * institution-issue fields and the archivist are optional. The request carries no file content,
 * only the values that identify the batch. The class does no validation, so a field marked
 * required can still be null when an instance is built in code.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Request of /archive/start: the batch whose uploaded files are to be analysed and archived.
 */
@ApiModel
public class StartReqModel implements Serializable {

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

    /**
     * The same required batch number field appears in UploadReqModel; a value that matches no
     * upload request names a batch with no files.
     */
    @ApiParam(value = "批次号", required = true)
    private String batchNumber;

    @ApiParam("归档人")
    private String archivist;

    /**
     * Required here, while the same field is optional in DeleteReqModel and absent from
     * UploadReqModel.
     */
    @ApiParam(value = "数据来源", required = true)
    private String dataSource;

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

    public String getArchivist() {
        return archivist;
    }

    public void setArchivist(String archivist) {
        this.archivist = archivist;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        // Prints all eight fields. None of them holds file content, unlike the Base64 value that
        // UploadReqModel's toString leaves out.
        return "StartReqModel{accountBookNo=" + accountBookNo + ", accountBookName=" + accountBookName + ", institutionIssuesNo=" + institutionIssuesNo + ", institutionIssuesName=" + institutionIssuesName + ", period=" + period + ", batchNumber=" + batchNumber + ", archivist=" + archivist + ", dataSource=" + dataSource + "}";
    }
}
