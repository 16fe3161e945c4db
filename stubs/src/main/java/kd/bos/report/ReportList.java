// Stand-in of the host platform's report list control: its columns (from the layout's "columns"), the rows of
// the last query (its report model) and the rows the user selected (its entry state).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    /** The rows the report shows. */
    public static class ReportModel {
        private final List<DynamicObject> rows = new ArrayList<>();

        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }

        public int getRowCount() {
            return rows.size();
        }

        public List<DynamicObject> getRows() {
            return rows;
        }
    }

    /** The rows the user selected. */
    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int... selectedRows) {
            this.selectedRows = selectedRows;
        }
    }

    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final ReportModel reportModel = new ReportModel();
    private final EntryState entryState = new EntryState();

    /** The columns: the layout's "columns" of this control, one field column each. */
    public List<AbstractReportColumn> getColumns() {
        if (columns.isEmpty() && view instanceof kd.bos.mvc.form.FormView) {
            com.alibaba.fastjson.JSONObject spec = ((kd.bos.mvc.form.FormView) view).getLayout().controls.get(key);
            if (spec != null && spec.getJSONArray("columns") != null) {
                spec.getJSONArray("columns").forEach(c -> columns.add(new kd.bos.entity.report.ReportColumn(c.toString())));
            }
        }
        return columns;
    }

    public ReportModel getReportModel() {
        return reportModel;
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
