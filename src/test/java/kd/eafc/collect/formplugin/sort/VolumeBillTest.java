/*
 * Tests the volume forms that are opened with the select-add input type, a list of file ids and
 * the files' entity number. Setup saves a business type YB, its category-edit row with paper
 * manage mode "2", an org and a book type. The file helper adds March 2026 base bills with a given
 * code. Each test opens a volume form under a parent view, checks the fields filled from the
 * files, and where it saves, checks that each file's eafc_volume_relationid points at the new
 * volume's key. The static date helper is shared with the other sort tests.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class VolumeBillTest {
    DynamicObject org;
    DynamicObject book;
    DynamicObject business;

    @BeforeEach
    void data() {
        Store.reset();
        DynamicObject category = save("eafc_category", "number", "BB");
        business = save("eafc_business_type", "number", "YB", "name", "月报", "eafc_category", category);
        // The category-edit row ties paper manage mode "2" to the YB business type used by every
        // volume built from file().
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", business,
                "eafc_paper_manage_mode", "2");
        org = save("eafc_arc_org", "number", "O1", "name", "Org 1");
        book = save("eafc_book_type", "number", "B1", "name", "Book 1");
    }

    /**
     * Calendar.clear resets every field, including the time of day, so equal arguments always give
     * equal Dates, which the period asserts depend on. The month argument is 1-based and is turned
     * into Calendar's 0-based month, so date(2026, 3, 1) is 1 March 2026.
     */
    static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * Each call also saves a new bos_org row numbered H1 for the org field. The entity status is
     * always "2".
     */
    private DynamicObject file(String code) {
        return save("eafc_base_bill", "org", save("bos_org", "number", "H1"), "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", business,
                "eafc_period", date(2026, 3, 1), "eafc_file_code", code, "eafc_entity_status", "2");
    }

    @Test
    void selectAddFillsTheVolumeFromTheFirstFileAndSaveLinksTheFiles() {
        DynamicObject f1 = file("R-1");
        DynamicObject f2 = file("R-2");
        Map<String, Object> params = new HashMap<>();
        params.put("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_add");
        // The order of PARAMS_IDS matters: the form's header values come from the first file.
        params.put("PARAMS_IDS", Arrays.asList(f1.getPkValue(), f2.getPkValue()));
        params.put("entityNumber", "eafc_base_bill");
        FormView parent = Host.open("eafc_voucher_mask_pop");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("eafc_voucher_volume_rep");
        p.setCustomParams(params);
        FormView view = Host.open(p, parent);

        // The values all come from f1. The org and business YB are copied, the month is "3" from
        // the March period, the file count is 2 from the two ids, the book is 1, and a volume
        // number is generated.
        assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("eafc_arcorg")).getPkValue());
        assertEquals("YB", ((DynamicObject) view.getModel().getValue("eafc_eafc_business")).getString("number"));
        assertEquals("3", view.getModel().getValue("eafc_month"));
        assertEquals(2, view.getModel().getValue("eafc_filecount"));
        assertEquals(1, view.getModel().getValue("eafc_book"));
        assertNotNull(view.getModel().getValue("eafc_eafc_volume"));
        // A monthly business shows the month field and hides the quarter field.
        assertEquals(Boolean.FALSE, view.visible.get("eafc_quarter"));
        assertEquals(Boolean.TRUE, view.visible.get("eafc_month"));

        // Save closes the view, links both files to the new volume and posts a notice on the
        // parent. The assert message prints both notification lists if the view did not close.
        Host.click(view, "btnsave");
        Object volumeId = view.getModel().getDataEntity().getPkValue();
        assertTrue(view.closed, String.valueOf(view.notifications) + parent.notifications);
        assertEquals(volumeId, Store.get("eafc_base_bill", f1.getPkValue()).get("eafc_volume_relationid"));
        assertEquals(volumeId, Store.get("eafc_base_bill", f2.getPkValue()).get("eafc_volume_relationid"));
        assertFalse(parent.notifications.isEmpty());
    }

    @Test
    void aQuarterlyReportVolumeTakesItsPeriodFromTheChosenQuarter() {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("eafc_voucher_volume_rep");
        p.setCustomParams(new HashMap<>(Map.of("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_add",
                "PARAMS_IDS", Arrays.asList(file("R-1").getPkValue()), "entityNumber", "eafc_base_bill")));
        FormView view = Host.open(p, Host.open("eafc_voucher_mask_pop"));
        // A business JB with the same category makes the quarter count. Choosing quarter 2 gives
        // the period date(2026, 4, 1), the first day of that quarter.
        Host.setValue(view, "eafc_eafc_business", save("eafc_business_type", "number", "JB", "eafc_category", business.get("eafc_category")));
        Host.setValue(view, "eafc_quarter", "2");
        assertEquals(date(2026, 4, 1), view.getModel().getValue("eafc_eafc_period"));
    }

    @Test
    void ledgerVolumeFormSavesAVolumeHoldingTheLedger() {
        DynamicObject zz = save("eafc_business_type", "number", "ZZ", "eafc_category", save("eafc_category", "number", "ZB"));
        // The ledger's business type ZZ needs its own category-edit row, just as YB does in setup.
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", zz, "eafc_paper_manage_mode", "2");
        DynamicObject ledger = save("eafc_ledger", "org", save("bos_org", "number", "H1"), "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", zz,
                "eafc_period", date(2026, 3, 1), "eafc_file_code", "ZZ-1", "eafc_data_stauts", "2");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        // The ledger case uses the eafc_voucher_volume_acc form and passes eafc_ledger as the
        // entity number. After save, the ledger row holds the volume's key.
        p.setFormId("eafc_voucher_volume_acc");
        p.setCustomParams(new HashMap<>(Map.of("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_add",
                "PARAMS_IDS", Arrays.asList(ledger.getPkValue()), "entityNumber", "eafc_ledger")));
        FormView view = Host.open(p, Host.open("eafc_voucher_mask_pop"));
        Host.click(view, "btnsave");
        assertEquals(view.getModel().getDataEntity().getPkValue(), Store.get("eafc_ledger", ledger.getPkValue()).get("eafc_volume_relationid"));
    }
}
