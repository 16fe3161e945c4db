package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static kd.eafc.collect.formplugin.sort.VolumeBillTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Layout;
import standin.Store;

class ScanVolumeTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void theScanListIsRefusedByTheLicenceCheck() {
        FormView view = SortListTest.openList("eafc_scan_voucher");
        assertFalse(view.opened);
    }

    /** The list with its layout's controls and plug-ins, and the events that come after the (refused) open. */
    static ListView behindTheLicenceCheck(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        Layout layout = Layout.of(entity + "_list");
        ListView view = new ListView(p, layout, null);
        layout.controls.forEach((key, spec) -> {
            Control c = Host.control(spec.getString("type"));
            c.setKey(key);
            c.setView(view);
            if (c instanceof kd.bos.form.control.Toolbar) {
                ((kd.bos.form.control.Toolbar) c).getItems().addAll(spec.getJSONArray("items").toJavaList(String.class));
            }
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
        Host.refresh(view);
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(e));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(e));
        return view;
    }

    @Test
    void onVolumeOpensTheVolumeFormForTheScannedVouchersAndDeleteRenumbersThePage() {
        DynamicObject org = save("eafc_arc_org", "number", "O1");
        DynamicObject book = save("eafc_book_type", "number", "B1");
        DynamicObject pz = save("eafc_business_type", "number", "PZ");
        DynamicObject v1 = save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", pz, "eafc_period", date(2026, 3, 1));
        DynamicObject v2 = save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", pz, "eafc_period", date(2026, 3, 1));
        DynamicObject s1 = save("eafc_scan_voucher", "eafc_voucher_id", v1.getPkValue(), "eafc_page_id", "P", "eafc_scan_type", "voucher", "eafc_time_millis", 10L, "eafc_volume_serial_no", 1);
        DynamicObject s2 = save("eafc_scan_voucher", "eafc_voucher_id", v2.getPkValue(), "eafc_page_id", "P", "eafc_scan_type", "voucher", "eafc_time_millis", 20L, "eafc_volume_serial_no", 2);
        ListView list = behindTheLicenceCheck("eafc_scan_voucher");

        Host.selectRows(list, s1.getPkValue(), s2.getPkValue());
        Host.itemClick(list, "eafc_on_volume");
        FormShowParameter shown = list.shownForms.get(0);
        assertEquals("eafc_voucher_volume_vou", shown.getFormId());
        assertEquals(List.of(v1.getPkValue(), v2.getPkValue()), shown.getCustomParam("PARAMS_IDS"));
        assertEquals("eafc_voucher", shown.getCustomParam("entityNumber"));

        Host.selectRows(list, s1.getPkValue());
        Host.itemClick(list, "tbldel");
        assertEquals(1, Store.get("eafc_scan_voucher", s2.getPkValue()).getInt("eafc_volume_serial_no"));
    }
}
