package kd.eafc.collect.formplugin.pre;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Layout;
import standin.Store;

/** Test rows of the pre-archive and relation part. */
public final class Rows {
    private Rows() {
    }

    /** Saves an object of the entity with the given field values. */
    public static DynamicObject save(String entity, Object... keyValues) {
        return kd.eafc.collect.common.Rows.save(entity, keyValues);
    }

    public static List<DynamicObject> rows(String entity, QFilter... filters) {
        return Store.select(entity, filters);
    }

    public static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** A day of March 2026. */
    public static Date march(int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, day);
        return c.getTime();
    }

    /** A licence-checked form: the view with its layout's controls and plug-ins, and the events that come after the (refused) open. */
    public static FormView behindTheLicenceCheck(FormShowParameter p) {
        Layout layout = Layout.of(p.getFormId());
        FormView view = new FormView(p, layout, null);
        layout.controls.forEach((key, spec) -> {
            Control c = Host.control(spec.getString("type"));
            c.setKey(key);
            c.setView(view);
            view.getControls().put(key, c);
        });
        for (String cls : layout.plugins) {
            AbstractFormPlugin plugin = Host.instantiate(cls);
            plugin.setView(view);
            view.getPlugins().add(plugin);
            ((AbstractFormDataModel) view.getModel()).addDataModelChangeListener(plugin);
        }
        EventObject e = new EventObject(view);
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(plugin -> plugin.registerListener(e));
        view.getModel().createNewData();
        view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(e));
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(e));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(e));
        return view;
    }
}
