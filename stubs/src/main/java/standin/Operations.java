// Part of the host stand-in: runs an entity operation as the host does, with the operation plug-ins
// and validators that the entity's layout (forms/<entity>.json, "operations") declares, in the host's order.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        Layout layout = Layout.of(entity);
        String type = layout == null ? operationKey : layout.operationType(operationKey);
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        if (layout != null) {
            for (String cls : layout.operationList(operationKey, "plugins")) {
                AbstractOperationServicePlugIn p = Host.instantiate(cls);
                p.setOption(opt);
                p.setOperateKey(operationKey);
                p.setOperationResult(result);
                p.setBillEntityType(Store.type(entity));
                plugins.add(p);
            }
            for (String cls : layout.operationList(operationKey, "validators")) {
                validatorArgs.addValidator(Host.instantiate(cls));
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        plugins.forEach(p -> p.onAddValidators(validatorArgs));

        List<DynamicObject> passed = new ArrayList<>();
        List<ExtendedDataEntity> extended = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            extended.add(new ExtendedDataEntity(objects[i], i));
        }
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (AbstractValidator v : validatorArgs.getValidators()) {
            v.setDataEntities(extended.stream().filter(e -> !failed.contains(e)).toArray(ExtendedDataEntity[]::new));
            v.setOperateKey(operationKey);
            v.setEntityKey(entity);
            v.setOption(opt);
            v.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> e : v.getErrors().entrySet()) {
                for (String message : e.getValue()) {
                    OperateErrorInfo info = new OperateErrorInfo(operationKey, ErrorLevel.Error, e.getKey().getBillPkId());
                    info.setMessage(message);
                    result.addErrorInfo(info);
                }
                failed.add(e.getKey());
            }
            v.getErrors().clear();
        }
        for (ExtendedDataEntity e : extended) {
            if (!failed.contains(e)) {
                passed.add(e.getDataEntity());
            }
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        data = before.getDataEntities();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            work(type, entity, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException ex) {
            // The plug-ins are told of the rollback, but whatever work already saved or deleted
            // through Store stays done, whereas a database transaction would undo it.
            RollbackOperationArgs rollback = new RollbackOperationArgs(operationKey, data);
            plugins.forEach(p -> p.rollbackOperation(rollback));
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            return result;
        }
        for (DynamicObject obj : data) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, data);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        result.setBillCount(objects.length);
        result.setSuccess(failed.isEmpty());
        return result;
    }

    private static void work(String type, String entity, DynamicObject[] data) {
        switch (type) {
            case "save":
                Store.stamp(data);
                Store.save(data);
                break;
            case "submit":
                setStatus(data, "B");
                break;
            case "audit":
                setStatus(data, "C");
                break;
            case "unaudit":
                setStatus(data, "A");
                break;
            case "delete":
                Object[] pks = new Object[data.length];
                for (int i = 0; i < data.length; i++) {
                    pks[i] = data[i].getPkValue();
                }
                Store.delete(entity, pks);
                break;
            default:
                // an operation with no work of its own: its plug-ins do it
        }
    }

    private static void setStatus(DynamicObject[] data, String status) {
        for (DynamicObject obj : data) {
            if (obj.containsProperty("billstatus")) {
                obj.set("billstatus", status);
            }
        }
        Store.save(data);
    }
}
