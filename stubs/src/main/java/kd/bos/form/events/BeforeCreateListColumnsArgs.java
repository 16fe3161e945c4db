// Stand-in of the host platform's event fired before a list builds its columns: the columns the layout
// declares, which the plug-ins may hide.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<ListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<ListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<ListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of this field key, or null where the list has none. */
    public ListColumn getListColumn(String key) {
        return listColumns.stream().filter(c -> key.equals(c.getListFieldKey())).findFirst().orElse(null);
    }
}
