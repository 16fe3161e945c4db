/*
 * Describes one tab of a tree-tab form: its business number, tab key, listed form, extra query
 * filters, and the flags for visibility and report mode. All of these are set and read through
 * plain accessors.
 */
package kd.eafc.common.dto.tree;

import kd.bos.orm.query.QFilter;

/**
 * One tab (tip) shown for a menu business: which business and tab it is, the entity it lists,
 * its own filter and whether it is visible or a report.
 */
public class TidyMenuTreeCategoryDto {

    /** Unique name of the tip. */
    private String name;
    /**
     * Business number of the menu business this tab is shown for.
     */
    private String busNum;
    /** Key of the tab page, e.g. eafc_tabpageap6. */
    private String tabKey;
    /** Form id of the entity the tab lists. */
    private String billEntityId;
    /**
     * Filters for this tab only. The array is stored and returned as given, with no copy, and is
     * null until set.
     */
    private QFilter[] qfilter;
    /**
     * Primitive flag, so a tab whose visibility was never set is hidden.
     */
    private boolean visible;
    /**
     * Primitive flag, so a tab is not treated as a report until this is set to true.
     */
    private boolean report;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusNum() {
        return busNum;
    }

    public void setBusNum(String busNum) {
        this.busNum = busNum;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    public QFilter[] getQfilter() {
        return qfilter;
    }

    public void setQfilter(QFilter[] qfilter) {
        this.qfilter = qfilter;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }
}
