/*
 * Mutable holder for six text values of one row, with no logic beyond getters and setters. Dates
 * and amounts are kept as the raw strings read, so no parsing, rounding or format check happens
 * here.
 */
package kd.eafc.collect.model;

/**
 * One "jeline2" row of a bank reconciliation XML: an entry on the bank side.
 */
public class XmlBankJelineDTO {
    /**
     * Shares businessdate, fabstract and outstandingreason with XmlBusJelineDTO. It differs by
     * having addbusinessreceive and subbusinesspay, and an extra postingdate.
     */
    private String businessdate;
    private String fabstract;
    /**
     * The amount is kept as text, so "1,200.50" and "1200.5" stay distinct strings and must be
     * parsed before any sum.
     */
    private String addbusinessreceive;
    private String subbusinesspay;
    private String outstandingreason;
    private String postingdate;

    public String getBusinessdate() {
        return businessdate;
    }

    public void setBusinessdate(String businessdate) {
        this.businessdate = businessdate;
    }

    public String getFabstract() {
        return fabstract;
    }

    public void setFabstract(String fabstract) {
        this.fabstract = fabstract;
    }

    public String getAddbusinessreceive() {
        return addbusinessreceive;
    }

    public void setAddbusinessreceive(String addbusinessreceive) {
        this.addbusinessreceive = addbusinessreceive;
    }

    public String getSubbusinesspay() {
        return subbusinesspay;
    }

    public void setSubbusinesspay(String subbusinesspay) {
        this.subbusinesspay = subbusinesspay;
    }

    public String getOutstandingreason() {
        return outstandingreason;
    }

    public void setOutstandingreason(String outstandingreason) {
        this.outstandingreason = outstandingreason;
    }

    public String getPostingdate() {
        return postingdate;
    }

    public void setPostingdate(String postingdate) {
        this.postingdate = postingdate;
    }
}
