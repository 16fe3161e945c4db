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

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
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
}
