// The host's part, done by the stand-in: opens a form or list by form id with its layout, plug-ins and
// custom parameters, fires the host's open sequence, then the user's actions, each verb firing the
// plug-in events the host fires for it. Tests and the README's example start here.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Host {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    /** The object a bill form being opened by copy() copies. */
    private static final ThreadLocal<DynamicObject> COPYING = new ThreadLocal<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.list.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.form.chart.", "kd.bos.ext.form.control.", "kd.bos.form.cardentry.", "kd.bos.report."};

    static {
        Store.onReset(PAGES::clear);
    }

    private Host() {
    }

    public static FormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @SuppressWarnings("unchecked")
    public static <T> T instantiate(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    // ---------------------------------------------------------------- open

    public static FormView open(String formId) {
        return open(formId, null);
    }

    public static FormView open(String formId, Map<String, Object> customParams) {
        Layout layout = Layout.of(formId);
        FormShowParameter p = layout != null && "list".equals(layout.kind) ? new ListShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        if (customParams != null) {
            p.setCustomParams(customParams);
        }
        return open(p, null);
    }

    /** Opens a form the parent view showed (the last one with that form id, or the last one). */
    public static FormView openShown(FormView parent, String formId) {
        for (int i = parent.shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter p = parent.shownForms.get(i);
            if (formId == null || formId.equals(p.getFormId()) || (p instanceof ListShowParameter
                    && formId.equals(((ListShowParameter) p).getBillFormId()))) {
                return open(p, parent);
            }
        }
        throw new IllegalStateException("the view showed no form " + formId);
    }

    /**
     * The host's open sequence: preOpenForm, loadCustomControlMetas, getEntityType, initialize, registerListener,
     * data (createNewData and afterCreateNewData, or the load), beforeBindData, the list controls' binding, afterBindData.
     */
    public static FormView open(FormShowParameter p, FormView parent) {
        // a list of an entity's objects has its own layout, forms/<entity>_list.json
        String formId = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                ? ((ListShowParameter) p).getBillFormId() + "_list" : p.getFormId();
        Layout layout = Layout.of(formId);
        if (layout == null) {
            throw new IllegalStateException("no layout forms/" + formId + ".json");
        }
        // custom parameters pass through JSON, as the host's do
        String json = JSON.toJSONString(p.getCustomParams(), SerializerFeature.DisableCircularReferenceDetect);
        p.setCustomParams(JSON.parseObject(json));
        FormView view = "list".equals(layout.kind) ? new ListView(p, layout, parent) : new FormView(p, layout, parent);
        for (Map.Entry<String, JSONObject> c : layout.controls.entrySet()) {
            Control control = newControl(c.getValue().getString("type"));
            control.setKey(c.getKey());
            control.setView(view);
            if (control instanceof Toolbar && c.getValue().getJSONArray("items") != null) {
                ((Toolbar) control).getItems().addAll(c.getValue().getJSONArray("items").toJavaList(String.class));
            }
            view.getControls().put(c.getKey(), control);
        }
        // a panel holds the controls its layout "items" name
        for (Map.Entry<String, JSONObject> c : layout.controls.entrySet()) {
            Control control = view.getControls().get(c.getKey());
            if (control instanceof kd.bos.form.container.Container && c.getValue().getJSONArray("items") != null) {
                c.getValue().getJSONArray("items").forEach(k -> {
                    if (view.getControls().get(k.toString()) != null) {
                        ((kd.bos.form.container.Container) control).getItems().add(view.getControls().get(k.toString()));
                    }
                });
            }
        }
        for (String cls : layout.plugins) {
            AbstractFormPlugin plugin = instantiate(cls);
            plugin.setView(view);
            view.getPlugins().add(plugin);
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).addDataModelChangeListener(plugin);
        }
        PAGES.put(view.getPageId(), view);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            view.cancelMessage = pre.getCancelMessage();
            view.showErrorNotification(pre.getCancelMessage());
            PAGES.remove(view.getPageId());
            return view;
        }
        // the plug-ins' run-time control metadata for the client, and the entity type the form's data gets
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(p);
        view.getPlugins().forEach(plugin -> plugin.loadCustomControlMetas(metas));
        view.customControlMetas.addAll(metas.getItems());
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
                new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(view, view.getModel().getDataEntityType());
        view.getPlugins().forEach(plugin -> plugin.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setDataEntityType(typeArgs.getNewEntityType());
        }
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(plugin -> plugin.registerListener(e));
        if (view instanceof ListView) {
            // the list form's own data is new: afterCreateNewData (the list's columns known), then the list control sets up and loads
            com.alibaba.fastjson.JSONArray columns = layout.json.getJSONArray("columns");
            if (columns != null) {
                columns.forEach(c -> ((ListView) view).columns.add(new kd.bos.list.ListColumn(c.toString())));
            }
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(e));
            initList((ListView) view);
            loadList((ListView) view);
        } else if (COPYING.get() != null) {
            // a copy: the source object without its keys becomes the new data, then afterCopyData
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setDataEntity(
                    (DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, true).clone(COPYING.get()));
            view.getPlugins().forEach(plugin -> plugin.afterCopyData(e));
        } else if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingle(((BillShowParameter) p).getPkId(), layout.entity);
            if (loaded == null) {
                // the host opens no bill whose data is gone
                throw new kd.bos.exception.KDBizException("数据不存在: " + layout.entity + " " + ((BillShowParameter) p).getPkId());
            }
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setDataEntity(loaded);
            view.getPlugins().forEach(plugin -> plugin.afterLoadData(e));
        } else {
            view.getModel().createNewData();
            // a plug-in may supply the new data object (createNewData)
            kd.bos.entity.datamodel.events.BizDataEventArgs biz = new kd.bos.entity.datamodel.events.BizDataEventArgs(view);
            view.getPlugins().forEach(plugin -> plugin.createNewData(biz));
            if (biz.getDataEntity() instanceof DynamicObject) {
                ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setDataEntity((DynamicObject) biz.getDataEntity());
            }
            // entries the layout gives a blank row on new data ("newEntryRows"), as the host's default rows
            com.alibaba.fastjson.JSONArray newEntryRows = layout.json.getJSONArray("newEntryRows");
            if (newEntryRows != null) {
                newEntryRows.forEach(entry -> view.getModel().getEntryEntity(entry.toString()).addNew());
            }
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(e));
        }
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(e));
        // list controls bind their data
        new ArrayList<>(view.getControls().values()).stream().filter(c -> c instanceof kd.bos.list.BillList)
                .forEach(c -> ((kd.bos.list.BillList) c).bindData());
        view.getPlugins().forEach(plugin -> plugin.afterBindData(e));
        view.opened = true;
        return view;
    }

    private static Control newControl(String type) {
        // a list's operation column is a column of the list (see showColumn), kept as a plain keyed control
        if (type == null || "ListOperationColumnDesc".equals(type)) {
            return new Control();
        }
        if (type.indexOf('.') > 0) {
            return instantiate(type);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException ignored) {
                // try the next package
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalStateException("no stand-in control type " + type);
    }

    /** A list's query: setFilter on its plug-ins, then the rows that pass the filters. */
    static void loadList(ListView view) {
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getQFilters());
            orderBy = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter().getOrderBy();
        }
        SetFilterEvent e = new SetFilterEvent(view, filters);
        e.setOrderBy(orderBy);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(e);
            }
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        for (kd.bos.filter.FilterColumn column : view.filterColumns) {
            // an empty default (a plug-in clearing it) filters nothing
            if (column.getDefaultValue() != null && !"".equals(column.getDefaultValue())) {
                all.add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
            }
        }
        String entity = view.shownEntityId();
        List<DynamicObject> rows = Store.select(entity, all.toArray(new QFilter[0]));
        kd.bos.servicehelper.QueryServiceHelper.sort(rows, e.getOrderBy());
        // the rows reach the list through its data provider, which a plug-in may replace
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        }
        kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider() == null
                ? new kd.bos.mvc.list.ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQueryRows(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(view.getBillFormId()), rows);
        view.rows.clear();
        view.rows.addAll(provider.getData(0, -1));
    }

    /** A list opens: its filter panel (filterContainerInit) and its columns (beforeCreateListColumns) are set up. */
    private static void initList(ListView view) {
        JSONObject filterColumns = view.getLayout().json.getJSONObject("filterColumns");
        if (filterColumns != null) {
            filterColumns.forEach((field, value) -> view.filterColumns.add(filterColumn(view, field, value)));
        }
        kd.bos.form.events.FilterContainerInitArgs filterArgs = new kd.bos.form.events.FilterContainerInitArgs(view, view.filterColumns);
        kd.bos.form.events.BeforeCreateListColumnsArgs columnArgs = new kd.bos.form.events.BeforeCreateListColumnsArgs(view, view.columns);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(filterArgs);
                ((AbstractListPlugin) plugin).beforeCreateListColumns(columnArgs);
            }
        }
    }

    /**
     * A common filter column of the list's filter panel, as the host makes it from the field's metadata: a base-data
     * field's ("org.id") lists the referenced objects, a combo field's its items.
     */
    private static kd.bos.filter.FilterColumn filterColumn(ListView view, String field, Object defaultValue) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = Store.type(view.getBillFormId()).getProperty(field.split("\\.")[0]);
        if (p instanceof kd.bos.entity.property.BasedataProp) {
            kd.bos.filter.CommonBaseDataFilterColumn column = new kd.bos.filter.CommonBaseDataFilterColumn(field, defaultValue);
            for (DynamicObject row : Store.select(((kd.bos.entity.property.BasedataProp) p).getRefEntity(), new QFilter[0])) {
                column.getComboItems().add(new kd.bos.form.field.ComboItem(row.getLocaleString("name"), row.getString("id")));
            }
            return column;
        }
        kd.bos.filter.CommonFilterColumn column = new kd.bos.filter.CommonFilterColumn(field, defaultValue);
        if (p instanceof kd.bos.entity.property.ComboProp) {
            for (kd.bos.entity.ValueMapItem item : ((kd.bos.entity.property.ComboProp) p).getComboItems()) {
                column.getComboItems().add(new kd.bos.form.field.ComboItem(item.getName(), item.getValue()));
            }
        }
        return column;
    }

    public static void refresh(FormView view) {
        if (view instanceof ListView) {
            loadList((ListView) view);
        } else if ("report".equals(view.getLayout().kind)) {
            query(view);
        }
    }

    // ---------------------------------------------------------------- the user's actions

    /** The user types a value into a field (of the entry row given, or the head where row < 0). */
    public static void setValue(FormView view, String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
    }

    public static void setValue(FormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** The user clicks a button: beforeClick then click on its listeners, then its operation if it has one. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalStateException("no control " + key + " on " + view.getFormId());
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject e = new EventObject(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.click(e);
        }
        String op = view.getLayout().operationOf(key);
        if (op != null) {
            operate(view, op, OperateOption.create());
        }
    }

    /**
     * The user clicks a bar item: beforeItemClick and itemClick on the listeners of its toolbar and of the
     * item; a list's plug-ins hear its own toolbar's items. Then the item's operation, if it has one.
     */
    public static void itemClick(FormView view, String itemKey) {
        String toolbar = view.getLayout().toolbarOf(itemKey);
        String op = view.getLayout().operationOf(itemKey);
        List<ItemClickListener> listeners = new ArrayList<>();
        for (String key : new String[]{toolbar, itemKey}) {
            Control c = key == null ? null : view.getControl(key);
            if (c != null) {
                c.getItemClickListeners().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
            }
        }
        if (view instanceof ListView && toolbar != null) {
            view.getPlugins().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
        }
        Object source = toolbar == null ? view.getControl(itemKey) : view.getControl(toolbar);
        BeforeItemClickEvent before = new BeforeItemClickEvent(source == null ? view : source, itemKey, op);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(source == null ? view : source, itemKey, op);
        listeners.forEach(l -> l.itemClick(e));
        if (op != null) {
            operate(view, op, OperateOption.create());
        }
    }

    /** The user ticks rows of a list. */
    public static void selectRows(FormView view, Object... pks) {
        ListView list = (ListView) view;
        list.clearSelection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            list.rows.stream().filter(r -> Values.same(r.getPkValue(), pk)).findFirst()
                    .ifPresent(r -> row.setBillNo(r.getString("billno")));
            list.getSelectedRows().add(row);
        }
    }

    /** An operation on the view: beforeDoOperation, the operation's work, afterDoOperation. */
    public static OperationResult operate(FormView view, String key, OperateOption option) {
        String type = view.getLayout().operationType(key);
        FormOperate op = "delete".equals(type) ? new kd.bos.entity.operate.Delete(key, view, option) : new FormOperate(key, type, view, option);
        if (view instanceof ListView) {
            op.setListSelectedData(((ListView) view).getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                view.showErrorNotification(before.getCancelMessage());
            }
            return null;
        }
        OperationResult result;
        switch (type) {
            case "refresh":
                refresh(view);
                result = new OperationResult();
                break;
            case "close":
                view.close();
                result = new OperationResult();
                break;
            case "donothing":
                result = new OperationResult();
                if (view instanceof ListView) {
                    // an operation of a list passes for the rows the user selected
                    result.getSuccessPkIds().addAll(java.util.Arrays.asList(((ListView) view).getSelectedRows().getPrimaryKeyValues()));
                }
                break;
            default:
                // a list of a form bound to another entity's table (a volume form's list) works on that entity
                String entity = Store.tableOf(view.getEntityId());
                DynamicObject[] data = view instanceof ListView
                        ? BusinessDataServiceHelper.load(((ListView) view).getSelectedRows().getPrimaryKeyValues(), Store.type(entity))
                        : new DynamicObject[]{view.getModel().getDataEntity()};
                result = Operations.execute(key, entity, data, option);
                if (!result.isSuccess() && result.getMessage() != null) {
                    view.showErrorNotification(result.getMessage());
                }
                if (view instanceof ListView) {
                    refresh(view);
                }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The user answers the view's last confirm: confirmCallBack on the plug-in that asked. */
    public static void answerConfirm(FormView view, MessageBoxResult answer) {
        FormView.Confirm confirm = view.confirms.remove(view.confirms.size() - 1);
        ConfirmCallBackListener l = confirm.listener;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l == null ? null : l.getCallBackId(), answer);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (l == null || l.getPlugin() == null || l.getPlugin() == plugin) {
                plugin.confirmCallBack(e);
            }
        }
    }

    /** The view closes: beforeClosed on its plug-ins, then closedCallBack on the parent's plug-in with the returned data. */
    public static void close(FormView view) {
        if (view.closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        view.closed = true;
        PAGES.remove(view.getPageId());
        FormView parent = (FormView) view.getParentView();
        CloseCallBack cb = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && cb != null) {
            closedCallBack(parent, cb, view.returnedData);
        }
    }

    /** A form the parent showed closes with data, without being opened here (the child's own plug-ins are not run). */
    public static void closeShown(FormView parent, String formId, Object returnData) {
        for (int i = parent.shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter p = parent.shownForms.get(i);
            if (formId.equals(p.getFormId()) && p.getCloseCallBack() != null) {
                closedCallBack(parent, p.getCloseCallBack(), returnData);
                return;
            }
        }
        throw new IllegalStateException("the view showed no form " + formId + " with a close callback");
    }

    private static void closedCallBack(FormView parent, CloseCallBack cb, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
        for (AbstractFormPlugin plugin : parent.getPlugins()) {
            if (cb.getPlugin() == plugin || (cb.getPlugin() == null && plugin.getClass().getName().equals(cb.getClassName()))) {
                plugin.closedCallBack(e);
            }
        }
    }

    // ---------------------------------------------------------------- pickers, list cells, hyperlinks, tasks

    /**
     * The user opens a base-data field's picker (F7): beforeF7Select on the field's listeners, then the rows the
     * picker lists (the objects of the entity named by the control's "entity" in the layout that pass the custom
     * filters), or null where a listener cancelled it.
     */
    public static List<DynamicObject> f7Select(FormView view, String key) {
        kd.bos.form.field.BasedataEdit edit = view.getControl(key);
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(edit,
                view.getModel().getProperty(key), -1);
        for (kd.bos.form.field.events.BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(e.getFormShowParameter().getListFilterParameter().getQFilters());
        return Store.select(view.getLayout().controls.get(key).getString("entity"), filters.toArray(new QFilter[0]));
    }

    /**
     * The list shows a column: packageData on the plug-ins for each row's cell, and the shown values row by row. An
     * operation column (layout type ListOperationColumnDesc with its "items") shows the keys of its visible links.
     */
    public static List<Object> showColumn(FormView view, String fieldKey) {
        JSONObject spec = view.getLayout().controls.get(fieldKey);
        boolean ops = spec != null && "ListOperationColumnDesc".equals(spec.getString("type"));
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : ((ListView) view).rows) {
            Object value = row.get(fieldKey);
            if (value instanceof java.util.Date) {
                // a date cell reaches packageData as an array holding its text, as the host hands it
                value = new Object[]{row.getString(fieldKey)};
            }
            if (ops) {
                List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                spec.getJSONArray("items").forEach(k -> items.add(new kd.bos.form.operatecol.OperationColItem(k.toString())));
                value = items;
            }
            kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    ops ? new kd.bos.list.column.ListOperationColumnDesc(fieldKey) : new kd.bos.entity.list.column.ColumnDesc(fieldKey),
                    row, value);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).packageData(e);
                }
            }
            if (ops) {
                List<String> visible = new ArrayList<>();
                for (Object item : (List<?>) e.getFormatValue()) {
                    if (((kd.bos.form.operatecol.OperationColItem) item).isVisible()) {
                        visible.add(((kd.bos.form.operatecol.OperationColItem) item).getOperationKey());
                    }
                }
                shown.add(visible);
            } else {
                shown.add(e.getFormatValue());
            }
        }
        return shown;
    }

    /** The user clicks a hyperlink cell of a list row: the row becomes the selection, then billListHyperLinkClick. */
    public static void hyperLinkClick(FormView view, String listKey, String fieldName, int rowIndex) {
        ListView list = (ListView) view;
        list.clearSelection();
        ListSelectedRow row = new ListSelectedRow(list.rows.get(rowIndex).getPkValue());
        row.setRowKey(rowIndex);
        list.getSelectedRows().add(row);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(view.getControl(listKey), fieldName, rowIndex);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
    }

    /** The scheduler runs a task class with its parameters in the current request context. */
    public static void runTask(String taskClassName, Map<String, Object> params) {
        kd.bos.schedule.executor.AbstractTask task = instantiate(taskClassName);
        task.setTaskId(String.valueOf(kd.bos.id.ID.genLongId()));
        task.execute(kd.bos.context.RequestContext.get(), params == null ? new java.util.HashMap<>() : params);
    }

    /** The user selects a page of a tab control: tabSelected on the tab's listeners. */
    public static void selectTab(FormView view, String tabKey, String pageKey) {
        kd.bos.form.container.Tab tab = view.getControl(tabKey);
        tab.activeTab(pageKey);
        kd.bos.form.control.events.TabSelectEvent e = new kd.bos.form.control.events.TabSelectEvent(tab, pageKey);
        for (kd.bos.form.control.events.TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(e);
        }
    }

    /** A client-side custom control sends an event: customEvent on the view's plug-ins. */
    public static void customEvent(FormView view, String controlKey, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(view.getControl(controlKey),
                controlKey, eventName, eventArgs);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.customEvent(e);
        }
    }

    // ---------------------------------------------------------------- charts, grids, list boxes, row expansion, search, reports

    /** The user clicks an item of a chart: click on the chart's listeners with the item's category name. */
    public static void chartClick(FormView view, String chartKey, String name) {
        Control chart = view.getControl(chartKey);
        kd.bos.form.control.events.ChartClickEvent e = new kd.bos.form.control.events.ChartClickEvent(chart, name);
        for (ClickListener l : new ArrayList<>(chart.getClickListeners())) {
            l.click(e);
        }
    }

    /** The user clicks a hyperlink cell of an entry grid row: hyperLinkClick on the grid's listeners. */
    public static void gridHyperLinkClick(FormView view, String entryKey, String fieldName, int rowIndex) {
        kd.bos.form.control.EntryGrid grid = view.getControl(entryKey);
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(grid, fieldName, rowIndex);
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** The user clicks an item of a list box: it becomes the active item, then listboxClick on the listeners. */
    public static void listboxClick(FormView view, String listboxKey, String itemId) {
        kd.bos.ext.form.control.Listbox box = view.getControl(listboxKey);
        box.activeItem(itemId);
        kd.bos.form.control.events.ListboxEvent e = new kd.bos.form.control.events.ListboxEvent(box, itemId);
        for (kd.bos.form.control.events.ListboxClickListener l : new ArrayList<>(box.getListboxClickListeners())) {
            l.listboxClick(e);
        }
    }

    /**
     * The user expands a list row: expandClick on the list's plug-ins, then the list's expansion form (the layout's
     * "expandForm") opens inside the row, as a child of the list.
     */
    public static FormView expandRow(FormView view, Object pk) {
        kd.bos.form.field.events.ListExpandEvent e = new kd.bos.form.field.events.ListExpandEvent(view, pk);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).expandClick(e);
            }
        }
        FormShowParameter child = new FormShowParameter();
        child.setFormId(view.getLayout().json.getString("expandForm"));
        child.setParentPageId(view.getPageId());
        return open(child, view);
    }

    /** The user searches in a search box: search on its listeners with the fields searched ({fieldName, value}). */
    public static void search(FormView view, String searchKey, String text, List<String> fieldNames) {
        kd.bos.form.control.Search box = view.getControl(searchKey);
        List<Map<String, Object>> searchFields = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            Map<String, Object> one = new java.util.LinkedHashMap<>();
            one.put("fieldName", fieldNames);
            one.put("value", java.util.Collections.singletonList(text));
            searchFields.add(one);
        }
        kd.bos.form.control.events.SearchEnterEvent e = new kd.bos.form.control.events.SearchEnterEvent(box, text, fieldNames,
                searchFields.isEmpty() ? null : searchFields);
        for (kd.bos.form.control.events.SearchEnterListener l : new ArrayList<>(box.getEnterListeners())) {
            l.search(e);
        }
    }

    /**
     * A report queries: beforeQuery on its plug-ins, then the layout's "dataPlugin" answers with a DataSet whose rows the
     * report list control shows, then afterQuery. The filter fields are the layout's "filterFields".
     */
    public static void query(FormView view) {
        kd.bos.entity.report.ReportQueryParam param = new kd.bos.entity.report.ReportQueryParam();
        com.alibaba.fastjson.JSONArray filterFields = view.getLayout().json.getJSONArray("filterFields");
        if (filterFields != null) {
            filterFields.forEach(f -> param.getReportFilterFieldConfig().getReportFilterFields()
                    .add(new kd.bos.entity.report.queryds.ReportFilterField(f.toString())));
        }
        List<kd.bos.report.plugin.AbstractReportFormPlugin> plugins = new ArrayList<>();
        view.getPlugins().stream().filter(pl -> pl instanceof kd.bos.report.plugin.AbstractReportFormPlugin)
                .forEach(pl -> plugins.add((kd.bos.report.plugin.AbstractReportFormPlugin) pl));
        plugins.forEach(pl -> pl.beforeQuery(param));
        kd.bos.entity.report.AbstractReportListDataPlugin data = instantiate(view.getLayout().json.getString("dataPlugin"));
        data.setQueryParam(param);
        kd.bos.algo.DataSet rows;
        try {
            rows = data.query(param, null);
        } catch (Throwable t) {
            throw new IllegalStateException("report query failed", t);
        }
        for (Control c : view.getControls().values()) {
            if (c instanceof kd.bos.report.ReportList) {
                List<DynamicObject> shown = ((kd.bos.report.ReportList) c).getReportModel().getRows();
                shown.clear();
                if (rows != null) {
                    String[] fields = rows.getRowMeta().getFieldNames();
                    for (kd.bos.algo.Row row : rows) {
                        DynamicObject one = new DynamicObject(view.getLayout().entity);
                        for (String f : fields) {
                            one.set(f, row.get(f));
                        }
                        shown.add(one);
                    }
                }
            }
        }
        plugins.forEach(pl -> pl.afterQuery(param));
    }

    /** A stand-in control of a layout type (as the open makes them). */
    public static Control control(String type) {
        return newControl(type);
    }

    /**
     * The user uploads files through an upload button: beforeUpload, then upload and afterUpload on the button's
     * upload listeners, with the file service paths of the files (as the attachment file service stored them).
     */
    public static void upload(FormView view, String buttonKey, String... urls) {
        kd.bos.form.control.Button button = view.getControl(buttonKey);
        kd.bos.form.control.events.BeforeUploadEvent before = new kd.bos.form.control.events.BeforeUploadEvent(button);
        List<kd.bos.form.control.events.UploadListener> listeners = new ArrayList<>(button.getUploadListeners());
        listeners.forEach(l -> l.beforeUpload(before));
        if (before.isCancel()) {
            return;
        }
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(button, urls, buttonKey);
        listeners.forEach(l -> l.upload(e));
        listeners.forEach(l -> l.afterUpload(e));
    }

    // ---------------------------------------------------------------- open APIs, prints, row clicks

    /** A POST to the app's open API at the path (e.g. "/archive/start") with a JSON body: the API's answer. */
    public static Object callApi(String path, String body) {
        return OpenApi.call(path, body);
    }

    /** A POST to the app's custom servlet at the path: the text it answers. */
    public static String callServlet(String path, String body) {
        return OpenApi.servlet(path, body);
    }

    /** A call of the app's bill web API of that number with its parameters. */
    public static kd.bos.entity.api.ApiResult callWebApi(String number, Map<String, Object> params) {
        return OpenApi.webApi(number, params);
    }

    /** The bills printed with the print template (forms/<templateId>.json): the rows of its data sources. */
    public static Printing.Printed print(String templateId, Object... pkIds) {
        return Printing.print(templateId, pkIds);
    }

    /** The user clicks a row of an entry grid: entryRowClick on the grid's row-click listeners. */
    public static void entryRowClick(FormView view, String entryKey, int row) {
        kd.bos.form.control.EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(row);
        kd.bos.form.control.events.RowClickEvent e = new kd.bos.form.control.events.RowClickEvent(grid, row);
        for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    /** The user clicks a list row: it becomes the selection and the focus, then listRowClick on the list's plug-ins. */
    public static void listRowClick(FormView view, Object pk) {
        selectRows(view, pk);
        ((ListView) view).setFocusRowPkId(pk);
        ListSelectedRow current = ((ListView) view).getSelectedRows().get(0);
        Control list = view.getControl("billlistap");
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(list == null ? view : list,
                ((ListView) view).getSelectedRows(), current);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).listRowClick(e);
            }
        }
    }

    /**
     * The user copies a stored object into a new bill of the form: the bill opens (its parameter names the source
     * object) with the source's data less its keys, and afterCopyData in place of afterCreateNewData.
     */
    public static FormView copy(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        COPYING.set(BusinessDataServiceHelper.loadSingle(pkId, Layout.of(formId).entity));
        try {
            return open(p, null);
        } finally {
            COPYING.remove();
        }
    }

    /** The user clicks a node of a tree view: the node becomes the tree's focused node, then treeNodeClick on its listeners. */
    public static void treeNodeClick(FormView view, String treeKey, String nodeId) {
        kd.bos.form.control.TreeView tree = view.getControl(treeKey);
        tree.focusNode(tree.getRoot().getTreeNode(nodeId));
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(tree, nodeId);
        new ArrayList<>(tree.getTreeNodeClickListeners()).forEach(l -> l.treeNodeClick(e));
    }

    /**
     * The host's import form (bos_importstart, shown with the custom params BillFormId and ImportPlugin) imports the
     * rows of a file: the named import plug-in's importData over the rows in the import type chosen (new, override,
     * overridenew). Gives the import's log.
     */
    public static kd.bos.entity.plugin.ImportLogger batchImport(FormShowParameter importStart, String importType, List<JSONObject> rows) {
        kd.bos.form.plugin.impt.BatchImportPlugin plugin = instantiate(importStart.getCustomParam("ImportPlugin"));
        kd.bos.form.plugin.impt.ImportContext ctx = new kd.bos.form.plugin.impt.ImportContext(importStart.getCustomParam("BillFormId"));
        ctx.getOption().put("importtype", importType);
        for (int i = 0; i < rows.size(); i++) {
            ctx.getRows().add(new kd.bos.form.plugin.impt.ImportBillData(rows.get(i), i + 1));
        }
        plugin.setContext(ctx);
        try {
            java.lang.reflect.Method importData = kd.bos.form.plugin.impt.BatchImportPlugin.class.getDeclaredMethod("importData");
            importData.setAccessible(true);
            importData.invoke(plugin);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("import failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return plugin.getLogger();
    }

    /**
     * The user uploads files into an attachment panel: upload then afterUpload on the panel's upload listeners,
     * each file a map {name, url (a temporary file URL), size, uid}; then the panel shows them.
     */
    public static void attach(FormView view, String panelKey, List<Map<String, Object>> files) {
        kd.bos.form.control.AttachmentPanel panel = view.getControl(panelKey);
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(panel, files.toArray(), panelKey);
        List<kd.bos.form.control.events.UploadListener> listeners = new ArrayList<>(panel.getUploadListeners());
        listeners.forEach(l -> l.upload(e));
        if (e.isCancel()) {
            return;
        }
        listeners.forEach(l -> l.afterUpload(e));
        panel.getAttachmentData().addAll(files);
    }

    /** The user removes a file from an attachment panel: remove then afterRemove on its upload listeners. */
    public static void detach(FormView view, String panelKey, Map<String, Object> file) {
        kd.bos.form.control.AttachmentPanel panel = view.getControl(panelKey);
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(panel, new Object[]{file}, panelKey);
        List<kd.bos.form.control.events.UploadListener> listeners = new ArrayList<>(panel.getUploadListeners());
        listeners.forEach(l -> l.remove(e));
        listeners.forEach(l -> l.afterRemove(e));
        panel.getAttachmentData().remove(file);
    }

    /** The user clicks a cell of an entry grid row: cellClick on the grid's cell listeners. */
    public static void cellClick(FormView view, String gridKey, String fieldKey, int rowIndex) {
        kd.bos.form.control.EntryGrid grid = view.getControl(gridKey);
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(grid, fieldKey, rowIndex);
        for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) {
            l.cellClick(e);
        }
    }

    /** The user ticks rows of a list control embedded in a form. */
    public static void selectListRows(FormView view, String listKey, Object... pks) {
        kd.bos.list.BillList list = view.getControl(listKey);
        list.clearSelection();
        for (Object pk : pks) {
            list.getSelectedRows().add(new ListSelectedRow(pk));
        }
    }

    /**
     * The user opens the picker (F7) of a base-data field of a list's filter panel (e.g. "org.id"):
     * filterContainerBeforeF7Select on the list's plug-ins, then the objects the picker lists (of the entity the
     * field references, passing the event's filters).
     */
    public static List<DynamicObject> filterF7Select(FormView view, String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(view, fieldName);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(e);
            }
        }
        kd.bos.entity.property.BasedataProp p = (kd.bos.entity.property.BasedataProp)
                Store.type(((ListView) view).getBillFormId()).getProperty(fieldName.split("\\.")[0]);
        return Store.select(p.getRefEntity(), e.getQfilters().toArray(new QFilter[0]));
    }
}
