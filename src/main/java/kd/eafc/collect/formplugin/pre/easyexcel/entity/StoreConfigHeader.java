/*
 * Plain mutable holder for one store row: a row index plus fourteen text values, each with a
 * getter and setter and no other logic. Every value, including number-like ones such as
 * shelfSerialBit and shelfNum, is kept as a String, so no parsing, trimming or validation happens
 * here. There are no equals, hashCode or toString overrides, so two instances compare by identity
 * and print as class name and hash.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.entity;

/**
 * Holder for the store part of a store import row, with no Excel annotations: the twin of StoreConfigBody
 * for the store columns of StoreConfig.
 */
public class StoreConfigHeader {

    /**
     * Boxed Integer, so it is null until set; unboxing an unset value into an int throws
     * NullPointerException.
     */
    private Integer rowIndex;
    private String number;
    private String name;
    /**
     * Stored as text, so a value such as "007" keeps its leading zeros; no conversion to a number
     * is done here.
     */
    private String shelfSerialBit;
    private String shelfNum;
    private String arcOrgNum;
    private String storeArea;
    private String area;
    private String address;
    private String managerNum;
    private String telephone;
    private String desc;
    private String areaConfig;
    private String arcTrlStrategy;
    /**
     * Spelled with a lower-case o, unlike arcOrgNum. The JavaBeans property name derived from
     * getArcorgPermission is arcorgPermission, so name-based mapping must use that spelling.
     */
    private String arcorgPermission;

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
}
