/*
 * Drives the voucher sort-file edit form through Host and checks the results in Store. Each test
 * saves a March 2026 voucher that already has one file row, then opens eafc_voucher_sort_file on
 * that voucher's primary key. It checks whether the attachment panel is enabled and what it lists.
 * The upload test attaches a file, then detaches one, then saves, and each step is checked before
 * the next one runs.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static kd.eafc.collect.formplugin.sort.VolumeBillTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

class SortEditTest {

    @BeforeEach
    void reset() {
        // Clearing Store before each test keeps rows saved by earlier tests out of the form's
        // data.
        Store.reset();
    }

    /**
     * Status and source are the only inputs, and the tests vary them to decide whether the panel
     * is locked. The org, book type and business type (with its category) are saved fresh through
     * Rows.save on every call.
     */
    private static DynamicObject voucher(String status, String source) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("eafc_voucher");
        v.set("eafc_data_stauts", status);
        v.set("eafc_source_system", source);
        v.set("eafc_period", date(2026, 3, 5));
        v.set("eafc_remove_symbol", false);
        v.set("eafc_arcorg", save("eafc_arc_org", "number", "O1"));
        v.set("eafc_book_type", save("eafc_book_type", "number", "B1"));
        v.set("eafc_business", save("eafc_business_type", "number", "PZ", "eafc_category", save("eafc_category", "number", "KJ")));
        // This preset row is what the panel lists as old.pdf. The upload test later detaches it by
        // its uid, u-old.
        DynamicObject file = v.getDynamicObjectCollection("eafc_entryfile").addNew();
        file.set("eafc_fileurl", "/manual/old.pdf");
        file.set("eafc_filename", "old.pdf");
        file.set("eafc_code", "u-old");
        file.set("eafc_file_updatetime", new Date());
        // The voucher is saved again after the entry row is added, so the form opened by key loads
        // the file row too.
        SaveServiceHelper.save(new DynamicObject[]{v});
        return v;
    }

    @Test
    void aVoucherFileShowsItsAttachmentsAndIsLockedWhenArchived() {
        // Status "5" with source 手工 gives a panel whose enabled entry is false, yet the panel
        // still lists the stored file.
        DynamicObject v = voucher("5", "手工");
        FormView view = kd.eafc.collect.common.Rows.open("eafc_voucher_sort_file", v.getPkValue());
        assertFalse(view.enabled.get("eafc_attachmentpanelap"));
        assertEquals(List.of("old.pdf"), ((AttachmentPanel) view.getControl("eafc_attachmentpanelap")).getAttachmentData().stream()
                .map(a -> a.get("name")).collect(Collectors.toList()));
    }

    @Test
    void aVoucherWithoutSourceSystemOpensWithItsFilesEditable() {
        // getOrDefault(true) treats a panel the form never touched as enabled. The check therefore
        // passes whether a null source leaves the panel alone or enables it explicitly.
        DynamicObject v = voucher("2", null);
        FormView view = kd.eafc.collect.common.Rows.open("eafc_voucher_sort_file", v.getPkValue());
        assertTrue(view.enabled.getOrDefault("eafc_attachmentpanelap", true));
    }

    @Test
    void uploadCopiesTheFileToTheAttachmentServiceAndRemoveDropsTheRowAndSaveSetsTheNewPeriod() throws Exception {
        DynamicObject v = voucher("2", "手工");
        FormView view = kd.eafc.collect.common.Rows.open("eafc_voucher_sort_file", v.getPkValue());
        // Attaching scan.pdf appends a second entry row. The stored URL keeps the .pdf ending but
        // no longer contains "scan", and reading it back still yields the content "PDF".
        Host.attach(view, "eafc_attachmentpanelap", Collections.singletonList(AccountsEditTest.tempFile("scan.pdf", "PDF")));

        DynamicObjectCollection files = view.getModel().getEntryEntity("eafc_entryfile");
        assertEquals(2, files.size());
        String stored = files.get(1).getString("eafc_fileurl");
        assertTrue(stored.endsWith(".pdf") && !stored.contains("scan"), stored);
        assertEquals("PDF", AccountsEditTest.read(stored));

        // The map repeats the preset row's uid, name and url so that detach removes that row,
        // leaving one row.
        Map<String, Object> old = new HashMap<>();
        old.put("uid", "u-old");
        old.put("name", "old.pdf");
        old.put("url", "/manual/old.pdf");
        Host.detach(view, "eafc_attachmentpanelap", old);
        assertEquals(1, view.getModel().getEntryEntity("eafc_entryfile").size());

        // After save, the stored voucher holds only scan.pdf, and eafc_period_new starts with
        // 2026, the year of the March period.
        Host.click(view, "btnsave");
        DynamicObject saved = Store.get("eafc_voucher", v.getPkValue());
        assertEquals(1, saved.getDynamicObjectCollection("eafc_entryfile").size());
        assertEquals("scan.pdf", saved.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filename"));
        assertTrue(saved.getString("eafc_period_new").startsWith("2026"), saved.getString("eafc_period_new"));
    }
}
