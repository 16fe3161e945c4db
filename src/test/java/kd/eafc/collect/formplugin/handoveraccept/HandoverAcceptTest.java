/*
 * Exercises the handover-accept list form through Host: importing a package through the upload
 * dialog, removing received files, re-accepting, downloading, print preview and the lot hyperlink.
 * Tests build the reception graph directly: an eafc_handoveraccept record, eafc_file_receive_dir
 * rows that point at bills and eafc_volume_receive_dir rows that point at volumes. They then check
 * which rows survive and which notification the list shows. Removal and re-accept both run only
 * after a Yes answer to the confirmation.
 */
package kd.eafc.collect.formplugin.handoveraccept;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

/** The handover-accept list: import, re-accept, removal of received files, download, print preview and lot link. */
class HandoverAcceptTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Tests for a row by primary key alone, so a deleted row gives false whichever fields it had.
     */
    private static boolean exists(String entity, Object pk) {
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    @Test
    void importedPackageBecomesANewRecordWithItsAttachment() {
        // The path Rows.file returns is reused as the attachment url, so the stored attachmenturl
        // can be compared with it.
        String path = kd.eafc.collect.common.Rows.file("/eafc/upload/p1.zip", new byte[]{7, 7});
        ListView list = (ListView) Host.open("eafc_handoveraccept_list");
        Host.itemClick(list, "infoimportdata");
        FormView upload = Host.openShown(list, "eafc_attachmentupload");
        // Attaches one uploaded file described by uid, name, url and size, the same keys an
        // attachment panel entry carries.
        Host.attach(upload, "attachmentpanelap", List.of(Map.of("uid", "u1", "name", "p1.zip", "url", path, "size", 2)));
        Host.click(upload, "btnok");

        assertTrue(upload.closed);
        // After the import the list holds the new record as its only row, so row 0 is the record
        // to check.
        DynamicObject accept = BusinessDataServiceHelper.loadSingle(list.rows.get(0).getPkValue(), "eafc_handoveraccept");
        assertEquals("A", accept.getString("source"));
        DynamicObject entry = accept.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("p1.zip", entry.getString("zipname"));
        assertEquals(path, entry.getString("attachmenturl"));
        // The attachment is bound through finterid, which holds the record's pk as text.
        assertTrue(QueryServiceHelper.exists("bos_attachment", new QFilter[]{new QFilter("finterid", "=", String.valueOf(accept.getPkValue()))}));
    }

    @Test
    void removingReceivedFilesDeletesBillsEmptyBoxesAndTheVolume() {
        DynamicObject type = save("eafc_business_type", "number", "DY", "eafc_billid", "eafc_bill");
        DynamicObject accept = save("eafc_handoveraccept", "source", "A", "status", "C");
        DynamicObject bill = save("eafc_bill", "eafc_file_code", "D-1");
        // The shelf counts one box used and four idle. The floor counts one used and none idle,
        // with enable "0", and is tied to the shelf by eafc_shelf_fid.
        DynamicObject shelf = save("eafc_shelf_config", "eafc_box_used", 1, "eafc_box_idle", 4);
        DynamicObject floor = save("eafc_floor_config_base", "eafc_box_used", 1, "eafc_box_idle", 0, "enable", "0", "eafc_shelf_fid", shelf.getPkValue());
        DynamicObject box = save("eafc_voucher_soft_box", "eafc_shelf_location_obj", floor);
        save("eafc_bill_box", "eafc_billid", bill.getPkValue(), "eafc_boxid", box.getPkValue());
        DynamicObject file = save("eafc_file_receive_dir", "receiveid", accept.getPkValue(), "classify", type, "base_bill_id", bill.getPkValue());
        DynamicObject volume = save("eafc_volume", "eafc_volume_stauts", "4");
        save("eafc_volume_receive_dir", "receiveid", accept.getPkValue(), "volumeid", volume.getPkValue());
        ListView list = (ListView) Host.open("eafc_handoveraccept_list");

        // With nothing selected the list refuses and asks the user to select the data to remove.
        Host.itemClick(list, "remove_rec_file");
        assertEquals("请选择要移除的数据。", list.lastNotification());
        Host.selectRows(list, accept.getPkValue());
        Host.itemClick(list, "remove_rec_file");
        Host.answerConfirm(list, MessageBoxResult.Yes);

        // A successful removal deletes the bill from both eafc_bill and eafc_base_bill and deletes
        // its now-empty box and the volume. It re-enables the floor ("1"), sets the received
        // file's warehousing status to "4" and the record's status to "D".
        assertEquals("移除成功。", list.lastNotification());
        assertFalse(exists("eafc_bill", bill.getPkValue()));
        assertFalse(exists("eafc_base_bill", bill.getPkValue()));
        assertFalse(exists("eafc_voucher_soft_box", box.getPkValue()));
        assertFalse(exists("eafc_volume", volume.getPkValue()));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(floor.getPkValue(), "eafc_floor_config_base").getString("enable"));
        assertEquals("4", BusinessDataServiceHelper.loadSingle(file.getPkValue(), "eafc_file_receive_dir").getString("warehousingstatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(accept.getPkValue(), "eafc_handoveraccept").getString("status"));
        // The selection is still the same record, now at status "D", so a second removal is
        // refused as already removed.
        Host.itemClick(list, "remove_rec_file");
        assertEquals("该数据已被移除，请勿重复操作。", list.lastNotification());
    }

    @Test
    void removalRefusedForAnArchivedVolumeKeepsTheBillsFiles() {
        DynamicObject type = save("eafc_business_type", "number", "DY", "eafc_billid", "eafc_bill");
        DynamicObject accept = save("eafc_handoveraccept", "source", "A", "status", "C");
        DynamicObject bill = save("eafc_bill", "eafc_file_code", "D-3");
        String path = kd.eafc.collect.common.Rows.file("/eafc/bill/d3.pdf", new byte[]{1});
        // The bill carries a file at path, so the assertion below shows that a refused removal
        // leaves the stored file in place.
        bill.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_fileurl", path);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        save("eafc_file_receive_dir", "receiveid", accept.getPkValue(), "classify", type, "base_bill_id", bill.getPkValue());
        // A volume at status "8" blocks removal, and the refusal names its archive number, A-3.
        DynamicObject volume = save("eafc_volume", "eafc_volume_stauts", "8", "eafc_archivenum", "A-3");
        save("eafc_volume_receive_dir", "receiveid", accept.getPkValue(), "volumeid", volume.getPkValue());
        ListView list = (ListView) Host.open("eafc_handoveraccept_list");
        Host.selectRows(list, accept.getPkValue());
        Host.itemClick(list, "remove_rec_file");
        Host.answerConfirm(list, MessageBoxResult.Yes);

        assertEquals("移除失败，档案号：A-3 已归档，请反归档后重新操作移除。", list.lastNotification());
        assertTrue(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().exists(path));
    }

    @Test
    void reAcceptingSkipsReceivedFilesWithoutABill() {
        DynamicObject type = save("eafc_business_type", "number", "DY", "eafc_billid", "eafc_bill");
        DynamicObject accept = save("eafc_handoveraccept", "source", "A", "status", "C");
        // A base_bill_id of 0 means the received file has no bill. Re-accepting still deletes its
        // receive-dir row.
        save("eafc_file_receive_dir", "receiveid", accept.getPkValue(), "classify", type, "base_bill_id", 0L, "warehousingstatus", "2");
        ListView list = (ListView) Host.open("eafc_handoveraccept_list");
        Host.selectRows(list, accept.getPkValue());
        Host.itemClick(list, "re_accept");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertTrue(QueryServiceHelper.query("eafc_file_receive_dir", "id", null).isEmpty());
    }

    @Test
    void reAcceptingClearsTheLastReceptionUnlessItsVolumeIsArchived() {
        DynamicObject type = save("eafc_business_type", "number", "DY", "eafc_billid", "eafc_bill");
        DynamicObject accept = save("eafc_handoveraccept", "source", "A", "status", "C");
        DynamicObject bill = save("eafc_bill", "eafc_file_code", "D-2");
        save("eafc_file_receive_dir", "receiveid", accept.getPkValue(), "classify", type, "base_bill_id", bill.getPkValue(), "warehousingstatus", "2");
        DynamicObject volume = save("eafc_volume", "eafc_volume_stauts", "8", "eafc_archivenum", "A-9");
        save("eafc_volume_receive_dir", "receiveid", accept.getPkValue(), "volumeid", volume.getPkValue(), "warehousingstatus", "2");
        ListView list = (ListView) Host.open("eafc_handoveraccept_list");
        Host.selectRows(list, accept.getPkValue());

        Host.itemClick(list, "re_accept");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        // The first re-accept is refused because the volume is at status "8", and the bill
        // survives.
        assertEquals("档案号：A-9 已归档，请反归档后重新操作移除。", list.lastNotification());
        assertTrue(exists("eafc_bill", bill.getPkValue()));

        // Moving the volume back to "4" and saving lifts the block, so the second re-accept
        // deletes the bill, the volume and every file receive-dir row.
        volume.set("eafc_volume_stauts", "4");
        SaveServiceHelper.save(new DynamicObject[]{volume});
        Host.itemClick(list, "re_accept");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertFalse(exists("eafc_bill", bill.getPkValue()));
        assertFalse(exists("eafc_volume", volume.getPkValue()));
        assertTrue(QueryServiceHelper.query("eafc_file_receive_dir", "id", null).isEmpty());
    }

    @Test
    void rowButtonsDownloadPrintPreviewAndLotLink() {
        String path = kd.eafc.collect.common.Rows.file("/eafc/upload/p2.zip", new byte[]{1});
        DynamicObject done = save("eafc_handoveraccept", "source", "B", "status", "C", "fileurl", path);
        DynamicObject parsing = save("eafc_handoveraccept", "source", "A", "status", "A");
        ListView list = (ListView) Host.open("eafc_handoveraccept_list");
        // The operation column gives each row its own buttons in list order. The source "B" record
        // gets downloadzip and the source "A" record gets re_accept.
        assertEquals(List.of(List.of("downloadzip"), List.of("re_accept")), Host.showColumn(list, "eafc_listoperationcolumnap"));

        // The selection includes a record at status "A", so print preview refuses: only completed
        // records may be downloaded.
        Host.selectRows(list, done.getPkValue(), parsing.getPkValue());
        Host.itemClick(list, "printpreview");
        assertEquals("只能选择状态已完成的数据进行下载", list.lastNotification());
        Host.selectRows(list, done.getPkValue());
        Host.itemClick(list, "downloadzip");
        assertEquals(1, list.downloads.size());
        // The lot hyperlink on row 0 opens eafc_transfer_receive_dir and passes the record's pk as
        // text in the lot parameter.
        Host.hyperLinkClick(list, "billlistap", "lot", 0);
        assertEquals(String.valueOf(done.getPkValue()), list.shownForms.get(0).getCustomParam("lot"));
        assertEquals("eafc_transfer_receive_dir", list.shownForms.get(0).getFormId());
    }
}
