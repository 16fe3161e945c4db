// Stand-in of the host platform's list row click event: the rows selected.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private final ListSelectedRowCollection listSelectedRowCollection;

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.listSelectedRowCollection = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    private kd.bos.entity.datamodel.ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows, kd.bos.entity.datamodel.ListSelectedRow current) {
        this(source, rows);
        this.currentListSelectedRow = current;
    }

    /** The row clicked. */
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
