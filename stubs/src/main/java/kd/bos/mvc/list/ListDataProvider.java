// Stand-in of the host platform's list data provider: gives the list a page of the rows its query found.
// standin.Host hands it the query's rows; a plug-in's subclass may work on each page before it is shown.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ListDataProvider {
    private List<DynamicObject> rows = new ArrayList<>();
    private DynamicObjectType rowType = new DynamicObjectType();

    /** The rows the list's query found (set by the host before a page is asked for). */
    public void setQueryRows(DynamicObjectType rowType, List<DynamicObject> rows) {
        this.rowType = rowType;
        this.rows = rows;
    }

    /** The rows from start, at most limit of them (limit < 0: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        return new DynamicObjectCollection(rowType, null, rows.subList(Math.min(start, end), end));
    }
}
