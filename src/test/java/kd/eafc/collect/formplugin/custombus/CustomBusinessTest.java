/*
 * Exercises the forms of a custom business bill, fpy_custom_catebus: its sort list, its edit form
 * and the view opened from the archive collect form. Setup registers business type ZDY1, named 合同,
 * whose bill and layout are fpy_custom_catebus; the tests expect the edit form's caption to carry
 * that name and the view to be opened with ZDY1 as its business number. The bill helper saves a
 * bill with one attached file. The tests then drive Host with clicks, selections and model values,
 * and check notifications, shown forms and what the store holds.
 */
package kd.eafc.collect.formplugin.custombus;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

/** The custom-business sort list and edit form. */
class CustomBusinessTest {

    @BeforeEach
    void reset() {
        // Reset comes first, so the business type saved next is the only ZDY1 row.
        Store.reset();
        save("eafc_business_type", "number", "ZDY1", "name", "合同", "eafc_billid", "fpy_custom_catebus", "fpy_layout_file", "fpy_custom_catebus");
    }

    /**
     * Saves a bill in entity status 1 and data status 3, then adds one file entry whose URL comes
     * from storing a single byte under /cb/<code>.pdf. The second save is what stores that entry,
     * since the entry is added after the first save.
     */
    private static DynamicObject bill(String code) {
        DynamicObject bill = save("fpy_custom_catebus", "billno", code, "eafc_file_code", code, "eafc_entity_status", "1",
                "eafc_source_system", "手工", "eafc_data_stauts", "3", "eafc_remove_symbol", false);
        bill.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_fileurl", kd.eafc.collect.common.Rows.file("/cb/" + code + ".pdf", new byte[]{3}));
        bill.getDynamicObjectCollection("eafc_entryfile").get(0).set("eafc_filename", code + ".pdf");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void sortListMarksPaperFilesAndOpensTheEditForm() {
        DynamicObject a = bill("HT-1");
        bill("HT-2");
        ListView list = (ListView) Host.open("fpy_custom_catebus_list");
        // Marking paper needs a selected row. With one, it sets eafc_entity_status from 1 to 2,
        // read back through eafc_base_bill by the same pk, and cancelling sets it back to 1.
        Host.itemClick(list, "eafc_identify_paper");
        assertEquals("请选择一条记录！", list.lastNotification());
        Host.selectRows(list, a.getPkValue());
        Host.itemClick(list, "eafc_identify_paper");
        assertEquals("标识成功", list.lastNotification());
        assertEquals("2", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "eafc_base_bill").getString("eafc_entity_status"));
        // No new selection is made: the row picked above stays selected for the cancel and edit
        // clicks.
        Host.itemClick(list, "eafc_cancel_paper");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "eafc_base_bill").getString("eafc_entity_status"));

        // Edit opens the bill form on the selected bill's pk.
        Host.itemClick(list, "eafc_bar_edit");
        assertEquals(a.getPkValue(), ((BillShowParameter) list.shownForms.get(0)).getPkId());
    }

    @Test
    void theSwitchHidesTheEntryColumnsAndShowsThemAgain() {
        ListView list = (ListView) Host.open("fpy_custom_catebus_list");
        // Adds a non-header entry column for the switch to act on.
        kd.bos.list.ListColumn fileName = kd.eafc.collect.common.Rows.entryFileColumn(list);
        // The first click sets the column's visibility to 0, and the second sets it to 63.
        Host.itemClick(list, "eafc_switch");
        assertEquals(0, fileName.getVisible());
        Host.itemClick(list, "eafc_switch");
        assertEquals(63, fileName.getVisible());
    }

    @Test
    void editFormShowsTheFilesAndChecksTheRequiredFieldsBeforeSaving() {
        DynamicObject a = bill("HT-3");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fpy_custom_catebus");
        p.setPkId(a.getPkValue());
        FormView form = Host.open(p, null);
        // The caption is the business type's name followed by 整理, and the attachment panel lists
        // the single file entry that bill saved.
        assertEquals("合同整理", p.getCaption());
        List<?> files = ((AttachmentPanel) form.getControl("eafc_attachmentpanelap")).getAttachmentData();
        assertEquals(1, files.size());

        // Saving before org, book type, period and file sign are filled gives a cannot-be-empty
        // notification. Once they are set, the save stores the sign and leaves a file code.
        Host.click(form, "btnsave");
        assertTrue(form.lastNotification().contains("不能为空"));
        form.getModel().setValue("eafc_arcorg", save("eafc_arc_org", "number", "O1", "name", "总部"));
        form.getModel().setValue("eafc_book_type", save("eafc_book_type", "number", "BT"));
        // Calendar months count from 0, so month 2 here is March.
        form.getModel().setValue("eafc_period", new Calendar.Builder().setDate(2026, 2, 1).build().getTime());
        form.getModel().setValue("eafc_file_sign", "采购合同");
        Host.click(form, "btnsave");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "fpy_custom_catebus");
        assertEquals("采购合同", saved.getString("eafc_file_sign"));
        // Only checks that a file code is present, not its value.
        assertFalse(saved.getString("eafc_file_code").isEmpty());
    }

    @Test
    void aBillWithoutSourceSystemOpensInTheEditFormWithItsFiles() {
        DynamicObject a = bill("HT-9");
        // A null source system must not stop the form opening with its file.
        a.set("eafc_source_system", null);
        SaveServiceHelper.save(new DynamicObject[]{a});
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fpy_custom_catebus");
        p.setPkId(a.getPkValue());
        FormView form = Host.open(p, null);
        assertEquals(1, ((AttachmentPanel) form.getControl("eafc_attachmentpanelap")).getAttachmentData().size());
    }

    @Test
    void rightViewLoadsTheArchiveNumbersNewBillsAndSavesUnderTheFocusedFileNode() {
        kd.eafc.collect.common.Rows.config("auto_custom_bill", "true");
        DynamicObject org = save("eafc_arc_org", "number", "O1", "name", "总部");
        DynamicObject book = save("eafc_book_type", "number", "BT");
        // HT-OLD is the archive that archiveId points at, and also the number the duplicate check
        // later collides with.
        DynamicObject old = save("fpy_custom_catebus", "eafc_billno", "HT-OLD", "eafc_billname", "旧合同");
        DynamicObject file = save("eafc_collect_tree", "eafc_file_name", "采购合同.pdf");
        // The child row links to the file node through eafc_parentid as a string id. Its hash H1
        // is what the saved bill's file entry must carry.
        save("eafc_collect_tree", "eafc_parentid", String.valueOf(file.getPkValue()), "eafc_archive_type", "1",
                "eafc_file_name", "附件.pdf", "eafc_file_url", "/cb/a.pdf", "eafc_file_hash", "H1");
        DynamicObject info = save("eafc_archive_info", "eafc_batch_no", "C9", "eafc_store_form", "1");
        FormView host = Host.open("eafc_archive_collect");
        // The collect form's tree goes into the page cache as JSON under root_node_key, with a
        // bill-type node whose data is the file node's pk. That node is then focused, since the
        // view saves under the focused file node.
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode(null, "1", "全部", true);
        kd.bos.entity.tree.TreeNode billNode = new kd.bos.entity.tree.TreeNode("1", "2", "采购合同", false);
        billNode.setType("bill");
        billNode.setData(file.getPkValue());
        root.addChild(billNode);
        host.getPageCache().put("root_node_key", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(root));
        ((kd.bos.form.control.TreeView) host.getControl("eafc_treeviewap")).focusNode(billNode);

        // Map.of is immutable, so it is wrapped in a HashMap to let archiveId be removed before
        // the second open.
        java.util.Map<String, Object> params = new java.util.HashMap<>(java.util.Map.of("businessNum", "ZDY1",
                "eafc_arcorg", org.getPkValue(), "eafc_book_type", book.getPkValue(), "archiveId", old.getPkValue(),
                "collectInfoPk", info.getPkValue(), "fileInfoId", file.getPkValue()));
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("fpy_custom_catebus_view");
        p.setCustomParams(params);
        FormView view = Host.open(p, host);
        // With archiveId the view loads that archive's number, and saving under it succeeds even
        // though HT-OLD already exists.
        assertEquals("HT-OLD", view.getModel().getValue("eafc_billno"), "an archive's own number is kept");
        Host.click(view, "eafc_save_buttonap");
        assertEquals("保存成功", view.lastNotification(), "an archive saves again under its own number");

        // Without archiveId the view makes a new 20-character number, and the bill name is 采购合同,
        // matching the focused node.
        params.remove("archiveId");
        p.setCustomParams(params);
        view = Host.open(p, host);
        assertEquals(20, ((String) view.getModel().getValue("eafc_billno")).length());
        assertEquals("采购合同", view.getModel().getValue("eafc_billname"));
        // Reusing HT-OLD is refused as a duplicate bill number; HT-NEW then saves.
        view.getModel().setValue("eafc_billno", "HT-OLD");
        Host.click(view, "eafc_save_buttonap");
        assertEquals("存在相同单据编号的文件，请重新设置单据编号！", view.lastNotification());
        view.getModel().setValue("eafc_billno", "HT-NEW");
        Host.click(view, "eafc_save_buttonap");
        assertEquals("保存成功", view.lastNotification());
        // The file node's eafc_file_detail_id_tag now holds the new bill's pk, and that bill's
        // first file entry carries the child row's hash H1.
        Object saved = BusinessDataServiceHelper.loadSingle(file.getPkValue(), "eafc_collect_tree").get("eafc_file_detail_id_tag");
        assertEquals("HT-NEW", BusinessDataServiceHelper.loadSingle(saved, "fpy_custom_catebus").getString("eafc_billno"));
        assertEquals("H1", BusinessDataServiceHelper.loadSingle(saved, "fpy_custom_catebus").getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filehash"));
    }
}
