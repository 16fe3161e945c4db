/*
 * Exercises the formal-archive and reverse-archive tab forms end to end. Each test saves rows with
 * Rows.save and the archive helper, opens a tab form through Host, selects a tab page and takes
 * the list form that the tab shows. It then drives selection, toolbar clicks or entry-row clicks
 * and reads the stored results back through BusinessDataServiceHelper and QueryServiceHelper.
 * Store.reset runs before every test, and the exact row counts asserted below depend on starting
 * with no rows left from earlier tests.
 */
package kd.eafc.collect.formplugin.formal;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

/** The formal and reverse archive tabs, their lists and their approval operations. */
class FormalArchiveTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Saves a bill with the given billstatus and optype, then adds one entryentity row per volume
     * id and saves again, so the entry rows are stored too. Each id is stored as text, so 555L
     * becomes "555". With no ids the bill has an empty entry.
     */
    private static DynamicObject archive(String entity, String status, String opType, Object... volumeIds) {
        DynamicObject bill = save(entity, "billstatus", status, "optype", opType);
        for (Object id : volumeIds) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("fpy_eafc_volume_id", String.valueOf(id));
        }
        // The first save inside Rows.save ran before any entry rows existed, so without this
        // second save the volume rows would not persist.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void tabShowsTheFormalArchivesOfItsStatusAndHidesButtons() {
        // Of these three bills only the draft matches both status "A" and optype "A". The second
        // differs in status and the third in optype, so the first tab page must list exactly one
        // row.
        DynamicObject draft = archive("fpy_formal_archive", "A", "A");
        archive("fpy_formal_archive", "B", "A");
        archive("fpy_formal_archive", "A", "B");
        FormView tab = Host.open("eafc_formal_archive_tab");
        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap");
        // The form the tab shows for this entity is a list, so the cast gives access to its rows
        // and button visibility.
        ListView list = (ListView) Host.openShown(tab, "fpy_formal_archive");

        assertEquals(1, list.rows.size());
        assertEquals(draft.getPkValue(), list.rows.get(0).getPkValue());
        // On this page tblcheck is explicitly hidden (FALSE), while tbldel was never touched and
        // so has no entry (null).
        assertEquals(Boolean.FALSE, list.visible.get("tblcheck"));
        assertNull(list.visible.get("tbldel"));

        // Selecting the page that is already open must refresh the existing list; a second shown
        // form would make the count 2.
        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap");
        assertEquals(1, tab.shownForms.size(), "an open tab's list is refreshed, not shown again");

        Host.close(list);
        assertTrue(tab.closed, "closing the list closes the tab form");
    }

    @Test
    void reverseTabShowsReverseArchivesAwaitingReview() {
        // Only the reverse archive with billstatus "B" belongs on the awaiting-review page. This
        // page mirrors the formal one: tbldel is hidden and tblcheck is left alone.
        archive("eafc_reverse_archive", "A", "B");
        DynamicObject review = archive("eafc_reverse_archive", "B", "B");
        FormView tab = Host.open("eafc_reverse_archive_tab");
        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap1");
        ListView list = (ListView) Host.openShown(tab, "eafc_reverse_archive");

        assertEquals(1, list.rows.size());
        assertEquals(review.getPkValue(), list.rows.get(0).getPkValue());
        assertEquals(Boolean.FALSE, list.visible.get("tbldel"));
        assertNull(list.visible.get("tblcheck"));
    }

    @Test
    void deletingAFormalArchiveSetsItsVolumesBackToStatusTwo() {
        // The volume starts at status "4". Deleting the bill that references it must set it to
        // "2".
        DynamicObject volume = save("eafc_volume", "eafc_volume_stauts", "4");
        DynamicObject bill = archive("fpy_formal_archive", "A", "A", volume.getPkValue());
        FormView tab = Host.open("eafc_formal_archive_tab");
        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap");
        ListView list = (ListView) Host.openShown(tab, "fpy_formal_archive");

        // The delete acts on the selected rows, so the bill is selected before tbldel is clicked.
        Host.selectRows(list, bill.getPkValue());
        Host.itemClick(list, "tbldel");
        assertEquals("2", BusinessDataServiceHelper.loadSingle(volume.getPkValue(), "eafc_volume").getString("eafc_volume_stauts"));
        assertTrue(list.rows.isEmpty());
    }

    @Test
    void approvedReverseArchiveClearsIntentsAndStatusesOfVolumesAndFiles() {
        // The volume (archive type "1"), a file linked to it through eafc_volume_relationid and an
        // unrelated file (both type "2") each get one intent row and one management-status row,
        // three of each. After approval only the unrelated file's pair may remain, which is why
        // both counts below are 1.
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "V-1");
        DynamicObject file = save("eafc_base_bill", "eafc_volume_relationid", volume.getPkValue());
        DynamicObject other = save("eafc_base_bill", "eafc_file_code", "other");
        for (Object[] a : new Object[][]{{volume, "1"}, {file, "2"}, {other, "2"}}) {
            save("eafc_archive_intent", "eafc_archive_id", ((DynamicObject) a[0]).getPkValue(), "eafc_archive_type", a[1], "eafc_op_type", "3");
            save("eafc_archive_mgmt_status", "eafc_archive_id", ((DynamicObject) a[0]).getPkValue(), "eafc_archive_type", a[1], "eafc_mgmt_status", "3");
        }
        DynamicObject bill = archive("eafc_reverse_archive", "B", "B", volume.getPkValue());
        FormView tab = Host.open("eafc_reverse_archive_tab");
        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap1");
        ListView list = (ListView) Host.openShown(tab, "eafc_reverse_archive");

        Host.selectRows(list, bill.getPkValue());
        Host.itemClick(list, "tblcheck");
        // Approval moves the bill from "B" to "C", which also drops it from the awaiting-review
        // list.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_reverse_archive").getString("billstatus"));
        List<?> intents = QueryServiceHelper.query("eafc_archive_intent", "eafc_archive_id", null);
        assertEquals(1, intents.size());
        assertEquals(1, QueryServiceHelper.query("eafc_archive_mgmt_status", "eafc_archive_id", null).size());
        assertFalse(list.rows.stream().anyMatch(r -> r.getPkValue().equals(bill.getPkValue())));
    }

    @Test
    void clickingAVolumeRowRepairsItsRecordLogsAndShowsItsTree() {
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "V-1", "eafc_volume_name", "凭证卷");
        // The bill gets two volume rows: the saved volume, and id 555, for which no eafc_volume
        // row exists.
        DynamicObject bill = archive("fpy_formal_archive", "A", "A", volume.getPkValue(), 555L);
        bill.set("billno", "FA-2");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // the missing volume 555 was logged by an earlier batch, with one of its files
        save("eafc_arc_record_vol_log", "billno", "FA-1", "eafc_pkid", 555L, "eafc_archivenum", "V-0", "eafc_status", "2");
        save("eafc_arc_record_bil_log", "billno", "FA-1", "eafc_rel_volume_id", 555L, "eafc_pkid", 777L, "eafc_code", "F-7");
        // The bill form is opened directly by primary key rather than through a tab, so entry-row
        // clicks reach its entryentity.
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId("fpy_formal_archive");
        p.setPkId(bill.getPkValue());
        FormView form = Host.open(p, null);

        // Clicking row 0 must write a volume log under batch FA-2 carrying the volume's archive
        // number V-1. It must also show the voucher tree form with the volume's pk as CUS_ID and
        // the bill number as CUS_BATCH_NUM.
        Host.entryRowClick(form, "entryentity", 0);
        DynamicObject log = QueryServiceHelper.queryOne("eafc_arc_record_vol_log", "eafc_archivenum,eafc_status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("billno", "=", "FA-2")});
        assertEquals("V-1", log.getString("eafc_archivenum"));
        FormShowParameter tree = form.shownForms.get(0);
        assertEquals("eafc_voucher_tree_dyform", tree.getFormId());
        // The custom parameter is read as Number because it may arrive as either Integer or Long;
        // longValue compares it with the Long pk.
        assertEquals(volume.getPkValue(), ((Number) tree.getCustomParam("CUS_ID")).longValue());
        assertEquals("FA-2", tree.getCustomParam("CUS_BATCH_NUM"));

        // Row 1 has no volume row, so the FA-2 log is rebuilt from the FA-1 log for 555. That
        // gives two FA-2 volume logs, and the file log for 777 is copied with its code F-7.
        Host.entryRowClick(form, "entryentity", 1);
        assertEquals(2, QueryServiceHelper.query("eafc_arc_record_vol_log", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("billno", "=", "FA-2")}).size());
        DynamicObject fileLog = QueryServiceHelper.queryOne("eafc_arc_record_bil_log", "eafc_code,eafc_business",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("billno", "=", "FA-2")});
        assertEquals("F-7", fileLog.getString("eafc_code"));
    }

    @Test
    void approvedFormalArchiveArchivesItsVolumes() {
        // The approval path reads organisation, book type, business type with its category and
        // archive type, the current user and organisation, a manager type and the volume's files.
        // Each is saved here so that path finds them.
        DynamicObject org = save("eafc_arc_org", "number", "O1", "name", "总部");
        DynamicObject book = save("eafc_book_type", "number", "BT");
        DynamicObject business = save("eafc_business_type", "number", "PZ", "eafc_businesstype", 1, "eafc_billid", "eafc_voucher", "eafc_storage_period", "1",
                "eafc_category", save("eafc_category", "number", "KJ", "eafc_archivetype", save("eafc_archivetype", "number", "K")));
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "V-5", "eafc_arcorg", org, "eafc_eafc_book_type", book,
                "eafc_volume_stauts", "4", "eafc_eafc_business", business, "eafc_eafc_period", new java.util.Date());
        // The user and organisation rows use the ids from RequestContext so that lookups for the
        // current session find them.
        save("bos_user", "id", Long.valueOf(kd.bos.context.RequestContext.get().getUserId()), "name", "管理员");
        save("bos_org", "id", kd.bos.context.RequestContext.get().getOrgId(), "name", "本部");
        save("eafc_archive_manager_type", "number", "M1", "eafc_combofield", "1");
        save("eafc_base_bill", "eafc_volume_relationid", volume.getPkValue(), "eafc_arcorg", org, "eafc_book_type", book, "eafc_file_code", "F-1",
                "eafc_business", business, "eafc_period", new java.util.Date());
        // A formal archive with status "B" is listed on the second page, fpy_tabpageap1, where
        // tblcheck approves it.
        DynamicObject bill = archive("fpy_formal_archive", "B", "A", volume.getPkValue());
        FormView tab = Host.open("eafc_formal_archive_tab");
        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap1");
        ListView list = (ListView) Host.openShown(tab, "fpy_formal_archive");
        Host.selectRows(list, bill.getPkValue());
        Host.itemClick(list, "tblcheck");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fpy_formal_archive").getString("billstatus"));
        // the volume is registered for archiving (quick_volume_archive) and the archive task archives it
        assertEquals("2", QueryServiceHelper.queryOne("eafc_record_save", "eafc_status", null).getString("eafc_status"));
        // The volume moves from "4" to "8" once the archive task has run.
        assertEquals("8", BusinessDataServiceHelper.loadSingle(volume.getPkValue(), "eafc_volume").getString("eafc_volume_stauts"));
    }
}
