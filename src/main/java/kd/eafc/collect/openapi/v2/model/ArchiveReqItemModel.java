/*
 * A plain mutable bean with no checks of its own: any field may be null, so every reader must
 * handle a missing book, period or business type. The optional filters simply stay null when the
 * caller leaves them out, and recordId is carried through unchanged so an answer can name its
 * item.
 */
package kd.eafc.collect.openapi.v2.model;

import java.io.Serializable;
import java.util.List;

/**
 * One item of an archive-status request: what to look up (book, business type, period and the
 * optional source, currency, report type or bill ids) and the caller's record id to answer under.
 */
public class ArchiveReqItemModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String recordId;
    private String accountBookNo;
    private String businessType;
    private String period;
    private String institutionIssuesNo;
    private String dataSource;
    private String currency;
    private String reportType;
    /**
     * Bill ids come as a list here, unlike DeleteReqModel, whose billids is a single
     * comma-separated string. A null list and an empty list are distinct values. List is not
     * itself Serializable, so serializing an item needs a list implementation that is.
     */
    private List<String> billids;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(String accountBookNo) {
        this.accountBookNo = accountBookNo;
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

    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public void setInstitutionIssuesNo(String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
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

    public List<String> getBillids() {
        return billids;
    }

    public void setBillids(List<String> billids) {
        this.billids = billids;
    }
}
