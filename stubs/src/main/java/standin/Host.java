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
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.list.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.form.chart.", "kd.bos.ext.form.control.", "kd.bos.form.cardentry.", "kd.bos.report."};

    static {
        Store.onReset(PAGES::clear);
    }

    private Host() {
    }

    public static FormView page(String pageId) {
        return PAGES.get(pageId);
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

    /** The host's open sequence: preOpenForm, initialize, registerListener, data, beforeBindData, afterBindData. */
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
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(plugin -> plugin.registerListener(e));
        if (view instanceof ListView) {
            loadList((ListView) view);
        } else if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setDataEntity(
                    BusinessDataServiceHelper.loadSingle(((BillShowParameter) p).getPkId(), layout.entity));
            view.getPlugins().forEach(plugin -> plugin.afterLoadData(e));
        } else {
            view.getModel().createNewData();
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(e));
        }
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(e));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(e));
        view.opened = true;
        return view;
    }

    private static Control newControl(String type) {
        if (type == null) {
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
        List<DynamicObject> rows = Store.select(view.getBillFormId(), all.toArray(new QFilter[0]));
        kd.bos.servicehelper.QueryServiceHelper.sort(rows, e.getOrderBy());
        view.rows.clear();
        view.rows.addAll(rows);
    }

    public static void refresh(FormView view) {
        if (view instanceof ListView) {
            loadList((ListView) view);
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
        FormOperate op = new FormOperate(key, type, view, option);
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
                break;
            default:
                String entity = view.getEntityId();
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
}
