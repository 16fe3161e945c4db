/*
 * Tests ArchiveOperateService.save and getArchiveInfoById as an edit plug-in calls them. Setup
 * saves an archive org, a collect batch with business type DY and batch no BATCH1, and one
 * collect-tree file row. It opens the collect form as parent and a second instance as its child.
 * The child's first plug-in goes into every save, and the assertions read notifications from the
 * parent view. The save helper sends the fields as a JSONObject with eafc_arcorg preset: a null
 * archive id creates an archive, and a given id edits it.
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.Host;
import standin.Store;

/** The archive-info edit forms' save ("eafc_save_buttonap") and load, as their plug-ins call ArchiveOperateService. */
class ArchiveOperateServiceTest {

    private DynamicObject collect;
    private DynamicObject arcOrg;
    private DynamicObject file;
    private FormView parent;
    private AbstractFormPlugin editPlugin;

    @BeforeEach
    void rows() {
        Store.reset();
        arcOrg = Rows.save("eafc_arc_org", "number", "A1");
        collect = Rows.save("eafc_archive_info", "eafc_org", Rows.save("bos_org", "number", "O1"), "eafc_book_type",
                Rows.save("eafc_book_type", "name", "B"), "eafc_business_type", Rows.save("eafc_business_type", "number", "DY", "eafc_fis_system", true),
                "eafc_batch_no", "BATCH1");
        // The tree row's hash is 60 characters, "abcdefghij" six times, and its size is 12.
        file = Rows.save("eafc_collect_tree", "eafc_file_name", "scan.pdf", "eafc_file_url", "/files/scan.pdf",
                "eafc_file_hash", "abcdefghij".repeat(6), "eafc_file_size", 12);
        Map<String, Object> params = new HashMap<>();
        params.put("collectInfoPk", collect.getPkValue());
        parent = Host.open("eafc_archive_collect", params);
        FormShowParameter child = new FormShowParameter();
        child.setFormId("eafc_archive_collect");
        child.setCustomParams(params);
        // Host.open with a parent returns the child view, and its first plug-in is the one save
        // reports through.
        editPlugin = Host.open(child, parent).getPlugins().get(0);
    }

    private DynamicObject save(Long archiveId, Object... keyValues) {
        JSONObject json = new JSONObject().fluentPut("eafc_arcorg", arcOrg);
        // keyValues alternate field name and value, so an even count is needed.
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        // The batch and file pks are cast to Long, as save takes them.
        return new ArchiveOperateService().save(archiveId, (Long) collect.getPkValue(), (Long) file.getPkValue(), json, editPlugin);
    }

    @Test
    void saveCreatesTheArchiveForTheFileAndALaterSaveEditsIt() {
        DynamicObject saved = save(null, "eafc_file_sign", "报销单A", "eafc_uniqueid", "U1");
        assertEquals("success:保存成功", parent.notifications.get(parent.notifications.size() - 1));

        // getArchiveInfoById is given business code "DY" and finds the archive in eafc_bill, the
        // entity the count checks below use.
        DynamicObject bill = new ArchiveOperateService().getArchiveInfoById("DY", saved.getLong("id"));
        assertEquals("报销单A", bill.getString("eafc_file_sign"));
        // A newly created archive gets data status "12" and takes the batch's BATCH1 as
        // eafc_batchnum.
        assertEquals("12", bill.getString("eafc_data_stauts"));
        assertEquals("BATCH1", bill.getString("eafc_batchnum"));
        DynamicObject fileRow = bill.getDynamicObjectCollection("eafc_entryfile").get(0);
        assertEquals("/files/scan.pdf", fileRow.getString("eafc_fileurl"));
        // The bill's file hash is expected to be 49 characters long, not the 60 stored on the tree
        // row.
        assertEquals(49, fileRow.getString("eafc_filehash").length());
        // The tree row records the archive id followed by a comma in eafc_file_detail_id_tag.
        assertEquals(saved.getString("id") + ",", BusinessDataServiceHelper.loadSingle(file.getPkValue(), "eafc_collect_tree").getString("eafc_file_detail_id_tag"));

        // Passing the id edits in place: the sign changes and eafc_bill still holds one row.
        save(saved.getLong("id"), "eafc_file_sign", "报销单B");
        assertEquals("报销单B", new ArchiveOperateService().getArchiveInfoById("DY", saved.getLong("id")).getString("eafc_file_sign"));
        assertEquals(1, BusinessDataServiceHelper.load("eafc_bill", "id", null).length);
    }

    @Test
    void aSecondArchiveWithTheSameUniqueIdIsRefused() {
        save(null, "eafc_file_sign", "A", "eafc_uniqueid", "U1");
        // Unique id U1 is already taken, so the second create returns null, shows a duplicate-data
        // notification and stores nothing.
        assertNull(save(null, "eafc_file_sign", "B", "eafc_uniqueid", "U1"));
        assertTrue(parent.notifications.get(parent.notifications.size() - 1).contains("已存在重复数据"));
        assertEquals(1, BusinessDataServiceHelper.load("eafc_bill", "id", null).length);
    }
}
