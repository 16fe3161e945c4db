/*
 * Tests the transfer receive forms: the receive-dir form, whose embedded volume and file lists
 * follow the chosen lot, the file-dir list's preview, download and check-result actions, and the
 * custom-bill field relation form. Each test clears the store and saves only the rows it needs,
 * then drives forms through Host and reads notifications, opened URLs, downloads and shown forms
 * off the views.
 */
package kd.eafc.collect.formplugin.transfer;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/** The transfer receive forms and lists and the custom-bill field relation. */
class TransferFormsTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void receiveDirFormEmbedsTheLotsVolumeAndFileLists() {
        DynamicObject lot = save("eafc_handoveraccept", "billno", "LOT-1");
        save("eafc_volume_receive_dir", "receiveid", lot.getPkValue(), "filenum", 2);
        // This row points at a lot key that no saved lot has, so the volume list must leave it out
        // and show one row.
        save("eafc_volume_receive_dir", "receiveid", 999L, "filenum", 3);
        save("eafc_file_receive_dir", "receiveid", lot.getPkValue());
        // The lot's key is passed as a string under the custom parameter lot.
        FormView form = Host.open("eafc_transfer_receive_dir",
                Collections.singletonMap("lot", String.valueOf(lot.getPkValue())));

        ListView volumes = (ListView) Host.openShown(form, "eafc_volume_receive_dir");
        assertEquals(1, volumes.rows.size());
        // The file list is shown only after its tab is selected.
        Host.selectTab(form, "tabap", "filedir_tab");
        ListView files = (ListView) Host.openShown(form, "eafc_file_receive_dir");
        assertEquals(1, files.rows.size());

        Host.close(files);
        // The embedded list's close event closes the hosting form as well.
        assertTrue(form.closed, "closing an embedded list closes the receive-dir form");
    }

    @Test
    void fileDirListPreviewsDownloadsAndRefusesRemovedRows() {
        // Rows.file stores the bytes and returns the path, which both the download and the preview
        // fields use.
        String path = kd.eafc.collect.common.Rows.file("/eafc/rec/a.pdf", new byte[]{1, 2});
        DynamicObject kept = save("eafc_file_receive_dir", "warehousingstatus", "2", "rec_file_id", path,
                "preview_file_id", path, "preview_file_name", "a.pdf", "preview_file_type", "pdf", "preview_file_size", 2L);
        // Only the warehousing status differs from the kept row; a download of this row is refused
        // with the removed-row message.
        DynamicObject removed = save("eafc_file_receive_dir", "warehousingstatus", "4", "rec_file_id", path);
        ListView list = (ListView) Host.open("eafc_file_receive_dir_list");

        // Preview needs exactly one selected row: none and two both give a message instead.
        Host.itemClick(list, "preview");
        assertEquals("请选择一条预览数据。", list.lastNotification());
        Host.selectRows(list, kept.getPkValue(), removed.getPkValue());
        Host.itemClick(list, "preview");
        assertEquals("只能预览一条数据。", list.lastNotification());
        Host.selectRows(list, removed.getPkValue());
        Host.itemClick(list, "down_origin_file");
        assertEquals("该条数据已被移除，无法操作。", list.lastNotification());

        Host.selectRows(list, kept.getPkValue());
        Host.itemClick(list, "down_origin_file");
        // With the single kept row selected, the download records one file and the preview opens
        // one URL.
        assertEquals(1, list.downloads.size());
        Host.itemClick(list, "preview");
        assertEquals(1, list.urls.size());
    }

    @Test
    void checkResultLinkOpensTheInspectionDetailOrSaysItPassed() {
        // Only the failed bill carries an inspection detail id; the passed bill has none.
        DynamicObject failed = save("eafc_base_bill", "eafc_inspect_detail", 77L);
        DynamicObject passed = save("eafc_base_bill", "eafc_file_code", "ok");
        save("eafc_file_receive_dir", "base_bill_id", failed.getPkValue());
        save("eafc_file_receive_dir", "base_bill_id", passed.getPkValue());
        ListView list = (ListView) Host.open("eafc_file_receive_dir_list");

        // Row indexes follow the order the rows were saved in: 0 is the failed bill, 1 the passed
        // one.
        Host.hyperLinkClick(list, "billlistap", "check_result", 0);
        FormShowParameter tips = list.shownForms.get(0);
        assertEquals("eafc_inspect_detail_tips", tips.getFormId());
        // The tips form gets the detail id as a number under detailId.
        assertEquals(77L, ((Number) tips.getCustomParam("detailId")).longValue());
        Host.hyperLinkClick(list, "billlistap", "check_result", 1);
        assertEquals("检测通过单据无详情展示。", list.lastNotification());
    }

    @Test
    void businessTypeChoiceFillsTheCustomBillsFields() {
        // This preset type has no eafc_billid, so the F7 offers only the custom type.
        save("eafc_business_type", "name", "预置", "eafc_businesstype", 12);
        DynamicObject custom = save("eafc_business_type", "name", "自定义", "eafc_businesstype", 501, "eafc_billid", "fpy_custom_catebus");
        FormView form = Host.open("fpy_aws_transfer_cusrela");

        List<DynamicObject> offered = Host.f7Select(form, "fpy_businesstype");
        assertEquals(1, offered.size());
        Host.setValue(form, "fpy_businesstype", custom);
        // Choosing the type fills one entry row per field of the type's bill entity, pairing field
        // key with field type, for example billno to string and fpy_amount to decimal.
        DynamicObjectCollection rows = form.getModel().getEntryEntity("fpy_entryentity");
        java.util.Map<String, String> types = new java.util.HashMap<>();
        rows.forEach(r -> types.put(r.getString("fpy_xhfield"), r.getString("fpy_xhfieldtype")));
        assertEquals("string", types.get("billno"));
        assertEquals("decimal", types.get("fpy_amount"));
        assertEquals("date", types.get("fpy_bizdate"));
        assertTrue(!types.containsKey("eafc_entryfile"), "entries are left out");
        int fields = rows.size();
        // Clearing the type empties the field but leaves the filled rows in place.
        Host.setValue(form, "fpy_businesstype", null);
        assertEquals(fields, form.getModel().getEntryEntity("fpy_entryentity").size());
        assertNull(form.getModel().getValue("fpy_businesstype"));
    }
}
