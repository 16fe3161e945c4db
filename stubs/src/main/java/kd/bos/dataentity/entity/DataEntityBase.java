// Stand-in of the host platform's data entity base class: the root of DynamicObject.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
