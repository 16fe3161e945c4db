// Stand-in of the host platform's delete operation (the source of a delete's operation events).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey, kd.bos.form.IFormView view, kd.bos.dataentity.OperateOption option) {
        super(operateKey, "delete", view, option);
    }
}
