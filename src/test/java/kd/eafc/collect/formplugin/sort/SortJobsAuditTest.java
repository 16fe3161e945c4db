/*
 * Covers the sort edit forms and the sort lists. On the edit forms it checks locks, save checks,
 * removal with its volume and log, and amounts. On the lists it checks column switching, archive
 * lists, match and volume actions, and paper marks. Every test starts from an emptied Store
 * holding one org, one book type and one business type. Vouchers are built with the voucher helper
 * and then driven through Host calls. The assertions read view state (enabled, visible, client
 * properties, notifications, last shown form) or rows fetched back from Store. Within a test the
 * calls must stay in order, because each one changes the model or selection that later steps read.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.common.Rows;
import standin.Host;
import standin.Store;

/** The sort edit forms' locks, save checks, save and amounts; the sort lists' columns, archived lists, match and paper marks. */
class SortJobsAuditTest {
    /**
     * These reference rows are rebuilt before every test, and every voucher from the helper links
     * to all three.
     */
    DynamicObject org;
    DynamicObject book;
    DynamicObject business;

    @BeforeEach
    void rows() {
        Store.reset();
        org = save("eafc_arc_org", "number", "O1", "enable", "1");
        book = save("eafc_book_type", "number", "B1");
        // The business type names eafc_voucher as its bill entity and sets eafc_fis_system to
        // true. The edit, list and match tests all use it unchanged.
        business = save("eafc_business_type", "number", "PZ", "eafc_billid", "eafc_voucher", "eafc_fis_system", true,
                "eafc_businesstype", 1, "eafc_storage_period", "1", "eafc_category", save("eafc_category", "number", "KJ"));
    }

    /** A March voucher with one file collected as the type says. */
    private DynamicObject voucher(String source, String collectType, Object... more) {
        // The default pairs come first and the pairs in more are appended after them. Tests use
        // more both to add fields and to give eafc_data_stauts another value.
        List<Object> kv = new ArrayList<>(Arrays.asList("eafc_arcorg", org, "eafc_book_type", book, "eafc_business", business,
                "eafc_data_stauts", "2", "eafc_source_system", source, "eafc_entity_status", "1", "eafc_remove_symbol", false,
                "eafc_vouchernum", "1", "eafc_period", VolumeBillTest.date(2026, 3, 1)));
        kv.addAll(Arrays.asList(more));
        DynamicObject v = save("eafc_voucher", kv.toArray());
        DynamicObject file = v.getDynamicObjectCollection("eafc_entryfile").addNew();
        file.set("eafc_fileurl", "/files/a.pdf");
        file.set("eafc_filename", "a.pdf");
        file.set("eafc_code", "u-0");
        // The collect type is the one value a caller sets on the file row. The online-file test
        // uses it to tell "1" from "2".
        file.set("fpy_collect_type", collectType);
        file.set("eafc_file_updatetime", new Date());
        // The voucher is saved twice: once to get a key, and once more to persist the file row
        // added afterwards.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{v});
        return v;
    }

    private static FormView edit(DynamicObject v) {
        return kd.eafc.collect.common.Rows.open("eafc_voucher_sort_file", v.getPkValue());
    }

    private static DynamicObject stored(DynamicObject v) {
        // The voucher, and also the bank receipt, is read back by primary key under the
        // eafc_base_bill entity, not under its own entity.
        return Store.get("eafc_base_bill", v.getPkValue());
    }

    private static Object visible(FormView list, String column) {
        // The helper finds the first list column whose listFieldKey matches and returns its
        // visible value. get() on the empty Optional throws when no column has that key, which
        // fails the test.
        return ((BillList) list.getControl("billlistap")).getListFieldsControlColumns().stream()
                .filter(c -> column.equals(c.get("listFieldKey"))).findFirst().get().get("visible");
    }

    private static Object buttons(FormView view) {
        // The helper reads the visible flags string of the first entry in the panel's
        // eafc_attachmentpanelap.v client property, such as "1111" or "1100".
        return ((List<Map<String, Object>>) view.clientProperties.get("eafc_attachmentpanelap.v")).get(0).get("visible");
    }

    @Test
    void anOnlineFileIsLockedExceptItsUploadedAttachmentsUntilTheSettingAllowsEditing() {
        // For an online voucher, the archive tab is disabled while the panel stays enabled.
        // Collect type "2" gives the flags "1111" and type "1" gives "1100".
        FormView uploaded = edit(voucher("在线", "2"));
        assertEquals(Boolean.FALSE, uploaded.enabled.get("eafc_tab_archive"));
        assertEquals(Boolean.TRUE, uploaded.enabled.get("eafc_attachmentpanelap"));
        assertEquals("1111", buttons(uploaded));
        assertEquals("1100", buttons(edit(voucher("在线", "1"))));

        // Once the config allows editing, the archive tab gets no enabled entry at all (null). A
        // voucher with eafc_inspect_status "3" still gets its toolbar disabled.
        Rows.config("eafc_online_allow_edit", "true");
        assertNull(edit(voucher("在线", "1")).enabled.get("eafc_tab_archive"));
        assertEquals(Boolean.FALSE, edit(voucher("在线", "1", "eafc_inspect_status", "3")).enabled.get("eafc_toolbarap"));
    }

    @Test
    void saveRefusesAMissingRemovalReasonADuplicateFileCodeAndARepeatedFileThenSetsTheSignStatus() {
        // This voucher exists only to hold file code F-1, sign S and unique id U-1, which the
        // edited voucher then collides with.
        voucher("手工", "2", "eafc_file_code", "F-1", "eafc_file_sign", "S", "eafc_uniqueid", "U-1");
        DynamicObject v = voucher("手工", "2");
        FormView view = edit(v);
        // The checks fire in this order: removal reason first, then duplicate file code, then
        // repeated unique id. None of the refused saves stores the code, so it stays null until
        // the last save.
        Host.setValue(view, "eafc_remove_symbol", true);
        Host.click(view, "btnsave");
        assertEquals("移除原因不能为空", view.lastNotification());

        Host.setValue(view, "eafc_remove_symbol", false);
        Host.setValue(view, "eafc_file_code", "F-1");
        Host.setValue(view, "eafc_file_sign", "S");
        Host.click(view, "btnsave");
        assertEquals("当前组织和账簿类型下存在相同的文件编码", view.lastNotification());

        Host.setValue(view, "eafc_file_code", "F-2");
        Host.setValue(view, "eafc_uniqueid", "U-1");
        Host.click(view, "btnsave");
        assertEquals("已存在重复数据，不能新增", view.lastNotification());
        assertNull(stored(v).getString("eafc_file_code"));

        // With a fresh unique id the save goes through, storing F-2 and setting eafc_sign_status
        // to "2".
        Host.setValue(view, "eafc_uniqueid", "U-2");
        Host.click(view, "btnsave");
        assertEquals("F-2", stored(v).getString("eafc_file_code"));
        assertEquals("2", stored(v).getString("eafc_sign_status"));
    }

    @Test
    void savingARemovedFileRenamesItsFileTakesItOutOfItsVolumeAndLogsTheSave() {
        // The volume holds this one voucher through eafc_volume_relationid, with a file count of
        // 1.
        DynamicObject volume = save("eafc_volume", "eafc_eafc_volume", "V-1", "eafc_volume_stauts", "2", "eafc_filecount", 1);
        DynamicObject v = voucher("手工", "2", "eafc_data_stauts", "3", "eafc_volume_relationid", volume.getPkValue());
        FormView view = edit(v);
        ((AttachmentPanel) view.getControl("eafc_attachmentpanelap")).getAttachmentData().get(0).put("name", "renamed.pdf");
        Host.setValue(view, "eafc_remove_symbol", true);
        Host.setValue(view, "eafc_remove_reason", "duplicate");
        Host.click(view, "btnsave");

        DynamicObject saved = stored(v);
        assertEquals("renamed.pdf", saved.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filename"));
        // Saving as removed gives data status "11" and a volume relation id of 0, and writes one
        // behavior log with eafc_behavior "3".
        assertEquals("11", saved.getString("eafc_data_stauts"));
        assertEquals(0L, saved.getLong("eafc_volume_relationid"));
        DynamicObject log = Store.select("fpy_behavior_log", new QFilter[0]).get(0);
        assertEquals("3", log.getString("eafc_behavior"));
    }

    /**
     * Row -1 is passed to read a header field such as a total.
     */
    private static double amount(FormView view, String key, int row) {
        return ((BigDecimal) view.getModel().getValue(key, row)).doubleValue();
    }

    @Test
    void ratesAndAmountsGiveTheLocalAmountsAndTotalsAndTheBookGivesTheBaseCurrency() {
        FormView view = edit(voucher("手工", "2"));
        // Worked numbers. Row 0 has debit 10 and no row rate, so it uses the header fpy_rate 7:
        // debit local is 10 × 7 = 70. Row 1 has its own rate 2 and credit 5: credit local is 5 × 2
        // = 10, and the header credit total is also 10.
        view.getModel().batchCreateNewEntryRow("eafc_entryentity", 2);
        Host.setValue(view, "eafc_debit", new BigDecimal("10"), 0);
        Host.setValue(view, "fpy_rate", new BigDecimal("7"));
        Host.setValue(view, "rate", new BigDecimal("2"), 1);
        Host.setValue(view, "eafc_credit", new BigDecimal("5"), 1);
        assertEquals(70, amount(view, "eafc_debit_loc", 0), 1e-9);
        assertEquals(10, amount(view, "eafc_credit_loc", 1), 1e-9);
        assertEquals(10, amount(view, "eafc_total_credit_loc", -1), 1e-9);

        // Switching to a book type whose basecurrency is USD fills eafc_basecurrency with that
        // currency.
        DynamicObject usd = save("bd_currency", "number", "USD");
        Host.setValue(view, "eafc_book_type", save("eafc_book_type", "number", "B2", "basecurrency", usd).getPkValue());
        assertEquals(usd.getPkValue(), ((DynamicObject) view.getModel().getValue("eafc_basecurrency")).getPkValue());
    }

    @Test
    void theVoucherListOpensOnSortedFilesWithBusinessColumnsSwitchesToArchiveColumnsMatchesAndAppointsAVolume() {
        // Only the status "2" voucher is listed at first. The second voucher, with status "5",
        // stays out of the sorted view.
        DynamicObject v = voucher("手工", "2");
        voucher("手工", "2", "eafc_data_stauts", "5");
        FormView list = SortListTest.openList("eafc_voucher");
        assertEquals(List.of(v.getPkValue()), Arrays.asList(((kd.bos.mvc.list.ListView) list).getCurrentListAllRowCollection().getPrimaryKeyValues()));
        // The visible values 63 and 0 are compared exactly as returned. The switch swaps which of
        // the two columns carries 63, and it hides eafc_show_item.
        assertEquals(63, visible(list, "eafc_vouchernum"));
        assertEquals(0, visible(list, "eafc_file_code"));

        Host.itemClick(list, "eafc_switch");
        assertEquals(0, visible(list, "eafc_vouchernum"));
        assertEquals(63, visible(list, "eafc_file_code"));
        assertEquals(Boolean.FALSE, list.visible.get("eafc_show_item"));

        // Both actions work on the current selection. addmatch passes the ids in voucherIds, and
        // appoint_volume passes an input type and the entity number.
        Host.selectRows(list, v.getPkValue());
        Host.operate(list, "addmatch", null);
        assertEquals("eafc_voucher_match", list.lastShown().getFormId());
        assertEquals(v.getPkValue(), ((Object[]) list.lastShown().getCustomParam("voucherIds"))[0]);
        Host.operate(list, "appoint_volume", null);
        assertEquals("eafc_voucher_volume_select_list", list.lastShown().getCustomParam("PARAMS_INPUTTYPE"));
        assertEquals("eafc_voucher", list.lastShown().getCustomParam("entityNumber"));
    }

    @Test
    void saveListStartsTheListTaskSkipsListedFilesAndDeleteListDropsTheWholeList() {
        save("eafc_archive_manager_type", "number", "M1", "eafc_combofield", "1");
        DynamicObject a = voucher("手工", "2");
        DynamicObject b = voucher("手工", "2");
        FormView list = SortListTest.openList("eafc_voucher");
        Host.selectRows(list, a.getPkValue());
        // The first list save starts the background task, reports it, and creates one
        // eafc_archived_file row.
        Host.itemClick(list, "eafc_save_archivelist");
        assertEquals("转存清册任务将在后台执行,请到档案检索中刷新数据查看", list.lastNotification());
        assertEquals(1, Store.select("eafc_archived_file", new QFilter[0]).size());

        // Saving the list again for the same row asks for confirmation. After Yes it reports that
        // every selected row already has a list, and it creates nothing.
        Host.selectRows(list, a.getPkValue());
        Host.itemClick(list, "eafc_save_archivelist");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("所有选中数据均已生成清册，无需重复生成", list.lastNotification());

        // b gets its own list, so there are two rows. Deleting a's list after the confirm leaves
        // one row and sets a's eafc_ifgen_list to false.
        Host.selectRows(list, b.getPkValue());
        Host.itemClick(list, "eafc_save_archivelist");
        Host.selectRows(list, a.getPkValue());
        Host.itemClick(list, "eafc_delete_archivelist");
        assertEquals("关联该清册的数据会同步删除清册记录，是否继续操作？", list.confirms.get(0).message);
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("删除清册成功", list.lastNotification());
        assertEquals(1, Store.select("eafc_archived_file", new QFilter[0]).size());
        assertEquals(Boolean.FALSE, stored(a).get("eafc_ifgen_list"));
    }

    @Test
    void theAccountsListEditsMarksPaperSwitchesColumnsAndMatches() {
        DynamicObject receipt = save("eafc_bank_receipt", "eafc_arcorg", org, "eafc_book_type", book, "eafc_data_stauts", "2",
                "eafc_source_system", "手工", "eafc_entity_status", "1");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("eafc_receipt_sort_file");
        // The receipt list is opened as a bos_list on eafc_receipt_sort_file, with a parent view
        // opened on eafc_voucher_mask_pop.
        FormView list = Host.open(p, Host.open("eafc_voucher_mask_pop"));
        Host.selectRows(list, receipt.getPkValue());
        Host.itemClick(list, "eafc_bar_edit");
        assertEquals("eafc_receipt_sort_file", list.lastShown().getFormId());
        assertEquals(receipt.getPkValue(), ((BillShowParameter) list.lastShown()).getPkId());

        // Both marks act on the selection still held from the edit click. Identify sets
        // eafc_entity_status to "2", and cancel sets it back to "1".
        Host.itemClick(list, "eafc_identify_paper");
        assertEquals("标识成功", list.lastNotification());
        assertEquals("2", stored(receipt).getString("eafc_entity_status"));
        Host.itemClick(list, "eafc_cancel_paper");
        assertEquals("1", stored(receipt).getString("eafc_entity_status"));

        Host.itemClick(list, "eafc_switch");
        assertEquals(63, visible(list, "eafc_file_code"));

        Host.selectRows(list, receipt.getPkValue());
        Host.operate(list, "addmatch", null);
        assertEquals("eafc_voucher_match", list.lastShown().getFormId());
        assertEquals(receipt.getPkValue(), ((Object[]) list.lastShown().getCustomParam("voucherIds"))[0]);
    }

    @Test
    void theAccountsListSwitchShowsTheHiddenEntryColumnsAgain() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("eafc_receipt_sort_file");
        kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) Host.open(p, Host.open("eafc_voucher_mask_pop"));
        // The same column object is read after each click, and two switches take it from 0 back to
        // 63. So on this list the switch toggles the entry columns rather than setting them.
        kd.bos.list.ListColumn fileName = Rows.entryFileColumn(list);
        Host.itemClick(list, "eafc_switch");
        assertEquals(0, fileName.getVisible());
        Host.itemClick(list, "eafc_switch");
        assertEquals(63, fileName.getVisible());
    }
}
