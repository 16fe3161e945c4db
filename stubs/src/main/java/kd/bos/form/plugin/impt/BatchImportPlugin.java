// Stand-in of the host platform's batch import plug-in: the host's import (bos_importstart) reads the file's rows
// and hands them to save() in batches; save() turns each row into an object of the form's entity (an existing one,
// found by the key fields, for the override types) and saves them through the save web API.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

public class BatchImportPlugin {
    private static final int BATCH_SIZE = 1000;

    protected ImportContext ctx;
    private final ImportLogger logger = new ImportLogger();

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    /** The key fields that find the stored object a row overrides. */
    public String getDefaultKeyFields() {
        return "number";
    }

    public AbstractOperateWebApi getSaveWebApi() {
        return new AbstractOperateWebApi() {
            @Override
            public OperationResult execute(String entity, DynamicObject[] objects) {
                return SaveServiceHelper.saveOperate(entity, objects, OperateOption.create());
            }
        };
    }

    protected boolean isForceBatch() {
        return false;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The rows in batches: beforeSave, then save. */
    protected void importData() throws Throwable {
        List<ImportBillData> rows = ctx.getRows();
        for (int from = 0; from < rows.size(); from += BATCH_SIZE) {
            List<ImportBillData> batch = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + BATCH_SIZE)));
            beforeSave(batch, logger);
            save(batch, logger);
        }
    }

    protected ApiResult save(List<ImportBillData> rowDataList, ImportLogger logger) {
        String entity = ctx.getBillFormId();
        String importType = (String) ctx.getOption().get("importtype");
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData row : rowDataList) {
            DynamicObject stored = "new".equals(importType) ? null : find(entity, row.getData());
            if (stored == null && "override".equals(importType)) {
                logger.log(row.getStartIndex(), "no stored object to override");
                continue;
            }
            DynamicObject obj = stored != null ? stored : BusinessDataServiceHelper.newDynamicObject(entity);
            fill(obj, obj.getDataEntityType(), row.getData());
            objects.add(obj);
        }
        return convertApiResult(getSaveWebApi().execute(entity, objects.toArray(new DynamicObject[0])));
    }

    protected ApiResult convertApiResult(OperationResult saveResult) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object pk : saveResult.getSuccessPkIds()) {
            Map<String, Object> one = new HashMap<>();
            one.put("id", pk);
            data.add(one);
        }
        ApiResult result = saveResult.isSuccess() ? ApiResult.success(data) : ApiResult.fail(saveResult.getMessage(), null);
        result.setData(data);
        return result;
    }

    /** The stored object whose key fields (those the row has) equal the row's. */
    private DynamicObject find(String entity, JSONObject data) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObjectType type = Store.type(entity);
        for (String key : getDefaultKeyFields().split(",")) {
            if (data.containsKey(key)) {
                filters.add(new QFilter(key, "=", value(type.getProperty(key), data.get(key))));
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, null, filters.toArray(new QFilter[0]));
        return found.length == 0 ? null : found[0];
    }

    private void fill(DynamicObject obj, DynamicObjectType type, JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (Object row : (JSONArray) e.getValue()) {
                    DynamicObject entryRow = rows.addNew();
                    ((JSONObject) row).remove("rowNum");
                    fill(entryRow, rows.getDynamicObjectType(), (JSONObject) row);
                }
            } else {
                IDataEntityProperty p = type.getProperty(e.getKey());
                Object v = value(p, e.getValue());
                String ref = p instanceof DynamicProperty ? ((DynamicProperty) p).getRefEntity() : null;
                obj.set(e.getKey(), p instanceof BasedataProp && ref != null && v != null ? Store.get(ref, v) : v);
            }
        }
    }

    /** A cell as the field stores it: a base-data field's id (given as {"importprop": "id"|"number", ...}), a date, else as read. */
    private static Object value(IDataEntityProperty p, Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("importprop")) {
            JSONObject ref = (JSONObject) v;
            String by = ref.getString("importprop");
            if ("id".equals(by) || !(p instanceof DynamicProperty)) {
                return ref.get(by);
            }
            List<DynamicObject> found = Store.select(((DynamicProperty) p).getRefEntity(),
                    new QFilter[]{new QFilter(by, "=", ref.get(by))});
            return found.isEmpty() ? null : found.get(0).getPkValue();
        }
        return p instanceof DateTimeProp && v != null ? TypeUtils.castToDate(v) : v;
    }
}
