// Stand-in of the host platform's list view: the rows the list shows and the rows the user selected.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Layout;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    public final List<DynamicObject> rows = new ArrayList<>();
    /** The list's columns (the layout's "columns"), as the plug-ins left them in beforeCreateListColumns. */
    public final List<kd.bos.list.ListColumn> columns = new ArrayList<>();
    /** The filter panel's common columns (the layout's "filterColumns": field -> default); set defaults filter the rows. */
    public final List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();
    private Object focusRowPkId;

    public ListView(FormShowParameter parameter, Layout layout, FormView parent) {
        super(parameter, layout, parent);
    }

    @Override
    public String getBillFormId() {
        String bill = getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
        return bill == null ? getLayout().entity : bill;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** The entity whose rows the list shows: a list layout naming another entity shows that entity (a form sharing its table). */
    public String shownEntityId() {
        return getLayout().formId.equals(getLayout().entity) ? getBillFormId() : getLayout().entity;
    }

    @Override
    public String getListName() {
        return getFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The row the user is on: the selected row with the focus, else the first selected row. */
    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        for (ListSelectedRow row : selected) {
            if (focusRowPkId != null && standin.Values.same(row.getPrimaryKeyValue(), focusRowPkId)) {
                return row;
            }
        }
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            ListSelectedRow r = new ListSelectedRow(row.getPkValue());
            r.setBillNo(row.getString("billno"));
            all.add(r);
        }
        return all;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId != null ? focusRowPkId : selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    public void setFocusRowPkId(Object pk) {
        this.focusRowPkId = pk;
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    /** The filter panel's values: each common column's default values (or default value). */
    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        kd.bos.entity.filter.ControlFilters filters = new kd.bos.entity.filter.ControlFilters();
        for (kd.bos.filter.FilterColumn column : filterColumns) {
            if (column.getDefaultValues() != null) {
                filters.setFilter(column.getFieldName(), column.getDefaultValues());
            } else if (column.getDefaultValue() != null) {
                filters.setFilter(column.getFieldName(), new ArrayList<>(java.util.Collections.singletonList(column.getDefaultValue())));
            }
        }
        return filters;
    }

    /** The entity the list shows. */
    public String getEntityTypeId() {
        return getBillFormId();
    }
}
