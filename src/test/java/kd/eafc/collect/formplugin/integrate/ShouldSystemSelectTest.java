/*
 * Opens the picker of should-count systems after saving source systems, one data source and the
 * should_api config. It then checks the rows of the picker's entry grid and what the OK button
 * returns.
 */
package kd.eafc.collect.formplugin.integrate;

import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** The picker of the systems the should-count is fetched from: built-in cq and EAS, then the enabled source systems. */
class ShouldSystemSelectTest {

    @BeforeEach
    void rows() {
        Store.reset();
    }

    @Test
    void listsTheSystemsWithTheirCountInterfaceAndReturnsTheChosenNumbers() {
        // S3 is disabled and must not be listed. Only S1 gets a data source, and among the saved
        // systems only S1 is expected to show interface_status 1.
        DynamicObject counted = save("eafc_im_system", "number", "S1", "name", "源系统1", "enable", "1");
        save("eafc_im_system", "number", "S2", "name", "源系统2", "enable", "1");
        save("eafc_im_system", "number", "S3", "enable", "0");
        save("eafc_im_ds", "group", counted, "eafc_im_dstype", save("eafc_im_dstype", "number", "4"));
        // All seven should_api_ keys are set to "x" before the picker opens, and the expected cq:1
        // is checked with them in place.
        for (String key : new String[]{"user", "user_type", "tenant_id", "account_id", "app_id", "app_secret", "base_url"}) {
            kd.eafc.collect.common.Rows.config("should_api_" + key, "x");
        }

        FormView view = Host.open("ecollect_should_system");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // The built-in cq and eas rows come before the saved systems, which follow in number
        // order.
        assertEquals(List.of("cq:1", "eas:0", "S1:1", "S2:0"), rows.stream()
                .map(r -> r.getString("number") + ":" + r.getString("interface_status")).collect(Collectors.toList()));

        // OK with nothing selected only notifies and leaves the dialog open.
        Host.click(view, "btnok");
        assertEquals("请选择要执行的数据。", view.lastNotification());
        assertFalse(view.closed);
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[]{2, 0});
        Host.click(view, "btnok");
        assertEquals(List.of("S1", "cq"), view.returnedData);
        assertTrue(view.closed);
    }
}
