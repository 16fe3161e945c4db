/*
 * Tests the manual volume form, which groups vouchers that are not yet in a volume into volumes.
 * The setup saves a PZ business type whose category setting holds a storage period of 30, plus an
 * org and a book. voucher() saves status-"2" vouchers with relation id 0 and inspect status "1",
 * dated the first of a month. Opening with the focus org and book id fills one entry row per month
 * and voucher type, and btnok builds one volume per row. btnok builds nothing when a voucher
 * inside a row's number range failed inspection.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static kd.eafc.collect.formplugin.sort.VolumeBillTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

class ManualVolumeTest {
    DynamicObject org;
    DynamicObject book;

    @BeforeEach
    void data() {
        Store.reset();
        DynamicObject category = save("eafc_category", "number", "KJ");
        DynamicObject pz = save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_category", category);
        // Links the storage period "30" to the PZ type; the form shows it in eafc_storage_period.
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", pz,
                "eafc_storage_period", "30");
        org = save("eafc_arc_org", "number", "O1", "name", "Org1", "enable", "1", "eafc_type", "2");
        book = save("eafc_book_type", "number", "B1", "name", "Book 1");
    }

    private void voucher(String type, String num, int month) {
        // Relation id 0 with status "2" is the state the form lists. After OK, every listed
        // voucher reads status "3".
        save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_data_stauts", "2",
                "eafc_volume_relationid", 0L, "eafc_period", date(2026, month, 1), "eafc_voucher_type", type,
                "eafc_vouchernum", num, "eafc_inspect_status", "1");
    }

    @Test
    void openListsUnassignedVouchersByPeriodAndTypeAndOkBuildsOneVolumeARow() {
        // Five vouchers make three rows: March 记 with 7, 8 and 9, March 收 with 1, and April 记 with
        // 1.
        voucher("记", "7", 3);
        voucher("记", "8", 3);
        voucher("记", "9", 3);
        voucher("收", "1", 3);
        voucher("记", "1", 4);
        Map<String, Object> params = new HashMap<>();
        params.put("NEW_FORM_FOCUS_ORG", org.getPkValue());
        params.put("eafc_book_type.id", book.getPkValue());
        FormView view = Host.open("eafc_manual_volume", params);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("eafc_entryentity");
        assertEquals(3, rows.size());
        DynamicObject march = rows.stream().filter(r -> "记".equals(r.getString("eafc_voucher_type"))
                && "3".equals(r.getString("eafc_account_month"))).findFirst().get();
        // A row's range runs from its lowest number to its highest, here 7 to 9.
        assertEquals("7", march.getString("eafc_voucher_start"));
        assertEquals("9", march.getString("eafc_voucher_end"));
        assertEquals("30", view.getModel().getValue("eafc_storage_period"));

        Host.click(view, "btnok");
        // The notifications serve as the failure message, so a refused OK shows why.
        assertTrue(view.closed, view.notifications.toString());
        List<DynamicObject> volumes = Store.select("eafc_volume", new QFilter[0]);
        assertEquals(3, volumes.size());
        List<DynamicObject> linked = Store.select("eafc_voucher", new QFilter[]{new QFilter("eafc_data_stauts", "=", "3")});
        assertEquals(5, linked.size());
        // The name joins the org name, year and month, and business type name: "Org1", "2026年3月"
        // and "记账凭证".
        DynamicObject marchVolume = volumes.stream().filter(v -> "Org12026年3月记账凭证".equals(v.getString("eafc_volume_name"))).findFirst().get();
        // The March volume's three vouchers are found through eafc_base_bill by their relation id.
        assertEquals(3, Store.select("eafc_base_bill", new QFilter[]{new QFilter("eafc_volume_relationid", "=", marchVolume.getPkValue())}).size());
    }

    @Test
    void okBuildsNoVolumeWhenAVoucherInsideARangeFromNineToTenFailedInspection() {
        // 记-9 and 记-10 form the range 9 to 10. 记-10 has inspect status "0", so OK refuses every
        // row and no volume is saved.
        voucher("记", "记-9", 3);
        save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_data_stauts", "2", "eafc_volume_relationid", 0L,
                "eafc_period", date(2026, 3, 1), "eafc_voucher_type", "记", "eafc_vouchernum", "记-10", "eafc_inspect_status", "0");
        FormView view = Host.open("eafc_manual_volume", new HashMap<>(Map.of("NEW_FORM_FOCUS_ORG", org.getPkValue(), "eafc_book_type.id", book.getPkValue())));
        Host.click(view, "btnok");
        assertEquals("存在检测不通过的文件。", view.lastNotification());
        assertTrue(Store.select("eafc_volume", new QFilter[0]).isEmpty());
    }
}
