/*
 * Mutable holder for five text values of one row, with only getters and setters. Dates and amounts
 * stay as read, so nothing is parsed or validated here.
 */
package kd.eafc.collect.model;

/**
 * One "jeline" row of a bank reconciliation XML: an entry on the enterprise side.
 */
public class XmlBusJelineDTO {
    private String businessdate;
    private String fabstract;
    /**
     * Compared with XmlBankJelineDTO, this row has subbankpay and addbankreceive in place of
     * addbusinessreceive and subbusinesspay, and it has no postingdate.
     */
    private String subbankpay;
    /**
     * Both amounts are strings, so an empty string and null stay distinct states.
     */
    private String addbankreceive;
    private String outstandingreason;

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

    public String getSubbankpay() {
        return subbankpay;
    }

    public void setSubbankpay(String subbankpay) {
        this.subbankpay = subbankpay;
    }

    public String getAddbankreceive() {
        return addbankreceive;
    }

    public void setAddbankreceive(String addbankreceive) {
        this.addbankreceive = addbankreceive;
    }

    public String getOutstandingreason() {
        return outstandingreason;
    }

    public void setOutstandingreason(String outstandingreason) {
        this.outstandingreason = outstandingreason;
    }
}
