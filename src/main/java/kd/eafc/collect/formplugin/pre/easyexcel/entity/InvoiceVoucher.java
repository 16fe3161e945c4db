/*
 * Holds one row of an invoice sheet handled by EasyExcel. Each row ties an invoice to a voucher.
 * The invoice side has invoiceNo, invoiceCode, invoiceSource, invoiceType and invoice-suffixed
 * organization columns. The voucher side has period, voucherType, voucherNum and unsuffixed
 * organization columns. Each mapped field gets its column from the header text in its
 * ExcelProperty annotation, asterisk included. rowIndex is the only unmapped field and is reached
 * only through its accessors.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.entity;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

public class InvoiceVoucher {

    /**
     * Marked ExcelIgnore, so EasyExcel neither reads nor writes it; it is null until setRowIndex
     * is called.
     */
    @ExcelIgnore
    private Integer rowIndex;
    /**
     * 发票号码
     */
    @ExcelProperty(value = "*发票号码")
    private String invoiceNo;
    /**
     * 发票代码
     */
    @ExcelProperty(value = "发票代码")
    private String invoiceCode;
    /**
     * 购方/销方
     */
    @ExcelProperty(value = "购方/销方")
    private String invoiceSource;

    /**
     * 发票类型
     */
    @ExcelProperty(value = "发票类型")
    private String invoiceType;

    /**
     * 归档组织编码（发票）
     */
    @ExcelProperty(value = "*归档组织编码(发票)")
    private String invoiceArcOrgNum;
    /**
     * 归档组织名称（发票）
     */
    @ExcelProperty(value = "归档组织名称(发票)")
    private String invoiceArcOrgName;
    /**
     * 机构问题编码（发票）
     */
    @ExcelProperty(value = "机构问题编码(发票)")
    private String invoiceBookTypeNum;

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

    public String getBookTypeNum() {
        return bookTypeNum;
    }

    public void setBookTypeNum(String bookTypeNum) {
        this.bookTypeNum = bookTypeNum;
    }

    /**
     * Returns null when no index was set, so callers must not unbox it blindly.
     */
    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * Kept as the raw cell text from the buyer/seller column. Nothing here limits it to one side
     * or checks its value.
     */
    public String getInvoiceSource() {
        return invoiceSource;
    }

    public void setInvoiceSource(String invoiceSource) {
        this.invoiceSource = invoiceSource;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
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
     * Starts with invoiceNo and lists every mapped field in declaration order but omits rowIndex,
     * so rows with the same cells print alike. Null fields print as text, e.g. invoiceCode='null'.
     */
    @Override
    public String toString() {
        return "InvoiceVoucher{" +
                "invoiceNo='" + invoiceNo + '\'' +
                ", invoiceCode='" + invoiceCode + '\'' +
                ", invoiceSource='" + invoiceSource + '\'' +
                ", invoiceType='" + invoiceType + '\'' +
                ", invoiceArcOrgNum='" + invoiceArcOrgNum + '\'' +
                ", invoiceArcOrgName='" + invoiceArcOrgName + '\'' +
                ", invoiceBookTypeNum='" + invoiceBookTypeNum + '\'' +
                ", period='" + period + '\'' +
                ", voucherType='" + voucherType + '\'' +
                ", voucherNum='" + voucherNum + '\'' +
                ", arcOrgNum='" + arcOrgNum + '\'' +
                ", arcOrgName='" + arcOrgName + '\'' +
                ", bookTypeNum='" + bookTypeNum + '\'' +
                '}';
    }

    public String getInvoiceBookTypeNum() {
        return invoiceBookTypeNum;
    }

    public void setInvoiceBookTypeNum(String invoiceBookTypeNum) {
        this.invoiceBookTypeNum = invoiceBookTypeNum;
    }

    public String getInvoiceArcOrgName() {
        return invoiceArcOrgName;
    }

    public void setInvoiceArcOrgName(String invoiceArcOrgName) {
        this.invoiceArcOrgName = invoiceArcOrgName;
    }

    /**
     * Comes from the invoice-suffixed header and is stored apart from arcOrgNum, which comes from
     * the voucher's unsuffixed header. A row may carry different organizations in the two.
     */
    public String getInvoiceArcOrgNum() {
        return invoiceArcOrgNum;
    }

    public void setInvoiceArcOrgNum(String invoiceArcOrgNum) {
        this.invoiceArcOrgNum = invoiceArcOrgNum;
    }

    /**
     * Bound to the asterisked invoice number header. The separate invoiceCode column is stored on
     * its own and is not combined with this value here.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
