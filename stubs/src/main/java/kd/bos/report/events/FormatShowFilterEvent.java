// Stand-in of the host platform's event that formats the filter text a report shows above its list.
package kd.bos.report.events;

import java.util.EventObject;

public class FormatShowFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String filterText;

    public FormatShowFilterEvent(Object source, String filterText) {
        super(source);
        this.filterText = filterText;
    }

    public String getFilterText() {
        return filterText;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }
}
