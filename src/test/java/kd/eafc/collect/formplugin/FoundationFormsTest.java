/*
 * Opens archive forms through Host on rows saved into a Store that is emptied before each test,
 * and checks what each form shows, notifies and writes back. The tests cover several things: the
 * integration lists are refused at open; the reverse dialog counts items and their archive lists;
 * the closure list seals and unseals periods; the closure list's period filter is rewritten; and
 * the log-description dialog copies one chosen field.
 */
package kd.eafc.collect.formplugin;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

class FoundationFormsTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * clear() drops the current time of day, so two calls with the same day give equal dates. The
     * filter test relies on that equality.
     */
    private static Date day(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, dayOfMonth);
        return c.getTime();
    }

    @Test
    void integrateListsAreRefusedByTheLicenceCheck() {
        // Each of the four lists must fail to open, carry a cancel message and post an "error:"
        // notification first.
        for (String list : new String[]{"eafc_im_content_list", "eafc_im_ds_list", "eafc_im_fs_list", "eafc_im_system_list"}) {
            FormView view = Host.open(list);
            assertFalse(view.opened, list);
            assertNotNull(view.cancelMessage, list);
            assertTrue(view.notifications.get(0).startsWith("error:"), list);
        }
    }

    @Test
    void reverseDialogCountsVolumesAndTheirListsAndReturnsYes() {
        // Volumes 11 and 12 point to list1 and volumes 13 and 14 to list2. Four volumes across two
        // lists give the labels "4" and "2" and two entry rows.
        DynamicObject list1 = save("fpy_archived_list", "eafc_archivenum", "A-001", "eafc_file_sign", "S1");
        DynamicObject list2 = save("fpy_archived_list", "eafc_archivenum", "A-002", "eafc_file_sign", "S2");
        for (long volumeId = 11; volumeId <= 14; volumeId++) {
            save("eafc_archived_volume", "eafc_volumeid", volumeId,
                    "eafc_archivedlistid", (volumeId <= 12 ? list1 : list2).getPkValue());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", "eafc_volume");
        params.put("volumeIds", new Object[]{11L, 12L, 13L, 14L});
        FormView view = Host.open("eafc_reverse_dialog", params);

        assertEquals("4", ((Label) view.getControl("fpy_labelap")).getText());
        assertEquals("2", ((Label) view.getControl("fpy_labelap1")).getText());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("fpy_entryentity");
        assertEquals(2, rows.size());
        assertTrue(rows.stream().anyMatch(r -> "A-002".equals(r.getString("eafc_archive_num"))
                && "S2".equals(r.getString("eafc_name"))));

        // btnok returns "yes" to the caller and closes the dialog.
        Host.click(view, "btnok");
        assertEquals("yes", view.returnedData);
        assertTrue(view.closed);
    }

    @Test
    void reverseDialogWithoutTypeCountsBills() {
        DynamicObject list = save("fpy_archived_list", "eafc_archivenum", "B-001", "eafc_file_sign", "F1");
        save("eafc_archived_file", "eafc_billid", 21L, "eafc_archivedlistid", list.getPkValue());
        save("eafc_archived_file", "eafc_billid", 22L, "eafc_archivedlistid", list.getPkValue());
        Map<String, Object> params = new HashMap<>();
        // With no "type", billIds arrives as a JSON array string. Bills 21 and 22 share one list,
        // so the labels read "2" and "1" and the single row shows B-001.
        params.put("billIds", "[21,22]");
        FormView view = Host.open("eafc_reverse_dialog", params);

        assertEquals("2", ((Label) view.getControl("fpy_labelap")).getText());
        assertEquals("1", ((Label) view.getControl("fpy_labelap1")).getText());
        assertEquals("B-001", view.getModel().getValue("eafc_archive_num", 0));
    }

    @Test
    void archiveClosureClosesAndReopensSelectedPeriods() {
        // The three rows are open (status "0"), already sealed ("1") and one with no status but a
        // period.
        DynamicObject open = save("eafc_archive_closure", "eafc_archived_status", "0");
        DynamicObject closed = save("eafc_archive_closure", "eafc_archived_status", "1");
        DynamicObject blank = save("eafc_archive_closure", "eafc_period", day(1));
        FormView view = Host.open("eafc_archive_closure_list");

        // Clicking with nothing selected only prompts for a selection.
        Host.itemClick(view, "eafc_baritemap");
        assertEquals("请至少勾选一行要封档的数据", view.lastNotification());

        Host.selectRows(view, open.getPkValue(), closed.getPkValue(), blank.getPkValue());
        Host.itemClick(view, "eafc_baritemap");
        // Of the three selected rows, only the open and blank ones are sealed. The already-sealed
        // row counts as neither success nor failure, and its operate type stays null.
        assertEquals("2条数据封档成功，0条数据封档失败", view.lastNotification());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(open.getPkValue(), "eafc_archive_closure");
        assertEquals("1", saved.getString("eafc_archived_status"));
        assertEquals("封档", saved.getString("eafc_operate_type"));
        assertNotNull(saved.getDate("eafc_operate_time"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(blank.getPkValue(), "eafc_archive_closure").getString("eafc_archived_status"));
        assertNull(BusinessDataServiceHelper.loadSingle(closed.getPkValue(), "eafc_archive_closure").get("eafc_operate_type"));

        Host.selectRows(view, open.getPkValue());
        // eafc_baritemap1 unseals, setting the status back to "0".
        Host.itemClick(view, "eafc_baritemap1");
        assertEquals("1条数据反封档成功，0条数据反封档失败", view.lastNotification());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(open.getPkValue(), "eafc_archive_closure").getString("eafc_archived_status"));
    }

    @Test
    void archiveClosureFiltersByTheFirstDayOfThePeriod() {
        DynamicObject first = save("eafc_archive_closure", "eafc_period", day(1));
        save("eafc_archive_closure", "eafc_period", day(15));
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("eafc_archive_closure");
        // The user asks for the 15th, yet only the row dated the 1st is listed. The period filter
        // is matched against the first day of its month.
        p.getListFilterParameter().getQFilters().add(new QFilter("eafc_period", "=", day(15)));

        ListView view = (ListView) Host.open(p, null);

        assertEquals(1, view.rows.size());
        assertEquals(first.getPkValue(), view.rows.get(0).getPkValue());
    }

    @Test
    void detailLogDescriptionShowsTheSelectedField() {
        DynamicObject log = save("eafc_archive_detail_log", "fpy_desc_tag", "校验失败：缺少附件");
        Map<String, Object> params = new HashMap<>();
        params.put("id", log.getPkValue());
        params.put("entityName", "eafc_archive_detail_log");
        // selectField names which field of the row identified by id and entityName is copied into
        // fpy_desc.
        params.put("selectField", "fpy_desc_tag");

        FormView view = Host.open("fpy_view_log_desc", params);

        assertEquals("校验失败：缺少附件", view.getModel().getValue("fpy_desc"));
    }
}
