/*
 * Mutable holder for nine text values of one statement row, each with a plain getter and setter.
 * The amount, balance and time are raw strings that are never parsed or checked, so callers must
 * convert them before comparing or adding.
 */
package kd.eafc.collect.model;

/**
 * One "jeline" row of a bank statement XML.
 */
public class XmlBankStatementJelineDTO {
    private String accounttime;
    private String tradetype;
    /**
     * amount and accountbalance are text, so "-50.00" stays a string. Numeric ordering needs
     * parsing first, since string order puts "10" before "9".
     */
    private String amount;
    private String accountbalance;
    private String oppositeaccount;
    private String oppositename;
    /**
     * The only camel-cased name here. The JavaBeans property taken from getVoucherNum is
     * voucherNum, so name-based mapping must match that casing.
     */
    private String voucherNum;
    private String fabstract;
    private String tradeid;

    public String getAccounttime() {
        return accounttime;
    }

    public void setAccounttime(String accounttime) {
        this.accounttime = accounttime;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAccountbalance() {
        return accountbalance;
    }

    public void setAccountbalance(String accountbalance) {
        this.accountbalance = accountbalance;
    }

    public String getOppositeaccount() {
        return oppositeaccount;
    }

    public void setOppositeaccount(String oppositeaccount) {
        this.oppositeaccount = oppositeaccount;
    }

    public String getOppositename() {
        return oppositename;
    }

    public void setOppositename(String oppositename) {
        this.oppositename = oppositename;
    }

    public String getVoucherNum() {
        return voucherNum;
    }

    public void setVoucherNum(String voucherNum) {
        this.voucherNum = voucherNum;
    }

    public String getFabstract() {
        return fabstract;
    }

    public void setFabstract(String fabstract) {
        this.fabstract = fabstract;
    }

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }
}
