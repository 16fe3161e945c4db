/*
 * Checks the voucher sort list's period column and its toolbar actions: edit, match, paper marks,
 * remove, manual and scan volume, and building a volume through the voucher volume form. openList
 * is shared with SortListOpsTest; it opens a parent form, then a bos_list over the given entity
 * with business number "PZ", which matches the business both classes save in data(). Every voucher
 * here has status "2" and a March 2026 period, and only its source system varies.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class SortListTest {
    DynamicObject org;
    DynamicObject book;
    DynamicObject business;

    @BeforeEach
    void data() {
        // Clears rows from earlier tests; the business, org and book are then saved fresh for each
        // test.
        Store.reset();
        business = save("eafc_business_type", "number", "PZ", "eafc_billid", "eafc_voucher", "eafc_fis_system", true,
                "eafc_category", save("eafc_category", "number", "KJ"));
        org = save("eafc_arc_org", "number", "O1", "enable", "1");
        book = save("eafc_book_type", "number", "B1");
    }

    /**
     * The list is opened as a child of the mask form, and the "PZ" custom param ties it to the
     * business saved in data().
     */
    static FormView openList(String entity) {
        FormView parent = Host.open("eafc_voucher_mask_pop");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        p.setCustomParam("CUS_TYPE_BUSINESS_NUM", "PZ");
        return Host.open(p, parent);
    }

    /**
     * Each call also saves a new bos_org row as the voucher's org, separate from the archive org.
     */
    private DynamicObject voucher(String source) {
        return save("eafc_voucher", "org", save("bos_org", "number", "H1"), "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", business,
                "eafc_data_stauts", "2", "eafc_source_system", source, "eafc_entity_status", "1", "eafc_vouchernum", "1",
                "eafc_period", VolumeBillTest.date(2026, 3, 1));
    }

    @Test
    void thePeriodColumnShowsYearAndMonth() {
        voucher("手工");
        // showColumn returns the formatted rows; the first cell of the first row turns the
        // 2026-03-01 period into year and month text.
        assertEquals("2026年03月", ((Object[]) Host.showColumn(openList("eafc_voucher"), "eafc_period").get(0))[0]);
    }

    @Test
    void editMatchAndPaperMarksActOnTheSelectedVoucher() {
        DynamicObject v = voucher("手工");
        FormView list = openList("eafc_voucher");
        Host.selectRows(list, v.getPkValue());

        // Edit opens the sort file form, and match passes the selected keys as an Object[] under
        // "voucherIds".
        Host.itemClick(list, "eafc_bar_edit");
        assertEquals("eafc_voucher_sort_file", list.lastShown().getFormId());
        Host.itemClick(list, "eafc_bar_match");
        assertEquals("eafc_voucher_match", list.lastShown().getFormId());
        assertEquals(v.getPkValue(), ((Object[]) list.lastShown().getCustomParam("voucherIds"))[0]);

        // The paper mark sets entity status from "1" to "2"; the row is selected again before
        // cancel_paper returns it to "1".
        Host.itemClick(list, "eafc_bar_paper");
        assertEquals("2", Store.get("eafc_base_bill", v.getPkValue()).getString("eafc_entity_status"));
        Host.selectRows(list, v.getPkValue());
        Host.itemClick(list, "eafc_cancel_paper");
        assertEquals("1", Store.get("eafc_base_bill", v.getPkValue()).getString("eafc_entity_status"));
    }

    @Test
    void removeTakesManualFilesOnlyAndWritesTheReasonFromTheConfirmForm() {
        DynamicObject online = voucher("在线");
        DynamicObject manual = voucher("手工");
        FormView list = openList("eafc_voucher");
        Host.selectRows(list, online.getPkValue(), manual.getPkValue());
        // One online-received voucher in the selection refuses removal of both.
        Host.itemClick(list, "eafc_bar_remove");
        assertEquals("选择数据中存在在线接收数据，不可移除。", list.lastNotification());

        Host.selectRows(list, manual.getPkValue());
        Host.itemClick(list, "eafc_bar_remove");
        assertEquals("eafc_remove_confirm", list.lastShown().getFormId());
        // The confirm form closes with "duplicate" as its result, which becomes the remove reason
        // alongside a true remove symbol.
        Host.closeShown(list, "eafc_remove_confirm", "duplicate");
        DynamicObject stored = Store.get("eafc_base_bill", manual.getPkValue());
        assertEquals(Boolean.TRUE, stored.get("eafc_remove_symbol"));
        assertEquals("duplicate", stored.getString("eafc_remove_reason"));
    }

    @Test
    void manualAndScanVolumeOpenTheirForms() {
        FormView list = openList("eafc_voucher");
        Host.itemClick(list, "eafc_manual_vol");
        assertEquals("eafc_manual_volume", list.lastShown().getFormId());
        // With no rows selected, the manual volume form gets a book type id of 0.
        assertEquals(0L, ((Number) list.lastShown().getCustomParam("eafc_book_type.id")).longValue());
        Host.itemClick(list, "eafc_scan_vol");
        assertEquals("eafc_scan_volume", list.lastShown().getFormId());
        assertTrue(list.opened);
    }

    @Test
    void volumeOpensTheVolumeFormWithTheSelectedFilesAndRefusesUnsortedOnes() {
        DynamicObject v = voucher("手工");
        // The file code is set and the second voucher moved to status "3", and both are saved
        // together before the list opens.
        v.set("eafc_file_code", "J-01");
        DynamicObject volumed = voucher("手工");
        volumed.set("eafc_data_stauts", "3");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{v, volumed});
        FormView list = openList("eafc_voucher");
        Host.selectRows(list, v.getPkValue(), volumed.getPkValue());
        Host.itemClick(list, "eafc_bar_volume");
        // The status "3" voucher makes the volume action refuse the whole selection.
        assertTrue(list.lastNotification().startsWith("存在不是"), list.lastNotification());

        Host.selectRows(list, v.getPkValue());
        Host.itemClick(list, "eafc_bar_volume");
        assertTrue(list.shownForms.size() > 0, list.notifications.toString());
        FormShowParameter shown = list.lastShown();
        // The volume form receives the selected keys as a List under PARAMS_IDS, together with the
        // input type and entity number.
        assertEquals("eafc_voucher_volume_select_add", shown.getCustomParam("PARAMS_INPUTTYPE"));
        assertEquals("eafc_voucher", shown.getCustomParam("entityNumber"));
        assertEquals(v.getPkValue(), ((java.util.List<?>) shown.getCustomParam("PARAMS_IDS")).get(0));

        // the voucher volume form, under the business's category scheme row, saves a volume holding the voucher
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", business, "eafc_paper_manage_mode", "2");
        FormView volume = Host.openShown(list, "eafc_voucher_volume_vou");
        Host.click(volume, "btnsave");
        Object volumeId = volume.getModel().getDataEntity().getPkValue();
        // Saving the volume form links the voucher to the new volume's key.
        assertEquals(volumeId, Store.get("eafc_base_bill", v.getPkValue()).get("eafc_volume_relationid"));
        // it keeps the number range and dates of the voucher it holds
        DynamicObject stored = Store.get("eafc_volume", volumeId);
        // With one voucher held, the number range is its file code, and both the start and end
        // dates are its period.
        assertEquals("J-01", stored.getString("eafc_billnumrange"));
        assertEquals(VolumeBillTest.date(2026, 3, 1), stored.getDate("eafc_billdatestart"));
        assertEquals(VolumeBillTest.date(2026, 3, 1), stored.getDate("eafc_billdateend"));
    }
}
