/*
 * Tests the volume rep form's buttons, the volume list's jobs, the manual-number pickers, scan
 * search and two volume operations. data() clears Store and seeds business type YB, whose
 * eafc_category_edit row has paper manage mode "1", an enabled archive org of type "2", and book
 * B1. file() and volume() save eafc_voucher and eafc_volume rows in that org, book and business
 * for March 2026. bill() opens the rep form under a mask parent, and list() opens the volume list
 * with one row selected. Assertions reread rows by pk through stored(), so they see what was saved
 * rather than the objects the test holds.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static kd.eafc.collect.formplugin.sort.VolumeBillTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

/** Volume form buttons, volume list jobs, manual volume pickers, scan search, volume ops. */
class VolumeJobsAuditTest {
    /**
     * Rebuilt by data() before each test and shared by the helpers below.
     */
    DynamicObject org;
    DynamicObject book;
    DynamicObject yb;

    @BeforeEach
    void data() {
        Store.reset();
        DynamicObject bb = save("eafc_category", "number", "BB");
        yb = save("eafc_business_type", "number", "YB", "eafc_category", bb);
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", yb, "eafc_paper_manage_mode", "1");
        org = save("eafc_arc_org", "number", "O1", "enable", "1", "eafc_type", "2");
        book = save("eafc_book_type", "number", "B1");
    }

    /**
     * volumeId 0L leaves the file unlinked. status goes to eafc_data_stauts and inspect to
     * eafc_inspect_status, while entity status is always "2".
     */
    private DynamicObject file(Object volumeId, String status, String inspect) {
        return save("eafc_voucher", "org", org, "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", yb, "eafc_period", date(2026, 3, 1),
                "eafc_volume_relationid", volumeId, "eafc_data_stauts", status,
                "eafc_inspect_status", inspect, "eafc_entity_status", "2");
    }

    /**
     * Year 2026, month "3" and period 1 March match the files from file().
     */
    private DynamicObject volume(String status) {
        return save("eafc_volume", "eafc_arcorg", org, "eafc_eafc_book_type", book, "eafc_eafc_business", yb, "eafc_volume_stauts", status, "eafc_year", date(2026, 1, 1),
                "eafc_month", "3", "eafc_eafc_period", date(2026, 3, 1));
    }

    /**
     * type is appended to the input-type prefix, so "select_add" gives
     * eafc_voucher_volume_select_add. more is read in key/value pairs with each key cast to
     * String; an odd length makes more[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static FormView bill(String type, Object fileId, Object... more) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("eafc_voucher_volume_rep");
        p.setCustomParams(new java.util.HashMap<>(Map.of("PARAMS_INPUTTYPE", "eafc_voucher_volume_" + type,
                "PARAMS_IDS", List.of(fileId), "entityNumber", "eafc_base_bill")));
        for (int i = 0; i < more.length; i += 2) {
            p.setCustomParam((String) more[i], more[i + 1]);
        }
        return Host.open(p, Host.open("eafc_voucher_mask_pop"));
    }

    /**
     * Saves the whole row, so any field set on it beforehand is stored in the same call.
     */
    private static void update(DynamicObject row, String key, Object value) {
        row.set(key, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject stored(String entity, DynamicObject row) {
        return Store.get(entity, row.getPkValue());
    }

    @Test
    void changesSetPeriodAndSelectorAndSaveRefusesFailedInspections() {
        // The file's inspect status is "0". Saving is refused with a notice and no volume row is
        // written. Changing the month to "5" moves the period to date(2026, 5, 1).
        FormView view = bill("select_add", file(0L, "2", "0").getPkValue());
        Host.setValue(view, "eafc_month", "5");
        assertEquals(date(2026, 5, 1), view.getModel().getValue("eafc_eafc_period"));
        Host.click(view, "btnsave");
        assertEquals("存在检测不通过的文件。", view.lastNotification());
        assertTrue(Store.select("eafc_volume", new QFilter[0]).isEmpty());
        // JB has no category or category_edit row; choosing it shows quarter and hides month, the
        // reverse of YB.
        Host.setValue(view, "eafc_eafc_business", save("eafc_business_type", "number", "JB"));
        assertEquals(Boolean.TRUE, view.visible.get("eafc_quarter"));
        assertEquals(Boolean.FALSE, view.visible.get("eafc_month"));
    }

    @Test
    void saveToVolumeLinksTheFilesToTheChosenVolume() {
        DynamicObject target = volume("2");
        DynamicObject f = file(0L, "2", "1");
        // In select-list mode the form lists volumes. Saving with target selected closes the view
        // and links the file.
        FormView view = bill("select_list", f.getPkValue());
        Host.selectListRows(view, "eafc_billlistap", target.getPkValue());
        Host.itemClick(view, "eafc_savevolume_btn");
        assertTrue(view.closed);
        assertEquals(target.getPkValue(), stored("eafc_base_bill", f).get("eafc_volume_relationid"));
    }

    @Test
    void scanSaveTakesScanRowsOffThePageAndMarksVouchersPaper() {
        DynamicObject f = file(0L, "2", "1");
        // The entity status is changed to "1" first, so ending at "2" proves the scan save set it.
        update(f, "eafc_entity_status", "1");
        DynamicObject scan = save("eafc_scan_voucher", "eafc_voucher_id", f.getPkValue(), "eafc_billid", " ", "eafc_page_id", "P");
        // The scanVolume and selectScanIds params make the save work on the listed scan rows,
        // which end with an emptied page id.
        FormView view = bill("select_add", f.getPkValue(), "scanVolume", true, "selectScanIds", List.of(scan.getPkValue()));
        Host.click(view, "btnsave");
        assertEquals("", stored("eafc_scan_voucher", scan).getString("eafc_page_id"));
        assertEquals("2", stored("eafc_voucher", f).getString("eafc_entity_status"));
    }

    private static FormView list(DynamicObject volume) {
        FormView list = SortListTest.openList("eafc_volume");
        Host.selectRows(list, volume.getPkValue());
        return list;
    }

    @Test
    void editOpensVolumeFormWhoseButtonsOpenDealAndMaskForms() {
        DynamicObject v = volume("2");
        FormView list = list(v);
        // Edit opens the rep form for the selected volume. Its volume button requests the deal
        // form with that volume's pk. Its mask button opens the mask dialog, and whatever text is
        // confirmed there is stored in eafc_maskmsg after a fixed prefix.
        Host.itemClick(list, "eafc_edit");
        FormView form = Host.openShown(list, "eafc_voucher_volume_rep");
        Host.itemClick(form, "eafc_volume_btn");
        assertEquals("eafc_voucher_deal", form.lastShown().getFormId());
        assertEquals(List.of(v.getPkValue()), form.lastShown().getCustomParam("PARAMS_VOLUMEIDS"));
        Host.itemClick(form, "eafc_mask_btn");
        FormView mask = Host.openShown(form, "eafc_voucher_mask_pop");
        Host.setValue(mask, "eafc_textfield", "page 3");
        Host.click(mask, "btnok");
        assertEquals("其他：page 3", form.getModel().getValue("eafc_maskmsg"));
    }

    @Test
    void aSavedVolumeBoxPrintsTheNumberRangeOfItsFiles() {
        // Two files get codes J0101 and J0150 with serials 1 and 2. After the volume form is
        // saved, the box print range runs from the serial-1 code to the serial-2 code: "自
        // J0101号至J0150 号".
        DynamicObject v = volume("2");
        String[] numbers = {"J0101", "J0150"};
        for (int i = 0; i < numbers.length; i++) {
            DynamicObject f = file(v.getPkValue(), "3", "1");
            // Set without its own save; the update call below stores the code together with the
            // serial.
            f.set("eafc_file_code", numbers[i]);
            update(f, "eafc_volume_serial_no", i + 1);
        }
        FormView list = list(v);
        Host.itemClick(list, "eafc_edit");
        Host.click(Host.openShown(list, "eafc_voucher_volume_rep"), "btnsave");
        assertEquals("自 J0101号至J0150 号", Host.print("eafc_volume_box_prt", v.getPkValue()).main.get(0).getField("eafc_billnumrange").getValue());
    }

    @Test
    void volumeLinkAndOpOpenTheTreeAndArchiveOpensRegisterForm() {
        DynamicObject v = volume("2");
        DynamicObject f = file(v.getPkValue(), "3", "1");
        FormView list = list(v);
        // The item click, the hyperlink on row 0's eafc_eafc_volume column and the zu_volume_opt
        // operation each open the tree form for v, which gives the count of 3.
        Host.itemClick(list, "eafc_volume");
        Host.hyperLinkClick(list, "billlistap", "eafc_eafc_volume", 0);
        Host.operate(list, "zu_volume_opt", OperateOption.create());
        assertEquals(3, list.shownForms.stream().filter(p -> "eafc_voucher_tree_dyform".equals(p.getFormId())
                && v.getPkValue().equals(p.getCustomParam("CUS_ID"))).count());

        // Archive passes the pks of the volume's files as IDS.
        Host.itemClick(list, "eafc_archive");
        assertEquals("eafc_rs_process", list.lastShown().getFormId());
        assertEquals(List.of(f.getPkValue()), list.lastShown().getCustomParam("IDS"));
    }

    @Test
    void boxButtonsOpenBoxFormsAndUnbindAndRemoveStorageReset() {
        // boxed is tied to a box for the unbind step. v has status "8" and holds one file with
        // data status "5".
        DynamicObject box = save("eafc_voucher_soft_box");
        DynamicObject boxed = volume("2");
        update(boxed, "eafc_box", box.getPkValue());
        DynamicObject v = volume("8");
        DynamicObject f = file(v.getPkValue(), "5", "1");
        FormView list = list(v);
        Host.itemClick(list, "eafc_load_new_box");
        // The file ids arrive as an Object[], so they are wrapped in a List to compare.
        assertEquals(List.of(f.getPkValue()), List.of((Object[]) list.lastShown().getCustomParam("volumeRelationBillIds")));
        Host.itemClick(list, "eafc_load_specified_box");
        assertEquals("eafc_voucher_box_edit", ((ListShowParameter) list.lastShown()).getBillFormId());

        // Removing storage resets both the file's entity status and the volume's
        // eafc_eafc_eafc_entity_status to "1".
        Host.itemClick(list, "eafc_remove_storage");
        assertEquals("移除成功", list.lastNotification());
        assertEquals("1", stored("eafc_base_bill", f).getString("eafc_entity_status"));
        assertEquals("1", stored("eafc_volume", v).getString("eafc_eafc_eafc_entity_status"));

        Host.selectRows(list, boxed.getPkValue());
        Host.itemClick(list, "eafc_unbind_box");
        assertEquals("解绑档案盒成功", list.lastNotification());
        // Unbinding sets eafc_box to 0 rather than clearing it.
        assertEquals(0L, stored("eafc_volume", boxed).getLong("eafc_box"));
    }

    @Test
    void reverseArchiveAsksInTheDialogThenReversesTheVolumeAndItsFiles() {
        DynamicObject v = volume("8");
        DynamicObject f = file(v.getPkValue(), "5", "1");
        FormView list = list(v);
        Host.itemClick(list, "eafc_bar_reverse_archive");
        // Nothing is reversed until btnok is clicked in the dialog. The volume then goes from "8"
        // to "2" and its file from "5" to "3".
        Host.click(Host.openShown(list, "eafc_reverse_dialog"), "btnok");
        assertEquals("2", stored("eafc_volume", v).getString("eafc_volume_stauts"));
        assertEquals("3", stored("eafc_base_bill", f).getString("eafc_data_stauts"));
    }

    @Test
    void deleteListAsksThenDeletesTheVolumesArchivedLists() {
        DynamicObject v = volume("8");
        FormView list = list(v);
        DynamicObject archived = save("fpy_archived_list");
        // The link row ties the volume to the archived list, and the file row hangs off the same
        // list, so deleting must follow both links.
        save("eafc_archived_volume", "eafc_volumeid", v.getPkValue(), "eafc_archivedlistid", archived.getPkValue());
        save("eafc_archived_file", "eafc_archivedlistid", archived.getPkValue());
        update(v, "eafc_ifgen_list", true);
        Host.itemClick(list, "eafc_delete_archivelist");
        // The delete only runs after the confirm is answered Yes. It empties all three entities
        // and clears eafc_ifgen_list.
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("删除清册成功", list.lastNotification());
        for (String entity : new String[]{"fpy_archived_list", "eafc_archived_volume", "eafc_archived_file"}) {
            assertTrue(Store.select(entity, new QFilter[0]).isEmpty());
        }
        assertEquals(false, stored("eafc_volume", v).getBoolean("eafc_ifgen_list"));
    }

    @Test
    void manualNumberFieldsOpenThePickerAndTakeItsChoice() {
        // Business PZ under category KJ, with book number "01", backs the manual form. The two
        // unlinked 记 vouchers, 7 and 8, are what the picker can offer.
        DynamicObject pz = save("eafc_business_type", "number", "PZ", "eafc_category", save("eafc_category", "number", "KJ"));
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", pz);
        update(book, "number", "01");
        for (String num : new String[]{"7", "8"}) {
            save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_data_stauts", "2", "eafc_volume_relationid", 0L,
                    "eafc_period", date(2026, 3, 1), "eafc_voucher_type", "记", "eafc_vouchernum", num);
        }
        // The form is opened with the focus org and book id. Row 0 must be clicked first, because
        // the start button reads that row's voucher type 记.
        FormView view = Host.open("eafc_manual_volume", Map.of("NEW_FORM_FOCUS_ORG", org.getPkValue(), "eafc_book_type.id", book.getPkValue()));
        Host.entryRowClick(view, "eafc_entryentity", 0);
        Host.click(view, "eafc_voucher_start");
        assertEquals("eafc_manual_select_vou", view.lastShown().getFormId());
        assertEquals("记", view.lastShown().getCustomParam("type"));
        // The picker returns JSON whose eafc_vouchernum fills the start field. The end picker then
        // receives that start as startnum.
        Host.closeShown(view, "eafc_manual_select_vou", JSONObject.parseObject("{\"eafc_vouchernum\":\"8\"}"));
        assertEquals("8", view.getModel().getValue("eafc_voucher_start", 0));
        Host.click(view, "eafc_voucher_end");
        assertEquals("8", view.lastShown().getCustomParam("startnum"));
    }

    @Test
    void scanSearchKeepsTheScannedVoucherForThePageAndListsIt() {
        DynamicObject v = save("eafc_voucher", "eafc_arcorg", org, "eafc_data_stauts", "2", "eafc_uniqueid", "777", "eafc_vouchernum", "9");
        FormView view = Host.open("eafc_scan_volume");
        Host.setValue(view, "fpy_radiogroupfield", "voucher");
        // Searching 777 in voucher mode saves a scan row that holds the voucher id as a string and
        // this view's page id, then shows the scan list.
        Host.search(view, "fpy_searchap", "777", List.of());
        DynamicObject scanned = Store.select("eafc_scan_voucher", new QFilter[0]).get(0);
        assertEquals(v.getString("id"), scanned.getString("eafc_voucher_id"));
        assertEquals(view.getPageId(), scanned.getString("eafc_page_id"));
        assertEquals("eafc_scan_voucher", ((ListShowParameter) view.lastShown()).getBillFormId());
    }

    @Test
    void aScanThatFindsTwoVouchersNumbersThemOneAndTwo() {
        // Both vouchers share scan bill number S1. The two scan rows get serials 1 and 2, compared
        // as a set so their order is not tested.
        save("eafc_voucher", "eafc_arcorg", org, "eafc_data_stauts", "2", "eafc_scanbillno", "S1");
        save("eafc_voucher", "eafc_arcorg", org, "eafc_data_stauts", "2", "eafc_scanbillno", "S1");
        FormView view = Host.open("eafc_scan_volume");
        Host.setValue(view, "fpy_radiogroupfield", "voucher");
        Host.search(view, "fpy_searchap", "S1", List.of());
        assertEquals(Set.of(1, 2), Store.select("eafc_scan_voucher", new QFilter[0]).stream()
                .map(s -> s.getInt("eafc_volume_serial_no")).collect(Collectors.toSet()));
    }

    @Test
    void inspectionAndQuickReverseArchiveRunOnTheVolumes() {
        DynamicObject v = volume("8");
        // four_inspect sets the check status to "1". quick_reverse_archive is given the same row
        // twice and still leaves the volume with status "2".
        OperationServiceHelper.executeOperate("four_inspect", "eafc_volume", new DynamicObject[]{v}, null);
        assertEquals("1", stored("eafc_volume", v).getString("eafc_eafc_check_status"));
        OperationServiceHelper.executeOperate("quick_reverse_archive", "eafc_volume", new DynamicObject[]{v, v}, null);
        assertEquals("2", stored("eafc_volume", v).getString("eafc_volume_stauts"));
    }
}
