// Stand-in of the host platform's list model: the entity the list shows.
package kd.bos.list;

public interface IListModel {
    String getEntityId();

    /** The rows of the list's last query: the list control's model answers it (BillList.getListModel). */
    default QueryResult getQueryResult() {
        throw new UnsupportedOperationException("only the list control's model holds the query result");
    }
}
