/*
 * Mutable holder for eight text values of one journal row, with plain accessors. The two dates,
 * the separate debit and credit amounts, balance and otheraccount are all kept as read, with no
 * parsing or check.
 */
package kd.eafc.collect.model;

/**
 * One "jeline" row of a cash or deposit journal XML.
 */
public class XmlJournalJelineDTO {
    private String postingdate;
    private String businessdate;
    private String fabstract;
    /**
     * Debit and credit are separate strings, and nothing ensures only one is filled, so a row may
     * carry both, either or neither.
     */
    private String debitamount;
    private String creditamount;
    private String tradetype;
    /**
     * Text as read. This class does not recompute it from the amounts, so a balance that disagrees
     * with debit and credit is kept unchanged.
     */
    private String balance;
    private String otheraccount;

    public String getPostingdate() {
        return postingdate;
    }

    public void setPostingdate(String postingdate) {
        this.postingdate = postingdate;
    }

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

    public String getDebitamount() {
        return debitamount;
    }

    public void setDebitamount(String debitamount) {
        this.debitamount = debitamount;
    }

    public String getCreditamount() {
        return creditamount;
    }

    public void setCreditamount(String creditamount) {
        this.creditamount = creditamount;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getOtheraccount() {
        return otheraccount;
    }

    public void setOtheraccount(String otheraccount) {
        this.otheraccount = otheraccount;
    }
}
