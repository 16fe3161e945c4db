/*
 * Exercises the volume list opened under a parent form: adding a volume, printing box ridge and
 * cover labels, splitting a volume after a confirm, and starting the archived-list task. data()
 * rebuilds the shared rows before each test: a business type with its category, a category edit
 * row with storage period "30", an enabled org and a book type. volume() saves volumes that point
 * at those rows, so the list and its forms can resolve org, book and business from them. Each test
 * drives the list through Host in the order a user would: open, select rows, click, answer the
 * confirm.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import standin.Host;
import standin.Store;

class VolumeListTest {
    /**
     * Rebuilt by data() before every test and linked into every volume that volume() saves.
     */
    DynamicObject org;
    DynamicObject book;
    DynamicObject business;

    @BeforeEach
    void data() {
        // Clears rows from earlier tests, so every count and lookup below sees only what this test
        // saves.
        Store.reset();
        business = save("eafc_business_type", "number", "YB", "eafc_category", save("eafc_category", "number", "BB"));
        // The add form reads this storage period for the business type, which is why the new
        // volume shows "30".
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", business, "eafc_storage_period", "30");
        org = save("eafc_arc_org", "number", "O1", "enable", "1");
        book = save("eafc_book_type", "number", "01");
    }

    private FormView openList() {
        FormView parent = Host.open("eafc_voucher_mask_pop");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("eafc_volume");
        return Host.open(p, parent);
    }

    /**
     * Every volume gets the same org, book and business and status "2"; only the volume number and
     * box value vary.
     */
    private DynamicObject volume(String no, Object box) {
        return save("eafc_volume", "eafc_eafc_volume", no, "eafc_arcorg", org, "eafc_eafc_book_type", book,
                "eafc_eafc_business", business, "eafc_box", box, "eafc_volume_stauts", "2");
    }

    @Test
    void addOpensTheVolumeFormAndPrintingMakesAPdf() {
        DynamicObject v = volume("V-1", 0L);
        FormView list = openList();
        Host.itemClick(list, "eafc_add");
        FormShowParameter shown = list.lastShown();
        assertEquals("eafc_voucher_volume_rep", shown.getFormId());
        assertEquals("eafc_voucher_volume_list_add", shown.getCustomParam("PARAMS_INPUTTYPE"));
        // the new volume starts in the user's archive org and the default book, with the category's storage period
        FormView form = Host.openShown(list, "eafc_voucher_volume_rep");
        assertEquals(org.getPkValue(), ((DynamicObject) form.getModel().getValue("eafc_arcorg")).getPkValue());
        assertEquals("30", form.getModel().getValue("eafc_eafc_storage_period"));

        // Printing needs a selected row; the ridge print reports through a notification that names
        // the selected volume's number.
        Host.selectRows(list, v.getPkValue());
        Host.itemClick(list, "eafc_print_box_ridge");
        assertTrue(list.lastNotification().contains("V-1"), list.lastNotification());
        Host.itemClick(list, "eafc_print_box_cover");
        // The cover print opens a URL rather than notifying, and the URL points at a temporary
        // file.
        assertTrue(list.urls.get(0).contains("tempfile"), list.urls.toString());
    }

    @Test
    void deleteAsksFirstThenSplitsTheVolumeAndSaveListStartsTheListTask() {
        DynamicObject v = volume("V-1", 0L);
        FormView list = openList();
        Host.selectRows(list, v.getPkValue());
        // The first click only raises the confirm; nothing is deleted or dispatched until the
        // answer comes back.
        Host.itemClick(list, "eafc_confirm_delete");
        assertEquals(1, list.confirms.size());
        assertTrue(ScheduleServiceHelper.dispatched().isEmpty());
        Host.answerConfirm(list, MessageBoxResult.Yes);
        // Answering Yes removes the volume row itself from the store.
        assertNull(Store.get("eafc_volume", v.getPkValue()));

        DynamicObject v2 = volume("V-2", 0L);
        // Without the refresh the list would not show the volume saved after it was opened.
        Host.refresh(list);
        Host.selectRows(list, v2.getPkValue());
        Host.itemClick(list, "eafc_save_archivelist");
        // get(0) is the save click's task, because the earlier delete dispatched nothing.
        assertEquals("kd.eafc.collect.task.TransferArchivedListTask", ScheduleServiceHelper.dispatched().get(0).getTaskClassname());
    }

    @Test
    void aRefusedSplitShowsTheReason() {
        DynamicObject v = volume("V-1", 0L);
        // Saving the volume with this source system is what makes the split refuse; the message
        // quotes the volume number and that source.
        v.set("eafc_source_system", "移交接收");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{v});
        FormView list = openList();
        Host.selectRows(list, v.getPkValue());
        Host.itemClick(list, "eafc_confirm_delete");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("拆卷失败:[案卷号：V-1 来自移交接收，禁止拆卷。]", list.lastNotification());
    }
}
