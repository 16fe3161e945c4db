/*
 * Static helpers that the pre-archive tests import. save delegates to the common Rows.save, rows
 * selects an entity's stored objects through Store with optional filters, reload fetches a fresh
 * copy, and march builds a day of the month.
 */
package kd.eafc.collect.formplugin.pre;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

/** Test rows of the pre-archive and relation part. */
public final class Rows {
    private Rows() {
    }

    /** Saves an object of the entity with the given field values. */
    public static DynamicObject save(String entity, Object... keyValues) {
        return kd.eafc.collect.common.Rows.save(entity, keyValues);
    }

    /**
     * With no filters, all stored objects of the entity are returned.
     */
    public static List<DynamicObject> rows(String entity, QFilter... filters) {
        return Store.select(entity, filters);
    }

    /**
     * The entity name is taken from the object's own type, so any saved object reloads by its key
     * and shows changes written by list operations after it was created.
     */
    public static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** A day of March 2026. */
    public static Date march(int day) {
        // clear() drops the current time of day, so the result is midnight. The day is not
        // checked: a lenient Calendar rolls day 32 into the first day of the following month.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, day);
        return c.getTime();
    }

}
