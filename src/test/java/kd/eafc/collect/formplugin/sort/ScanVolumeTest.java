/*
 * Tests the scanned-voucher list. Opened plainly, the licence check refuses it; opened behind the
 * check, selecting scan rows and clicking eafc_on_volume shows the voucher volume form for the
 * vouchers those rows point to. Deleting a scan row renumbers the serials of the rows left on the
 * same page.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.behindTheLicenceCheck;
import static kd.eafc.collect.common.Rows.save;
import static kd.eafc.collect.formplugin.sort.VolumeBillTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class ScanVolumeTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void theScanListIsRefusedByTheLicenceCheck() {
        // Without passing the licence check the list never opens.
        FormView view = SortListTest.openList("eafc_scan_voucher");
        assertFalse(view.opened);
    }

    @Test
    void onVolumeOpensTheVolumeFormForTheScannedVouchersAndDeleteRenumbersThePage() {
        DynamicObject org = save("eafc_arc_org", "number", "O1");
        DynamicObject book = save("eafc_book_type", "number", "B1");
        DynamicObject pz = save("eafc_business_type", "number", "PZ");
        DynamicObject v1 = save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", pz, "eafc_period", date(2026, 3, 1));
        DynamicObject v2 = save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", pz, "eafc_period", date(2026, 3, 1));
        // Both scan rows sit on page "P" and point to their vouchers by id, with times 10 and 20
        // and serials 1 and 2.
        DynamicObject s1 = save("eafc_scan_voucher", "eafc_voucher_id", v1.getPkValue(), "eafc_page_id", "P", "eafc_scan_type", "voucher", "eafc_time_millis", 10L, "eafc_volume_serial_no", 1);
        DynamicObject s2 = save("eafc_scan_voucher", "eafc_voucher_id", v2.getPkValue(), "eafc_page_id", "P", "eafc_scan_type", "voucher", "eafc_time_millis", 20L, "eafc_volume_serial_no", 2);
        ListView list = behindTheLicenceCheck("eafc_scan_voucher", null);

        Host.selectRows(list, s1.getPkValue(), s2.getPkValue());
        Host.itemClick(list, "eafc_on_volume");
        FormShowParameter shown = list.shownForms.get(0);
        assertEquals("eafc_voucher_volume_vou", shown.getFormId());
        // PARAMS_IDS holds the voucher pks, not the scan row pks, in the order the rows were
        // selected.
        assertEquals(List.of(v1.getPkValue(), v2.getPkValue()), shown.getCustomParam("PARAMS_IDS"));
        // entityNumber tells the volume form which entity the ids belong to.
        assertEquals("eafc_voucher", shown.getCustomParam("entityNumber"));

        // Deleting serial 1 moves the remaining row on page P from serial 2 to serial 1.
        Host.selectRows(list, s1.getPkValue());
        Host.itemClick(list, "tbldel");
        assertEquals(1, Store.get("eafc_scan_voucher", s2.getPkValue()).getInt("eafc_volume_serial_no"));
    }
}
