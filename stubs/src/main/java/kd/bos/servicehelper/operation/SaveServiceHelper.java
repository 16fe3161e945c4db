// Stand-in of the host platform's save service: writes the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        Store.stamp(dataEntities);
        return Store.save(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return save(objs);
    }

    /**
     * The option is ignored in this stub, so this save is the plain save; the host's version
     * passes the option on to the save.
     */
    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.update(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.update(new DynamicObject[]{dataEntity});
    }

    /**
     * The option is ignored in this stub, so this is the plain update; the host's version takes
     * the option into the update.
     */
    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        Store.update(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute("save", entityName, dataEntities, option);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
        return Operations.execute("save", entityName, dataEntities, OperateOption.create());
    }
}
