// Stand-in of the host's access to the main data source row being printed.
package kd.bos.print.core.plugin;

import kd.bos.print.core.data.DataRowSet;

public class MainDataVisitor {
    private final DataRowSet dataRowSet;

    public MainDataVisitor(DataRowSet dataRowSet) {
        this.dataRowSet = dataRowSet;
    }

    public DataRowSet getDataRowSet() {
        return dataRowSet;
    }
}
