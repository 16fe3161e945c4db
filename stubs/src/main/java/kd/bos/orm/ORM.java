// Stand-in of the host platform's ORM: queries, counts and keys over the stand-in store; DataSets of flat rows
// keyed by the selected field strings, as QueryServiceHelper gives them.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;
import standin.Values;

/**
 * Queries, counts and existence checks read the in-memory standin.Store rather than a database as
 * the platform's ORM does, so no SQL is run and database-side behaviour is not reproduced.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1);
    }

    /** Rows from..from+length-1 in the given order (length < 0: to the end). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
        return rows(entityName, selectFields, filters, orderBys, from, length, false);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, WithDistinctable distinct) {
        return rows(entityName, selectFields, filters, orderBys, from, length, distinct != null);
    }

    private static DataSet rows(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, boolean distinct) {
        List<String> names = new ArrayList<>();
        for (String[] f : QueryServiceHelper.parseFields(selectFields)) {
            names.add(f[1]);
        }
        List<DynamicObject> rows = QueryServiceHelper.flatRows(entityName, selectFields, filters, orderBys, -1);
        // Duplicates are found by comparing the string form of each selected value, not by a SQL
        // DISTINCT; the first row of each duplicate set is kept.
        if (distinct) {
            Set<List<String>> seen = new HashSet<>();
            rows.removeIf(row -> {
                List<String> key = new ArrayList<>();
                names.forEach(n -> key.add(Values.toStr(row.values().get(n))));
                return !seen.add(key);
            });
        }
        int start = Math.min(Math.max(from, 0), rows.size());
        int end = length < 0 ? rows.size() : Math.min(rows.size(), start + length);
        return DataSet.of(names, rows.subList(start, end));
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.select(entityName, filters).size();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Store.select(entityName, filters).isEmpty();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** Gives the object and its entry rows that have none a new primary key. */
    public void setPrimaryKey(DynamicObject obj) {
        if (obj.getPkValue() == null || Values.toLong(obj.getPkValue()) == 0L) {
            obj.setPkValue(ID.genLongId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    setPrimaryKey(row);
                }
            }
        }
    }
}
