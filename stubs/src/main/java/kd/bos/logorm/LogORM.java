// Stand-in of the host's log ORM: queries the log entities, kept in the same in-memory store.
package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** The rows from start on, at most limit of them, keyed by the selected fields. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, selectFields, filters);
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
