/*
 * Drives three archive list pages through Host as a user would: opening a list, selecting rows,
 * clicking toolbar items, hyperlinks and confirm answers, then checking notifications, the forms
 * shown and the stored rows. Each test saves its own rows with Rows.save. The box tests open the
 * volume list through boxVolumeList as a child of a box form, so what the list shows or changes
 * appears on that parent form. Most assertions pick rows by index, which relies on rows listing in
 * the order they were saved; the catalogue test works its index out instead.
 */
package kd.eafc.collect.formplugin.archivenum;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

/** The record-save list, the store-volume list of a box and the file catalogue list. */
class StoreListsTest {

    /**
     * Every test asserts exact row counts and positions, so it depends on this reset running
     * before any rows are saved.
     */
    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void recordSaveListDownloadsArchivedRecordsAndShowsRowButtonsByStatus() {
        // Statuses "2", "4" and "5" give one row each. Only "2" may be downloaded, and "5" is
        // refused when its number link is clicked.
        DynamicObject archived = save("eafc_record_save", "billno", "RS-1", "eafc_status", "2");
        DynamicObject archiving = save("eafc_record_save", "billno", "RS-2", "eafc_status", "4");
        save("eafc_record_save", "billno", "RS-3", "eafc_status", "5");
        ListView list = (ListView) Host.open("eafc_record_save_list");
        BillList bill = list.getControl("billlistap");
        bill.bindData(null); // the list control binds its rows: its after-bind listeners run
        // Row 0 is RS-1 (status 2), which hides only stop_archive; row 1, RS-2 with status 4,
        // hides nothing. Row 0 is shown to be RS-1 by the detail check at the end of this test.
        assertEquals(List.of("stop_archive"), bill.getHiddenOperateItems("eafc_listoperationcolumnap", 0));
        assertTrue(bill.getHiddenOperateItems("eafc_listoperationcolumnap", 1).isEmpty());

        // Selecting only the status "4" row is refused with a not-archived notification. The
        // status "2" row then yields exactly one download URL.
        Host.selectRows(list, archiving.getPkValue());
        Host.itemClick(list, "eafc_bar_download_record");
        assertEquals("不是已归档状态！", list.lastNotification());
        Host.selectRows(list, archived.getPkValue());
        Host.itemClick(list, "eafc_bar_download_record");
        assertEquals(1, list.urls.size());

        // Row 2 is RS-3 with status 5, whose archive view is refused. Row 0 opens eafc_rs_process,
        // and the detail item then passes RS-1 as CUS_BATCH_NUM, the bill number of the row
        // opened.
        Host.hyperLinkClick(list, "billlistap", "billno", 2);
        assertEquals("反归档或归档失败的记录不可查看归档界面", list.lastNotification());
        Host.hyperLinkClick(list, "billlistap", "billno", 0);
        assertEquals("eafc_rs_process", list.shownForms.get(0).getFormId());
        Host.itemClick(list, "eafc_watch_detail");
        FormShowParameter detail = list.shownForms.get(1);
        assertEquals("eafc_record_log_detail", detail.getFormId());
        assertEquals("RS-1", detail.getCustomParam("CUS_BATCH_NUM"));
    }

    @Test
    void apartingVolumesFromABoxRecountsItOrDeletesItWhenEmpty() {
        // The box starts with a count of 2, matching its two volumes. The third volume points at
        // another box id and must stay out of the list.
        DynamicObject org = save("eafc_arc_org", "number", "O1", "enable", "1");
        DynamicObject box = save("eafc_voucher_soft_box", "eafc_box_num", "BOX-1", "eafc_book", 2);
        DynamicObject v1 = save("eafc_volume", "eafc_box", box.getPkValue(), "eafc_arcorg", org, "eafc_volume_name", "一");
        DynamicObject v2 = save("eafc_volume", "eafc_box", box.getPkValue(), "eafc_arcorg", org, "eafc_volume_name", "二");
        save("eafc_volume", "eafc_box", 999L, "eafc_arcorg", org);
        FormView boxForm = Host.open("eafc_archive_box_view");
        ListView list = boxVolumeList(box, boxForm);
        assertEquals(2, list.rows.size());
        // In VolumeListMode the eafc_baritemap2 item is hidden.
        assertEquals(Boolean.FALSE, list.visible.get("eafc_baritemap2"));

        // Clicking a volume row shows the file catalogue list for that volume on the box form, not
        // on the volume list, because boxVolumeList opens the list with the box form as parent.
        Host.listRowClick(list, v1.getPkValue());
        ListShowParameter files = (ListShowParameter) boxForm.shownForms.get(0);
        assertEquals("eafc_cataloguefil_str", files.getBillFormId());
        assertEquals(v1.getPkValue(), ((Number) files.getCustomParam("volumeId")).longValue());

        // Apart asks for confirmation. On Yes the volume's box link becomes 0, the stored count
        // drops from 2 to 1, and the open box form shows the new count.
        Host.selectRows(list, v1.getPkValue());
        Host.itemClick(list, "eafc_apart_volume");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(v1.getPkValue(), "eafc_volume").getLong("eafc_box"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(box.getPkValue(), "eafc_voucher_soft_box").getInt("eafc_book"));
        assertEquals(1L, boxForm.getModel().getValue("eafc_book"));

        // Taking out the last volume deletes the box instead of leaving a count of 0, and the box
        // form closes.
        Host.selectRows(list, v2.getPkValue());
        Host.itemClick(list, "eafc_apart_volume");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("eafc_voucher_soft_box", new QFilter[]{new QFilter("id", "=", box.getPkValue())}));
        assertTrue(boxForm.closed);
    }

    @Test
    void aCancelledApartKeepsTheClickedVolumesFilesInTheBoxView() {
        DynamicObject org = save("eafc_arc_org", "number", "O1", "enable", "1");
        DynamicObject box = save("eafc_voucher_soft_box", "eafc_box_num", "BOX-1", "eafc_book", 2);
        DynamicObject v1 = save("eafc_volume", "eafc_box", box.getPkValue(), "eafc_arcorg", org, "eafc_volume_name", "一");
        save("eafc_volume", "eafc_box", box.getPkValue(), "eafc_arcorg", org, "eafc_volume_name", "二");
        FormView boxForm = Host.open("eafc_archive_box_view");
        ListView list = boxVolumeList(box, boxForm);
        // The row click already shows one form on the box form; answering No must leave that count
        // at 1.
        Host.listRowClick(list, v1.getPkValue());

        Host.selectRows(list, v1.getPkValue());
        Host.itemClick(list, "eafc_apart_volume");
        Host.answerConfirm(list, MessageBoxResult.No);
        assertEquals(1, boxForm.shownForms.size());
    }

    @Test
    void catalogueListShowsCataloguedVouchersAndOpensProcessingAndLinks() {
        // Statuses "5" and "6" are listed while "1" is not, so the list has 2 rows. Only "5"
        // counts as catalogued for the eafc_baritemap action.
        DynamicObject voucherType = save("eafc_business_type", "number", "PZ", "eafc_radiogroupfield", "2", "eafc_fcategory_code", "PZ", "eafc_fuseing", "1");
        DynamicObject floor = save("eafc_floor_config_base", "number", "F1");
        DynamicObject catalogued = save("eafc_base_bill", "eafc_business", voucherType, "eafc_data_stauts", "5", "eafc_shelf_location_obj", floor);
        DynamicObject archived = save("eafc_base_bill", "eafc_business", voucherType, "eafc_data_stauts", "6");
        save("eafc_base_bill", "eafc_business", voucherType, "eafc_data_stauts", "1");
        ListView list = (ListView) Host.open("eafc_cataloguefil_str_list");
        assertEquals(2, list.rows.size());

        // With no selection, and then with the status 6 row included, the action is refused. With
        // the catalogued row alone it opens eafc_rs_process.
        Host.itemClick(list, "eafc_baritemap");
        assertEquals("请选择数据！", list.lastNotification());
        Host.selectRows(list, catalogued.getPkValue(), archived.getPkValue());
        Host.itemClick(list, "eafc_baritemap");
        assertEquals("存在不是编目状态的文件", list.lastNotification());
        Host.selectRows(list, catalogued.getPkValue());
        Host.itemClick(list, "eafc_baritemap");
        assertEquals("eafc_rs_process", list.shownForms.get(0).getFormId());

        // Row order is not assumed here. row points at the catalogued bill, the only one with a
        // shelf location, and 1 - row picks the archived one; for example, row 1 gives 0.
        int row = list.rows.get(0).getPkValue().equals(catalogued.getPkValue()) ? 0 : 1;
        // The shelf location link opens the floor record by its pk, and the file code link on the
        // other row opens eafc_voucher_details.
        Host.hyperLinkClick(list, "billlistap", "eafc_shelf_location_obj_name", row);
        assertEquals(floor.getPkValue(), ((BillShowParameter) list.shownForms.get(1)).getPkId());
        Host.hyperLinkClick(list, "billlistap", "eafc_file_code", 1 - row);
        assertEquals("eafc_voucher_details", list.shownForms.get(2).getFormId());
    }

    /**
     * Opens the store-volume list in VolumeListMode for the given box with boxForm as parent, so
     * forms shown from the list and the updated count land on boxForm.
     */
    private static ListView boxVolumeList(DynamicObject box, FormView boxForm) {
        Map<String, Object> params = new HashMap<>();
        params.put("menu", "VolumeListMode");
        params.put("archiveBoxId", box.getPkValue());
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("eafc_store_volume_list");
        lsp.setCustomParams(params);
        return (ListView) Host.open(lsp, boxForm);
    }
}
