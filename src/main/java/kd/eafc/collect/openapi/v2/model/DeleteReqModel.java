/*
 * The request body is described to the OpenAPI framework through @ApiModel and @ApiParam, whose
 * required flags mark only the account book number and the period as mandatory. A request may
 * therefore name neither a business type nor bill ids, and the class does not check that one of
 * them is given or that the optional filters agree with each other. The required flag is metadata
 * only, so a DeleteReqModel built in code can still hold null in those fields. toString exists so
 * that a request can be written out whole.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Request of /archive/delete: the data to take back out of the archive, by business type and period or by the comma-separated bill ids.
 */
@ApiModel
public class DeleteReqModel implements Serializable {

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

    @ApiParam("业务类型")
    private String businessType;

    /**
     * Unlike the other fields, this one holds many values in one string, such as "101,102,103".
     * Readers must split it themselves and decide how to treat blanks, spaces or an empty part
     * between two commas.
     */
    @ApiParam("单据ID，逗号分隔")
    private String billids;

    @ApiParam("归档人")
    private String archivist;

    @ApiParam("数据来源")
    private String dataSource;

    @ApiParam("币别")
    private String currency;

    @ApiParam("报表类型")
    private String reportType;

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

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getBillids() {
        return billids;
    }

    public void setBillids(String billids) {
        this.billids = billids;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    @Override
    public String toString() {
        // Prints every field, bill ids and archivist included, so a long id list gives an equally
        // long log line. A new field does not appear here unless it is added by hand.
        return "DeleteReqModel{accountBookNo=" + accountBookNo + ", accountBookName=" + accountBookName + ", institutionIssuesNo=" + institutionIssuesNo + ", institutionIssuesName=" + institutionIssuesName + ", period=" + period + ", businessType=" + businessType + ", billids=" + billids + ", archivist=" + archivist + ", dataSource=" + dataSource + ", currency=" + currency + ", reportType=" + reportType + "}";
    }
}
