/*
 * Models the category menu tree of a tree-tab form. Each node keeps its row id and category code,
 * its business (type, number and id), a title, the text and colours of its badge, and its
 * children. Nodes are linked by calling addChild on the parent, so the tree is built top-down from
 * the scheme's rows. A leaf keeps its children as null.
 */
package kd.eafc.common.dto.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the category menu tree of a tree-tab form: a category row of the scheme, with its
 * business, its badge (tip) and its child nodes.
 */
public class TidyMenuTreeMenuDto {

    /** Id of the category row. */
    private String id;
    /** Category code of the row. */
    private String categoryCode;
    private String title;
    /** Category type of the row, e.g. eafc_business_type. */
    private String busType;
    private String busNum;
    /**
     * Object Long, so a row with no business leaves it null.
     */
    private Long busId;
    private String tipTitle;
    private String tipColor;
    private String tipBackgroup;
    /**
     * Null until the first addChild, so getChildren returns null, not an empty list, for a leaf;
     * callers must check for null before iterating.
     */
    private List<TidyMenuTreeMenuDto> children;

    public TidyMenuTreeMenuDto() {
    }

    /**
     * Sets only id and code; title, business and badge fields stay null until set.
     */
    public TidyMenuTreeMenuDto(String id, String categoryCode) {
        this.id = id;
        this.categoryCode = categoryCode;
    }

    public void addChild(TidyMenuTreeMenuDto child) {
        // The list is created on the first add. A list given through setChildren is appended to,
        // not replaced.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getBusNum() {
        return busNum;
    }

    public void setBusNum(String busNum) {
        this.busNum = busNum;
    }

    public Long getBusId() {
        return busId;
    }

    public void setBusId(Long busId) {
        this.busId = busId;
    }

    public String getTipTitle() {
        return tipTitle;
    }

    public void setTipTitle(String tipTitle) {
        this.tipTitle = tipTitle;
    }

    public String getTipColor() {
        return tipColor;
    }

    public void setTipColor(String tipColor) {
        this.tipColor = tipColor;
    }

    public String getTipBackgroup() {
        return tipBackgroup;
    }

    public void setTipBackgroup(String tipBackgroup) {
        this.tipBackgroup = tipBackgroup;
    }

    public List<TidyMenuTreeMenuDto> getChildren() {
        return children;
    }

    public void setChildren(List<TidyMenuTreeMenuDto> children) {
        this.children = children;
    }
}
