/*
 * Holds one row of a spreadsheet read with EasyExcel. Each annotated field is bound to the column
 * whose header text equals its @ExcelProperty value, while rowIndex is left out of that binding so
 * the caller can record the source row itself. The class does no parsing or checking: every cell
 * arrives as a String, and the getters and setters only store and return what they are given, null
 * included. Its columns run from store-level values to area-level values, and the area-level part
 * matches the fields of StoreConfigBody name for name, so a row can be copied field by field into
 * that type.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.entity;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

/**
 * Relies on the implicit public no-argument constructor, which EasyExcel uses through reflection
 * to create one instance per data row. Adding a constructor with parameters without also declaring
 * an empty one would stop the sheet from being read into this type.
 */
public class StoreConfig {

    @ExcelIgnore
    private Integer rowIndex;

    /**
     * Binding is by exact header text, so the leading asterisk is part of the match, and a sheet
     * whose header omits it leaves this field null. The asterisk itself is not enforced here, and
     * no field is checked for presence.
     */
    @ExcelProperty(value = "*库房编码")
    private String number;

    @ExcelProperty(value = "*库房名称")
    private String name;

    @ExcelProperty(value = "*密集架流水号位制")
    private String shelfSerialBit;

    /**
     * Counts, sizes and codes such as this one are declared as String. A numeric cell is converted
     * to text when read, so any numeric parsing or range check has to happen after reading, and a
     * blank or non-numeric cell passes through unchanged.
     */
    @ExcelProperty(value = "*密集架组数")
    private String shelfNum;

    @ExcelProperty(value = "*归档组织编码")
    private String arcOrgNum;

    @ExcelProperty(value = "库房面积")
    private String storeArea;

    @ExcelProperty(value = "行政区划编码")
    private String area;

    @ExcelProperty(value = "详细地址")
    private String address;

    @ExcelProperty(value = "管理员工号")
    private String managerNum;

    @ExcelProperty(value = "联系电话")
    private String telephone;

    @ExcelProperty(value = "描述")
    private String desc;

    @ExcelProperty(value = "*是否设置区域")
    private String areaConfig;

    @ExcelProperty(value = "*档案控制策略")
    private String arcTrlStrategy;

    @ExcelProperty(value = "库房分配组织编码")
    private String arcorgPermission;

    /**
     * From here to boxStandard the fields repeat those of StoreConfigBody, with the same names and
     * in the same order. A row can carry store columns, area columns or both, and nothing in this
     * class enforces which.
     */
    @ExcelProperty(value = "区域编码")
    private String areaNo;

    @ExcelProperty(value = "区域名称")
    private String areaName;

    @ExcelProperty(value = "放置密集架组数")
    private String areaShelfNum;

    @ExcelProperty(value = "区域面积")
    private String areaArea;

    @ExcelProperty(value = "密集架编号开始")
    private String shelfStart;

    @ExcelProperty(value = "密集架编号结束")
    private String shelfEnd;

    @ExcelProperty(value = "档案柜单双面")
    private String oneSide;

    @ExcelProperty(value = "首尾柜子")
    private String shelfSide;

    @ExcelProperty(value = "单面层数")
    private String floorNum;

    @ExcelProperty(value = "单层节数")
    private String partNum;

    @ExcelProperty(value = "是否预设装盒数")
    private String isPreBoxNum;

    @ExcelProperty(value = "区域状态")
    private String areaStatus;

    @ExcelProperty(value = "预设装盒数")
    private String partBoxNum;

    @ExcelProperty(value = "预设宽度")
    private String partWidth;

    @ExcelProperty(value = "规格")
    private String boxStandard;

    /**
     * Accessor names follow the JavaBean get/set pattern for each field, so property-based tools
     * see exactly one property per field.
     */
    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShelfSerialBit() {
        return shelfSerialBit;
    }

    public void setShelfSerialBit(String shelfSerialBit) {
        this.shelfSerialBit = shelfSerialBit;
    }

    public String getShelfNum() {
        return shelfNum;
    }

    public void setShelfNum(String shelfNum) {
        this.shelfNum = shelfNum;
    }

    public String getArcOrgNum() {
        return arcOrgNum;
    }

    public void setArcOrgNum(String arcOrgNum) {
        this.arcOrgNum = arcOrgNum;
    }

    public String getStoreArea() {
        return storeArea;
    }

    public void setStoreArea(String storeArea) {
        this.storeArea = storeArea;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getManagerNum() {
        return managerNum;
    }

    public void setManagerNum(String managerNum) {
        this.managerNum = managerNum;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAreaConfig() {
        return areaConfig;
    }

    public void setAreaConfig(String areaConfig) {
        this.areaConfig = areaConfig;
    }

    public String getArcTrlStrategy() {
        return arcTrlStrategy;
    }

    public void setArcTrlStrategy(String arcTrlStrategy) {
        this.arcTrlStrategy = arcTrlStrategy;
    }

    public String getArcorgPermission() {
        return arcorgPermission;
    }

    public void setArcorgPermission(String arcorgPermission) {
        this.arcorgPermission = arcorgPermission;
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
     * The field name starts with "is" but holds a String rather than a boolean. The property name
     * derived from this getter is therefore isPreBoxNum, not preBoxNum.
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
        // Builds a one-line dump of every field. rowIndex is printed bare and the rest inside
        // single quotes. A null String prints as the word null inside quotes, so an unset field
        // and a cell holding the text null look the same, for example name='null'.
        return "StoreConfig{" +
                "rowIndex=" + rowIndex +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", shelfSerialBit='" + shelfSerialBit + '\'' +
                ", shelfNum='" + shelfNum + '\'' +
                ", arcOrgNum='" + arcOrgNum + '\'' +
                ", storeArea='" + storeArea + '\'' +
                ", area='" + area + '\'' +
                ", address='" + address + '\'' +
                ", managerNum='" + managerNum + '\'' +
                ", telephone='" + telephone + '\'' +
                ", desc='" + desc + '\'' +
                ", areaConfig='" + areaConfig + '\'' +
                ", arcTrlStrategy='" + arcTrlStrategy + '\'' +
                ", arcorgPermission='" + arcorgPermission + '\'' +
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
