/*
 * Carries the area-level values of one row. Apart from rowIndex, its fields have the same names
 * and order as the area columns of StoreConfig, but none of them is annotated, so instances are
 * filled by code rather than bound to header texts. Like StoreConfig, it only stores Strings as
 * given, does no parsing or checking, and accepts null through every setter. StoreConfigDTO
 * collects instances of it in its body list.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.entity;

public class StoreConfigBody {

    /**
     * Not taken from any cell. It stays null until setRowIndex is called.
     */
    private Integer rowIndex;

    private String areaNo;

    private String areaName;

    /**
     * Shelf counts, floor and part numbers, box counts and widths are all kept as text. Callers
     * must parse them, and a blank or non-numeric string reaches them unchanged.
     */
    private String areaShelfNum;

    private String areaArea;

    private String shelfStart;

    private String shelfEnd;

    private String oneSide;

    private String shelfSide;

    private String floorNum;

    private String partNum;

    private String isPreBoxNum;

    private String areaStatus;

    private String partBoxNum;

    private String partWidth;

    private String boxStandard;

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getAreaNo() {
        return areaNo;
    }

    public void setAreaNo(String areaNo) {
        this.areaNo = areaNo;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaShelfNum() {
        return areaShelfNum;
    }

    public void setAreaShelfNum(String areaShelfNum) {
        this.areaShelfNum = areaShelfNum;
    }

    public String getAreaArea() {
        return areaArea;
    }

    public void setAreaArea(String areaArea) {
        this.areaArea = areaArea;
    }

    public String getShelfStart() {
        return shelfStart;
    }

    public void setShelfStart(String shelfStart) {
        this.shelfStart = shelfStart;
    }

    public String getShelfEnd() {
        return shelfEnd;
    }

    public void setShelfEnd(String shelfEnd) {
        this.shelfEnd = shelfEnd;
    }

    public String getOneSide() {
        return oneSide;
    }

    public void setOneSide(String oneSide) {
        this.oneSide = oneSide;
    }

    public String getShelfSide() {
        return shelfSide;
    }

    public void setShelfSide(String shelfSide) {
        this.shelfSide = shelfSide;
    }

    public String getFloorNum() {
        return floorNum;
    }

    public void setFloorNum(String floorNum) {
        this.floorNum = floorNum;
    }

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    /**
     * As in StoreConfig, this getter on a String field yields the JavaBean property name
     * isPreBoxNum.
     */
    public String getIsPreBoxNum() {
        return isPreBoxNum;
    }

    public void setIsPreBoxNum(String isPreBoxNum) {
        this.isPreBoxNum = isPreBoxNum;
    }

    public String getAreaStatus() {
        return areaStatus;
    }

    public void setAreaStatus(String areaStatus) {
        this.areaStatus = areaStatus;
    }

    public String getPartBoxNum() {
        return partBoxNum;
    }

    public void setPartBoxNum(String partBoxNum) {
        this.partBoxNum = partBoxNum;
    }

    public String getPartWidth() {
        return partWidth;
    }

    public void setPartWidth(String partWidth) {
        this.partWidth = partWidth;
    }

    public String getBoxStandard() {
        return boxStandard;
    }

    public void setBoxStandard(String boxStandard) {
        this.boxStandard = boxStandard;
    }

    @Override
    public String toString() {
        // Same format as StoreConfig.toString: rowIndex is bare, the other fields are quoted, and
        // a null field prints as 'null'.
        return "StoreConfigBody{" +
                "rowIndex=" + rowIndex +
                ", areaNo='" + areaNo + '\'' +
                ", areaName='" + areaName + '\'' +
                ", areaShelfNum='" + areaShelfNum + '\'' +
                ", areaArea='" + areaArea + '\'' +
                ", shelfStart='" + shelfStart + '\'' +
                ", shelfEnd='" + shelfEnd + '\'' +
                ", oneSide='" + oneSide + '\'' +
                ", shelfSide='" + shelfSide + '\'' +
                ", floorNum='" + floorNum + '\'' +
                ", partNum='" + partNum + '\'' +
                ", isPreBoxNum='" + isPreBoxNum + '\'' +
                ", areaStatus='" + areaStatus + '\'' +
                ", partBoxNum='" + partBoxNum + '\'' +
                ", partWidth='" + partWidth + '\'' +
                ", boxStandard='" + boxStandard + '\'' +
                '}';
    }
}
