/*
 * Holds one row of a bill sheet handled by EasyExcel. The row links a bill (billNo, billType and
 * its bill-suffixed organization columns) to a voucher (period, voucherType, voucherNum and the
 * unsuffixed organization columns). Each mapped field is bound to its column by the ExcelProperty
 * header text. rowIndex sits outside the sheet and is kept only through its accessors.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.entity;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

/**
 * @Description: 单据内容实体
 */
public class BillVoucher {

    /**
     * Marked ExcelIgnore, so it is never read from or written to a cell; it stays null until
     * setRowIndex assigns it.
     */
    @ExcelIgnore
    private Integer rowIndex;
    /**
     * 单据编号
     */
    @ExcelProperty(value = "*单据编码")
    private String billNo;

    /**
     * 单据类型
     */
    @ExcelProperty(value = "单据类型")
    private String billType;

    /**
     * 归档组织编码（单据）
     */
    @ExcelProperty(value = "*归档组织编码(单据)")
    private String billArcOrgNum;
    /**
     * 归档组织名称（单据）
     */
    @ExcelProperty(value = "归档组织名称(单据)")
    private String billArcOrgName;
    /**
     * 机构问题编码（单据）
     */
    @ExcelProperty(value = "机构问题编码(单据)")
    private String billBookType;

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
     * Returns null when no index was assigned, so unboxing the result needs a null check first.
     */
    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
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

    public String getBookTypeNum() {
        return bookTypeNum;
    }

    public void setBookTypeNum(String bookTypeNum) {
        this.bookTypeNum = bookTypeNum;
    }

    /**
     * Despite lacking the Num suffix its counterparts carry, this field maps to the bill-suffixed
     * organization code column. The voucher-side code is kept separately in bookTypeNum.
     */
    public String getBillBookType() {
        return billBookType;
    }

    public void setBillBookType(String billBookType) {
        this.billBookType = billBookType;
    }

    public String getBillArcOrgName() {
        return billArcOrgName;
    }

    public void setBillArcOrgName(String billArcOrgName) {
        this.billArcOrgName = billArcOrgName;
    }

    /**
     * Read from the bill-suffixed header. It is independent of arcOrgNum, which holds the
     * voucher's organization from the unsuffixed header, so the two may differ in one row.
     */
    public String getBillArcOrgNum() {
        return billArcOrgNum;
    }

    public void setBillArcOrgNum(String billArcOrgNum) {
        this.billArcOrgNum = billArcOrgNum;
    }

    /**
     * Lists only the mapped columns in declaration order and leaves rowIndex out, so two rows with
     * equal cells print identically. A null field prints as text, e.g. billType='null'.
     */
    @Override
    public String toString() {
        return "BillVoucher{" +
                "billNo='" + billNo + '\'' +
                ", billType='" + billType + '\'' +
                ", billArcOrgNum='" + billArcOrgNum + '\'' +
                ", billArcOrgName='" + billArcOrgName + '\'' +
                ", billBookType='" + billBookType + '\'' +
                ", period='" + period + '\'' +
                ", voucherType='" + voucherType + '\'' +
                ", voucherNum='" + voucherNum + '\'' +
                ", arcOrgNum='" + arcOrgNum + '\'' +
                ", arcOrgName='" + arcOrgName + '\'' +
                ", bookTypeNum='" + bookTypeNum + '\'' +
                '}';
    }
}
