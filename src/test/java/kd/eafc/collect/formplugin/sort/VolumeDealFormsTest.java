/*
 * Tests the volume deal form and two nearby forms: the operation list's archive-org picker and the
 * auto-volume scheme form. data() seeds business type PZ, whose eafc_billid is eafc_voucher, and
 * one volume V-1 for March 2026 that is book 1 of 2 in box B-01. file() saves a base-bill row that
 * copies the volume's orgs and book type, plus an eafc_voucher row with the same pk. openDeal()
 * opens eafc_voucher_deal on that one volume with form type TYPE_PZ. Tests act through Host
 * (clicks, list selections, child forms closed with return data) and check the result in Store and
 * in the form model.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static kd.eafc.collect.formplugin.sort.VolumeBillTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

/**
 * business and volume are rebuilt before each test, so files made by file() always match the
 * current volume.
 */
class VolumeDealFormsTest {
    DynamicObject business;
    DynamicObject volume;

    @BeforeEach
    void data() {
        Store.reset();
        business = save("eafc_business_type", "number", "PZ", "eafc_billid", "eafc_voucher");
        // eafc_book 1 and eafc_book_total 2 make up the "(1/2)" suffix of the deal card title.
        volume = save("eafc_volume", "eafc_eafc_volume", "V-1", "eafc_volume_name", "2026-03 凭证", "eafc_book", 1,
                "eafc_book_total", 2, "eafc_boxnumber", "B-01", "eafc_arcorg", save("eafc_arc_org", "number", "A1"),
                "eafc_org", save("bos_org", "number", "H1"), "eafc_eafc_book_type", save("eafc_book_type", "number", "B1"),
                "eafc_eafc_business", business, "eafc_year", date(2026, 1, 1), "eafc_month", "3", "eafc_volume_stauts", "1");
    }

    /** A voucher file (its eafc_base_bill row with the eafc_voucher row of the same id). */
    private DynamicObject file(String voucherNum, int serial, Object volumeId, int month) {
        // A serial above 0 gives data status "3", and serial 0 gives "2". Callers pair serial 0
        // with volume id 0L to make a file that belongs to no volume. The period is the 10th of
        // the given month in 2026.
        DynamicObject file = save("eafc_base_bill", "org", volume.get("eafc_org"), "eafc_arcorg", volume.get("eafc_arcorg"), "eafc_book_type", volume.get("eafc_eafc_book_type"),
                "eafc_business", business, "eafc_period", date(2026, month, 10), "eafc_file_code", voucherNum,
                "eafc_vouchernum", voucherNum, "eafc_voucher_type", "记", "eafc_volume_relationid", volumeId,
                "eafc_volume_serial_no", serial, "eafc_data_stauts", serial > 0 ? "3" : "2");
        // The voucher row gets the base bill's pk, so both entities describe the same file.
        DynamicObject voucher = new DynamicObject("eafc_voucher");
        voucher.setPkValue(file.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        return file;
    }

    /**
     * Keeps list order, because assertions compare display order and not just membership.
     */
    private static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Returns the pks of the rows the bill list eafc_billlistap currently shows, in display order.
     */
    private static List<Object> shown(FormView view) {
        return pks(((BillList) view.getControl("eafc_billlistap")).getShownRows());
    }

    private FormView openDeal() {
        Map<String, Object> params = new HashMap<>();
        params.put("PARAMS_VOLUMEIDS", Arrays.asList(volume.getPkValue()));
        params.put("PARAMS_INPUT_FORMTYPE", "TYPE_PZ");
        return Host.open("eafc_voucher_deal", params);
    }

    @Test
    void dealOpensTheVolumeCardAndListsItsFilesInSerialOrder() {
        // an empty volume shows its own business
        assertEquals(business.getPkValue(), ((DynamicObject) openDeal().getModel().getValue("eafc_showtype_sel")).getPkValue());
        // ZZ exists but the showtype picker offers only PZ, so the picker must narrow to the
        // volume's business.
        save("eafc_business_type", "number", "ZZ");
        // f2 is saved before f1 but has serial 2. The expected order f1, f2 therefore proves the
        // list sorts by serial, not by save order. 记-9 has volume 0L and must not be listed.
        DynamicObject f2 = file("记-3", 2, volume.getPkValue(), 3);
        DynamicObject f1 = file("记-1", 1, volume.getPkValue(), 3);
        file("记-9", 0, 0L, 3);
        FormView view = openDeal();

        assertEquals(1, view.getModel().getEntryRowCount("eafc_card_ent"));
        // The title is the volume name followed by " (eafc_book/eafc_book_total)", here "2026-03
        // 凭证" with " (1/2)".
        assertEquals("2026-03 凭证 (1/2)", view.getModel().getValue("eafc_card_title", 0));
        assertEquals("已装盒", view.getModel().getValue("eafc_card_package", 0));
        assertEquals(business.getPkValue(), ((DynamicObject) view.getModel().getValue("eafc_showtype_sel")).getPkValue());
        assertEquals(List.of(f1.getPkValue(), f2.getPkValue()), shown(view));
        assertEquals(Boolean.FALSE, view.visible.get("eafc_errmsgbox"));
        assertEquals(List.of(business.getPkValue()), pks(Host.f7Select(view, "eafc_showtype_sel")));
    }

    @Test
    void toolbarChecksSplitsMarksAddsAndMovesFiles() {
        DynamicObject f1 = file("记-1", 1, volume.getPkValue(), 3);
        DynamicObject f3 = file("记-3", 2, volume.getPkValue(), 3);
        DynamicObject free = file("记-2", 0, 0L, 3);
        file("记-8", 0, 0L, 4);
        FormView view = openDeal();

        // The check writes the same error text to the stored volume and to the form model, sets
        // the volume status to "2", and shows the error box.
        Host.itemClick(view, "eafc_check_btn");
        assertEquals("2", Store.get("eafc_volume", volume.getPkValue()).getString("eafc_volume_stauts"));
        assertEquals("凭证字记断号: 2", Store.get("eafc_volume", volume.getPkValue()).getString("eafc_errmsg"));
        assertEquals("凭证字记断号: 2", view.getModel().getValue("eafc_errmsg"));
        assertEquals(Boolean.TRUE, view.visible.get("eafc_errmsgbox"));

        // With nothing selected, split only posts a notice. With f3 selected, it sets f3's
        // relation id to 0 and the list refreshes to f1 alone.
        Host.itemClick(view, "eafc_batchspilt_btn");
        assertEquals("请选择执行数据。", view.lastNotification());
        Host.selectListRows(view, "eafc_billlistap", f3.getPkValue());
        Host.itemClick(view, "eafc_batchspilt_btn");
        assertEquals(0L, Store.get("eafc_base_bill", f3.getPkValue()).getLong("eafc_volume_relationid"));
        assertEquals(List.of(f1.getPkValue()), shown(view));

        Host.selectListRows(view, "eafc_billlistap", f1.getPkValue());
        // After mark paper sets f1's entity status to "2", choosing "2" in eafc_paper_rg leaves no
        // row shown.
        Host.itemClick(view, "eafc_markpaper_btn");
        assertEquals("2", Store.get("eafc_base_bill", f1.getPkValue()).getString("eafc_entity_status"));
        Host.setValue(view, "eafc_paper_rg", "2");
        assertTrue(shown(view).isEmpty());

        // add file: the picker lists the volume's period's files in no volume; the chosen ones join the volume
        Host.itemClick(view, "eafc_addfile_btn");
        // free and f3, now both unlinked March files, are listed in that order. 记-8 is left out
        // because its period is April.
        assertEquals(List.of(free.getPkValue(), f3.getPkValue()), pks(((ListView) Host.openShown(view, "bos_list")).rows));
        // Closing the picker with PARAMS_RETURN_IDS is what links the chosen file to the volume.
        Host.closeShown(view, "bos_list", new JSONObject().fluentPut("PARAMS_RETURN_IDS", List.of(free.getPkValue())));
        assertEquals(volume.getPkValue(), Store.get("eafc_base_bill", free.getPkValue()).get("eafc_volume_relationid"));

        Host.selectListRows(view, "eafc_billlistap", f1.getPkValue());
        Host.itemClick(view, "eafc_selothervou_btn");
        // The move button opens the voucher volume form in select-list mode rather than moving
        // anything itself.
        FormShowParameter move = view.lastShown();
        assertEquals("eafc_voucher_volume_vou", move.getFormId());
        assertEquals("eafc_voucher_volume_select_list", move.getCustomParam("PARAMS_INPUTTYPE"));
        // the voucher volume form lists the waiting volumes of the file's org, book, business and year; the chosen one takes it
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", business, "eafc_paper_manage_mode", "2");
        DynamicObject other = save("eafc_volume", "eafc_arcorg", volume.get("eafc_arcorg"), "eafc_eafc_book_type", volume.get("eafc_eafc_book_type"),
                "eafc_eafc_business", business, "eafc_year", date(2026, 1, 1), "eafc_month", "3", "eafc_volume_stauts", "2");
        FormView target = Host.openShown(view, "eafc_voucher_volume_vou");
        assertTrue(shown(target).contains(other.getPkValue()));
        Host.selectListRows(target, "eafc_billlistap", other.getPkValue());
        Host.itemClick(target, "eafc_savevolume_btn");
        assertEquals(other.getPkValue(), Store.get("eafc_base_bill", f1.getPkValue()).get("eafc_volume_relationid"));
    }

    @Test
    void operationListOrgPickerListsTheEnabledArchiveOrgs() {
        // Two archive orgs differ only in enable, "1" against "0"; only the enabled one passes the
        // picker filter.
        DynamicObject enabled = save("eafc_arc_org", "number", "A1", "enable", "1", "eafc_orgfield", save("bos_org", "number", "H2"));
        save("eafc_arc_org", "number", "A2", "enable", "0", "eafc_orgfield", save("bos_org", "number", "H3"));
        FormView list = Host.open("fpy_volume_operation_list");
        assertEquals(List.of(enabled.getPkValue()), pks(Host.filterF7Select(list, "eafc_arcorg.id")));
    }

    @Test
    void schemeBusinessTypeFillsTheFieldCombosAndTheDetailDialogFillsTheSubRows() {
        // The bos_org row takes the id of the RequestContext org, so a new scheme's createorg
        // defaults to it.
        DynamicObject own = save("bos_org", "id", RequestContext.get().getOrgId(), "number", "ME");
        FormView view = Host.open("eafc_autovolume_scheme");
        assertEquals(own.getPkValue(), ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        Host.setValue(view, "eafc_business_type", business);
        // Setting the business type fills the combos: eafc_arch_field gets 6 items, and the third
        // sort item's caption joins voucher type and number with "+".
        List<ComboItem> sortItems = ((ComboEdit) view.getControl("eafc_so_field")).getComboItems();
        assertEquals(6, ((ComboEdit) view.getControl("eafc_arch_field")).getComboItems().size());
        assertEquals("eafc_voucher_type+eafc_vouchernum", sortItems.get(2).getCaption().getLocaleValue());

        // Two entry rows are added. eafc_arc_year in row 0 sets arch type "2". The same field in
        // row 1 is rejected: the value is cleared and the notice ends in 不能重复. eafc_voucher_type
        // then gives arch type "1".
        view.getModel().createNewEntryRow("eafc_entryentity");
        view.getModel().createNewEntryRow("eafc_entryentity");
        Host.setValue(view, "eafc_arch_field", "eafc_arc_year", 0);
        assertEquals("2", view.getModel().getValue("eafc_arch_type", 0));
        Host.setValue(view, "eafc_arch_field", "eafc_arc_year", 1);
        assertNull(view.getModel().getValue("eafc_arch_field", 1));
        assertTrue(view.lastNotification().endsWith("不能重复"), view.lastNotification());
        Host.setValue(view, "eafc_arch_field", "eafc_voucher_type", 1);
        assertEquals("1", view.getModel().getValue("eafc_arch_type", 1));

        // The detail button works on the current entry row, so row 1 is made current first and its
        // field is passed as CUS_DYNAMIC_TYPE_KEY.
        view.getModel().setEntryCurrentRowIndex("eafc_entryentity", 1);
        Host.click(view, "eafc_arch_detail");
        assertEquals("eafc_voucher_type", view.lastShown().getCustomParam("CUS_DYNAMIC_TYPE_KEY"));
        // Each returned map names the key that holds its value through CUS_DYNAMIC_USE_FIELD. The
        // two values become "记,收" in the detail field and two sub-entry rows.
        List<Map<String, Object>> values = List.of(Map.of("CUS_DYNAMIC_USE_FIELD", "eafc_text_value", "eafc_text_value", "记"),
                Map.of("CUS_DYNAMIC_USE_FIELD", "eafc_text_value", "eafc_text_value", "收"));
        Host.closeShown(view, "eafc_dynamic_type_value", Map.of("CUS_DYNAMIC_TYPE_RETURN_VALUE", values));
        assertEquals("记,收", view.getModel().getValue("eafc_arch_detail", 1));
        assertEquals(2, view.getModel().getEntryRowEntity("eafc_entryentity", 1).getDynamicObjectCollection("eafc_subentryentity").size());
    }

    @Test
    void schemeOfAnotherOrgOpensReadOnlyWithItsCombos() {
        // The scheme's createorg X is not the login org, so the form opens in VIEW status with a
        // notice, yet it still fills the combos from the business.
        DynamicObject scheme = save("eafc_autovolume_scheme", "createorg", save("bos_org", "number", "X"), "eafc_business_type", business);
        FormView view = kd.eafc.collect.common.Rows.open("eafc_autovolume_scheme", scheme.getPkValue());
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals("当前登录用户所在组织不是方案的创建组织，只允许查看。", view.lastNotification());
        assertEquals(6, ((ComboEdit) view.getControl("eafc_so_field")).getComboItems().size());
    }
}
