/*
 * Holds one row of a bank receipt sheet read or written through EasyExcel. The row pairs the
 * receipt's columns (bankTradeId, bank organization fields, amount, tradeDate, payer, payee,
 * bankNo) with the voucher columns (period, voucherType, voucherNum, arcOrgNum, arcOrgName,
 * bookTypeNum). Each mapped field takes its column from the header text in its ExcelProperty
 * annotation, leading asterisk included. The class only stores values; rowIndex is the one field
 * outside the sheet and is set through its setter.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.entity;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

public class BankVoucher {

    /**
     * Marked ExcelIgnore, so EasyExcel neither fills it from a cell nor writes it as a column;
     * nothing in this class assigns it, so it stays null until setRowIndex is called.
     */
    @ExcelIgnore
    private Integer rowIndex;


    /**
     * 银行流水号
     */
    @ExcelProperty(value = "银行流水号")
    private String bankTradeId;

    /**
     * 归档组织编码（回单）
     */
    @ExcelProperty(value = "*归档组织编码(回单)")
    private String bankArcOrgNum;

    /**
     * 归档组织名称（回单）
     */
    @ExcelProperty(value = "归档组织名称(回单)")
    private String bankArcOrgName;

    /**
     * 机构问题编码（回单）
     */
    @ExcelProperty(value = "机构问题编码(回单)")
    private String bankBookTypeNum;

    /**
     * 交易金额
     */
    @ExcelProperty(value = "交易金额")
    private Double amount;

    /**
     * 交易日期
     */
    @ExcelProperty(value = "交易日期")
    private String tradeDate;

    /**
     * 付款人户名
     */
    @ExcelProperty(value = "付款人户名")
    private String paymentName;

    /**
     * 付款人账号
     */
    @ExcelProperty(value = "付款人账号")
    private String paymentAccount;

    /**
     * 收款人户名
     */
    @ExcelProperty(value = "收款人户名")
    private String payeeName;

    /**
     * 收款人账号
     */
    @ExcelProperty(value = "收款人账号")
    private String payeeAccount;

    /**
     * 回单编号
     */
    @ExcelProperty(value = "回单编号")
    private String bankNo;

    /**
     * 期属
     */
    @ExcelProperty(value = "*期属")
    private String period;

    /**
     * 凭证字
     */
    @ExcelProperty(value = "*凭证字")
    private String voucherType;

    /**
     * 凭证号
     */
    @ExcelProperty(value = "*凭证号")
    private String voucherNum;

    /**
     * 归档组织编码
     */
    @ExcelProperty(value = "*归档组织编码")
    private String arcOrgNum;

    /**
     * 归档组织名称
     */
    @ExcelProperty(value = "归档组织名称")
    private String arcOrgName;

    /**
     * 机构问题编码（凭证）
     */
    @ExcelProperty(value = "机构问题编码(凭证)")
    private String bookTypeNum;


    /**
     * Returns null when no index was assigned, so unboxing the result into an int would throw
     * NullPointerException.
     */
    public Integer getRowIndex() {
        return rowIndex;
    }

    /**
     * Prints rowIndex first, then every mapped field in declaration order, quoting the String
     * fields and leaving amount unquoted; a null field prints as text, e.g. bankTradeId='null'.
     */
    @Override
    public String toString() {
        return "BankVoucher{" +
                "rowIndex=" + rowIndex +
                ", bankTradeId='" + bankTradeId + '\'' +
                ", bankArcOrgNum='" + bankArcOrgNum + '\'' +
                ", bankArcOrgName='" + bankArcOrgName + '\'' +
                ", bankBookTypeNum='" + bankBookTypeNum + '\'' +
                ", amount=" + amount +
                ", tradeDate='" + tradeDate + '\'' +
                ", paymentName='" + paymentName + '\'' +
                ", paymentAccount='" + paymentAccount + '\'' +
                ", payeeName='" + payeeName + '\'' +
                ", payeeAccount='" + payeeAccount + '\'' +
                ", bankNo='" + bankNo + '\'' +
                ", period='" + period + '\'' +
                ", voucherType='" + voucherType + '\'' +
                ", voucherNum='" + voucherNum + '\'' +
                ", arcOrgNum='" + arcOrgNum + '\'' +
                ", arcOrgName='" + arcOrgName + '\'' +
                ", bookTypeNum='" + bookTypeNum + '\'' +
                '}';
    }

    public String getBookTypeNum() {
        return bookTypeNum;
    }

    public void setBookTypeNum(String bookTypeNum) {
        this.bookTypeNum = bookTypeNum;
    }

    /**
     * The only way rowIndex gets a value, since the ExcelIgnore mark keeps EasyExcel from setting
     * it.
     */
    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getBankTradeId() {
        return bankTradeId;
    }

    public void setBankTradeId(String bankTradeId) {
        this.bankTradeId = bankTradeId;
    }

    /**
     * A boxed Double, so it is null when the cell was empty; check for null before doing
     * arithmetic with it.
     */
    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    /**
     * The trade date is stored as text rather than a date type, so any parsing is left to whoever
     * reads it.
     */
    public String getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public String getPaymentAccount() {
        return paymentAccount;
    }

    public void setPaymentAccount(String paymentAccount) {
        this.paymentAccount = paymentAccount;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public String getPayeeAccount() {
        return payeeAccount;
    }

    public void setPayeeAccount(String payeeAccount) {
        this.payeeAccount = payeeAccount;
    }

    public String getBankNo() {
        return bankNo;
    }

    public void setBankNo(String bankNo) {
        this.bankNo = bankNo;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getVoucherNum() {
        return voucherNum;
    }

    public void setVoucherNum(String voucherNum) {
        this.voucherNum = voucherNum;
    }

    /**
     * The arcOrgNum, arcOrgName and bookTypeNum fields come from the voucher's unsuffixed headers,
     * while the bank-prefixed fields come from headers with the receipt suffix. The two sets are
     * filled independently and may differ within one row.
     */
    public String getArcOrgNum() {
        return arcOrgNum;
    }

    public void setArcOrgNum(String arcOrgNum) {
        this.arcOrgNum = arcOrgNum;
    }

    public String getArcOrgName() {
        return arcOrgName;
    }

    public void setArcOrgName(String arcOrgName) {
        this.arcOrgName = arcOrgName;
    }

    /**
     * Backed by the receipt-suffixed column, not the voucher's arcOrgNum column, although both
     * headers start with an asterisk.
     */
    public String getBankArcOrgNum() {
        return bankArcOrgNum;
    }

    public void setBankArcOrgNum(String bankArcOrgNum) {
        this.bankArcOrgNum = bankArcOrgNum;
    }

    public String getBankArcOrgName() {
        return bankArcOrgName;
    }

    public void setBankArcOrgName(String bankArcOrgName) {
        this.bankArcOrgName = bankArcOrgName;
    }

    public String getBankBookTypeNum() {
        return bankBookTypeNum;
    }

    public void setBankBookTypeNum(String bankBookTypeNum) {
        this.bankBookTypeNum = bankBookTypeNum;
    }
}
