// Stand-in of the host platform's list control of a list view: its selected rows are the view's, refresh reloads,
// and it keeps the user's column settings.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    /** The user's column settings of the list (one map a column: listFieldKey, visible, seq, ...). */
    private List<Map<String, Object>> listFieldsControlColumns = new ArrayList<>();

    /** The rows ticked in a list control embedded in a form (a list view keeps its own selection). */
    private final ListSelectedRowCollection embeddedSelection = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : embeddedSelection;
    }

    /**
     * The rows a list control embedded in a form shows: the objects of the entity its layout names ("entity") that
     * pass its query filter, in its row sort (1 ascending).
     */
    public List<kd.bos.dataentity.entity.DynamicObject> getShownRows() {
        com.alibaba.fastjson.JSONObject spec = ((kd.bos.mvc.form.FormView) view).getLayout().controls.get(key);
        String entity = spec.getString("entity") == null ? getEntityId() : spec.getString("entity");
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        if (queryFilterParameter != null) {
            filters.addAll(queryFilterParameter.getQFilters());
            if (queryFilterParameter.getFilter() != null) {
                filters.add(queryFilterParameter.getFilter());
            }
        }
        List<kd.bos.dataentity.entity.DynamicObject> rows = standin.Store.select(entity, filters.toArray(new kd.bos.orm.query.QFilter[0]));
        List<String> orderBys = new ArrayList<>();
        rowSort.forEach((field, order) -> orderBys.add(field + (order == 1 ? " asc" : " desc")));
        kd.bos.servicehelper.QueryServiceHelper.sort(rows, orderBys.isEmpty() ? null : String.join(",", orderBys));
        return rows;
    }

    public void refresh() {
        view.refresh();
    }

    public List<Map<String, Object>> getListFieldsControlColumns() {
        return listFieldsControlColumns;
    }

    public void setListFieldsControlColumns(List<Map<String, Object>> columns) {
        this.listFieldsControlColumns = columns == null ? new ArrayList<>() : columns;
    }

    private final List<kd.bos.form.events.BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();

    public void addBeforeBindDataListener(kd.bos.form.events.BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public List<kd.bos.form.events.BeforeBindDataListener> getBeforeBindDataListeners() {
        return beforeBindDataListeners;
    }

    /** The control binds its data (the view opens or updates it): beforeBindData on its listeners. */
    public void bindData() {
        kd.bos.form.events.BeforeBindDataEvent e = new kd.bos.form.events.BeforeBindDataEvent(this);
        for (kd.bos.form.events.BeforeBindDataListener l : new ArrayList<>(beforeBindDataListeners)) {
            l.beforeBindData(e);
        }
    }

    private final List<kd.bos.entity.list.events.BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<kd.bos.form.events.AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private kd.bos.entity.filter.FilterParameter queryFilterParameter;
    private final Map<String, Integer> rowSort = new java.util.LinkedHashMap<>();

    public void addBeforePackageDataListener(kd.bos.entity.list.events.BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    public List<kd.bos.entity.list.events.BeforePackageDataListener> getBeforePackageDataListeners() {
        return beforePackageDataListeners;
    }

    public void addAfterBindDataListener(kd.bos.form.events.AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public List<kd.bos.form.events.AfterBindDataListener> getAfterBindDataListeners() {
        return afterBindDataListeners;
    }

    /** The control binds its data again (the view's list control: beforeBindData, then afterBindData listeners). */
    public void bindData(Object bindingContext) {
        bindData();
        kd.bos.form.events.AfterBindDataEvent e = new kd.bos.form.events.AfterBindDataEvent(this);
        for (kd.bos.form.events.AfterBindDataListener l : new ArrayList<>(afterBindDataListeners)) {
            l.afterBindData(e);
        }
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return ((IListView) view).getCurrentSelectedRowInfo();
    }

    public void clearSelection() {
        if (view instanceof IListView) {
            ((IListView) view).clearSelection();
        } else {
            embeddedSelection.clear();
        }
    }

    /** The entity the list shows: the list view's (a list layout naming another entity shows that entity). */
    public String getEntityId() {
        if (view instanceof kd.bos.mvc.list.ListView) {
            return ((kd.bos.mvc.list.ListView) view).shownEntityId();
        }
        return view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId();
    }

    public kd.bos.entity.MainEntityType getEntityType() {
        return standin.Store.type(getEntityId());
    }

    /** The columns the list shows (the list view's columns). */
    public List<IListColumn> getShowListColumns() {
        List<IListColumn> columns = new ArrayList<>();
        if (view instanceof kd.bos.mvc.list.ListView) {
            columns.addAll(((kd.bos.mvc.list.ListView) view).columns);
        }
        return columns;
    }

    /** The user's options of the list: its column settings. */
    public List<Map<String, Object>> getListUserOption() {
        return listFieldsControlColumns;
    }

    public void setQueryFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.queryFilterParameter = filterParameter;
    }

    public kd.bos.entity.filter.FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /** The entity the list shows (as getEntityId). */
    public String getBillFormId() {
        return getEntityId();
    }

    /** Every row the list shows, in order. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((IListView) view).getCurrentListAllRowCollection();
    }

    /** The list's model: its entity and the rows of its last query. */
    public IListModel getListModel() {
        BillList list = this;
        return new IListModel() {
            @Override
            public String getEntityId() {
                return list.getEntityId();
            }

            @Override
            public QueryResult getQueryResult() {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
                if (view instanceof kd.bos.mvc.list.ListView) {
                    rows.addAll(((kd.bos.mvc.list.ListView) view).rows);
                }
                return new QueryResult(rows);
            }
        };
    }

    /** Operation-column items hidden per row: column key -> row index -> item keys. */
    private final Map<String, Map<Integer, List<String>>> hiddenOperateItems = new java.util.LinkedHashMap<>();

    public void hideOperateItems(String operationColumnKey, int rowIndex, List<String> itemKeys) {
        hiddenOperateItems.computeIfAbsent(operationColumnKey, k -> new java.util.LinkedHashMap<>())
                .computeIfAbsent(rowIndex, k -> new ArrayList<>()).addAll(itemKeys);
    }

    public List<String> getHiddenOperateItems(String operationColumnKey, int rowIndex) {
        return hiddenOperateItems.getOrDefault(operationColumnKey, java.util.Collections.emptyMap())
                .getOrDefault(rowIndex, java.util.Collections.emptyList());
    }

    public void setRowSort(String fieldKey, int order) {
        rowSort.put(fieldKey, order);
    }

    public Map<String, Integer> getRowSort() {
        return rowSort;
    }
}
