// Stand-in of the host platform's delete service: removes objects from the stand-in store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = Store.select(entityName, filters);
        return Store.delete(entityName, rows.stream().map(DynamicObject::getPkValue).toArray());
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }

    public static int delete(String entityName, Object[] pks) {
        return Store.delete(entityName, pks);
    }
}
