/*
 * Base for handles that narrow a list shown inside a tab of a tree-and-tab form. A subclass
 * decides from the form show parameters whether the list runs in a tab and which tab it is.
 * filterContainerInit then drops the common filter columns that the tab already fixes. setFilter
 * adds the tab's filters to the list query. The other event methods are empty hooks that a
 * subclass may override.
 */
package kd.eafc.common.handle;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;

/**
 * 左树右页签表单中内嵌列表的处理：列表只显示所在页签的数据，页签已限定的字段不再作为过滤条件。
 * 列表插件在各事件中调用对应方法；不在页签中打开时各方法不做处理。
 */
abstract class TreeTabChildrenHandle {

    /** 打开方：左树右页签表单打开列表时传入 */
    static final String CUS_TYPE = "CUS_TYPE";
    /** 列表所在页签的名称 */
    static final String FILTER_UNIQUE_ID_CACHE = "FILTER_UNIQUE_ID_CACHE";

    /**
     * This is the list's own view. Its show parameters carry the CUS_TYPE and
     * FILTER_UNIQUE_ID_CACHE values that the handles read.
     */
    protected final IFormView view;
    protected final IDataModel model;

    TreeTabChildrenHandle(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    /**
     * 列表是否在页签中打开
     */
    public abstract boolean getIsRun();

    /**
     * 列表所在的页签，不在页签中时为 null
     */
    public abstract TidyMenuTreeCategoryDto getVoucherTidyTipEnum();

    /** 页签列表在此事件无需处理 */
    public void initialize() {
    }

    /** 页签列表在此事件无需处理 */
    public void registerListener(EventObject e) {
    }

    /** 页签列表在此事件无需处理 */
    public void afterCreateNewData(EventObject e) {
    }

    /** 页签列表在此事件无需处理 */
    public void beforeBindData(EventObject e) {
    }

    /** 页签列表在此事件无需处理 */
    public void afterBindData(EventObject e) {
    }

    /** 页签列表在此事件无需处理 */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** 页签列表在此事件无需处理 */
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * 页签已限定的字段（页签过滤条件中的字段）不再出现在常用过滤中
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        TidyMenuTreeCategoryDto tip = getVoucherTidyTipEnum();
        // There is nothing to remove without a tab, a tab filter or a common filter list.
        if (tip == null || tip.getQfilter() == null || args.getCommonFilterColumns() == null) {
            return;
        }
        // Collects the property of each tab filter and of its nested filters, so a field fixed
        // anywhere in the filter counts as fixed.
        Set<String> fixedFields = new HashSet<>();
        for (QFilter filter : tip.getQfilter()) {
            addProperties(filter, fixedFields);
        }
        // A column matches on its field name, or on that name with a trailing .id removed. For
        // example, column eafc_arcorg.id is dropped when a tab filter is on eafc_arcorg. Columns
        // without a field name stay.
        args.getCommonFilterColumns().removeIf(column -> column.getFieldName() != null
                && (fixedFields.contains(column.getFieldName())
                || fixedFields.contains(column.getFieldName().replaceAll("\\.id$", ""))));
    }

    private static void addProperties(QFilter filter, Set<String> properties) {
        if (filter == null) {
            return;
        }
        properties.add(filter.getProperty());
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            properties.add(nest.getFilter().getProperty());
        }
    }

    /**
     * 列表只显示所在页签的数据：页签的过滤条件，加当前用户有权限的档案组织
     */
    public void setFilter(SetFilterEvent e) {
        TidyMenuTreeCategoryDto tip = getVoucherTidyTipEnum();
        if (tip == null) {
            return;
        }
        // The filters come from AbstractTreeTabFormPlugin.getTipFilters, given the tab and the app
        // id of the list's show parameters. Each one is added to the event on top of the list's
        // own filters.
        for (QFilter filter : AbstractTreeTabFormPlugin.getTipFilters(tip, view.getFormShowParameter().getAppId())) {
            e.addCustomQFilter(filter);
        }
    }
}
