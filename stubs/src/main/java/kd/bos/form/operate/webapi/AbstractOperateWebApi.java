// Stand-in of the host platform's operation web API: runs an operation of an entity on objects.
package kd.bos.form.operate.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractOperateWebApi {

    public abstract OperationResult execute(String entity, DynamicObject[] objects);
}
