// Part of the host stand-in: prints bills with a print template as the host does. The template's layout
// (forms/<templateId>.json, "type": "print") names the main data source's entity ("entity"), the print
// service plug-ins ("servicePlugins"), the template plug-ins ("plugins") and the custom data sources
// ("customDataSources"). The host loads the bills, lets the service plug-ins change their data
// (customPrintDataEntities), turns them into data rows (dates as "yyyy-MM-dd HH:mm:ss" text, references
// as their id), runs beforeLoadData and afterLoadData for the main data source, then, bill by bill,
// loadCustomData for each custom data source.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.MainDataVisitor;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public final class Printing {
    /** What a print gives: the main data source's rows and each custom data source's rows. */
    public static final class Printed {
        public final List<DataRowSet> main = new ArrayList<>();
        public final Map<String, List<DataRowSet>> custom = new LinkedHashMap<>();
    }

    private Printing() {
    }

    public static Printed print(String templateId, Object... pkIds) {
        Layout layout = Layout.of(templateId);
        if (layout == null) {
            throw new IllegalStateException("no layout forms/" + templateId + ".json");
        }
        List<Object> pks = new ArrayList<>(Arrays.asList(pkIds));
        List<DynamicObject> data = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(layout.entity, pk);
            if (obj != null) {
                data.add(obj);
            }
        }
        CustomPrintDataEntitiesArgs serviceArgs = new CustomPrintDataEntitiesArgs(layout.entity, pks, data);
        for (String cls : list(layout, "servicePlugins")) {
            AbstractPrintServicePlugin plugin = Host.instantiate(cls);
            plugin.customPrintDataEntities(serviceArgs);
        }
        Printed printed = new Printed();
        for (DynamicObject obj : data) {
            printed.main.add(row(obj));
        }
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        list(layout, "plugins").forEach(cls -> plugins.add(Host.instantiate(cls)));
        PrtDataSource mainSource = new PrtDataSource(layout.entity, pks.isEmpty() ? null : pks.get(0));
        plugins.forEach(p -> p.beforeLoadData(new BeforeLoadDataEvent(mainSource)));
        AfterLoadDataEvent after = new AfterLoadDataEvent(mainSource, printed.main);
        plugins.forEach(p -> p.afterLoadData(after));
        for (int i = 0; i < pks.size(); i++) {
            DataRowSet mainRow = i < printed.main.size() ? printed.main.get(i) : null;
            for (String ds : list(layout, "customDataSources")) {
                CustomDataLoadEvent e = new CustomDataLoadEvent(new CustomDataSource(ds, pks.get(i)));
                for (AbstractPrintPlugin p : plugins) {
                    p.setMainDataVisitor(new MainDataVisitor(mainRow));
                    p.loadCustomData(e);
                }
                printed.custom.computeIfAbsent(ds, k -> new ArrayList<>()).addAll(e.getCustomDataRows());
            }
        }
        return printed;
    }

    private static List<String> list(Layout layout, String key) {
        return layout.json.getJSONArray(key) == null ? new ArrayList<>() : layout.json.getJSONArray(key).toJavaList(String.class);
    }

    private static DataRowSet row(DynamicObject obj) {
        DataRowSet row = new DataRowSet();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            Field f;
            if (v instanceof Date) {
                f = new TextField(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
            } else if (v instanceof String) {
                f = new TextField((String) v);
            } else if (v instanceof Integer) {
                f = new IntegerField((Integer) v);
            } else if (v instanceof DynamicObject) {
                f = new Field(((DynamicObject) v).getPkValue());
            } else {
                f = new Field(v);
            }
            row.put(e.getKey(), f);
        }
        return row;
    }
}
