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

    private static DynamicObject archive(String entity, String status, String opType, Object... volumeIds) {
        DynamicObject bill = save(entity, "billstatus", status, "optype", opType);
        for (Object id : volumeIds) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("fpy_eafc_volume_id", String.valueOf(id));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void tabShowsTheFormalArchivesOfItsStatusAndHidesButtons() {
        DynamicObject draft = archive("fpy_formal_archive", "A", "A");
        archive("fpy_formal_archive", "B", "A");
        archive("fpy_formal_archive", "A", "B");
        FormView tab = Host.open("eafc_formal_archive_tab");
        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap");
        ListView list = (ListView) Host.openShown(tab, "fpy_formal_archive");

        assertEquals(1, list.rows.size());
        assertEquals(draft.getPkValue(), list.rows.get(0).getPkValue());
        assertEquals(Boolean.FALSE, list.visible.get("tblcheck"));
        assertNull(list.visible.get("tbldel"));

        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap");
        assertEquals(1, tab.shownForms.size(), "an open tab's list is refreshed, not shown again");

        Host.close(list);
        assertTrue(tab.closed, "closing the list closes the tab form");
    }

    @Test
    void reverseTabShowsReverseArchivesAwaitingReview() {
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
        DynamicObject volume = save("eafc_volume", "eafc_volume_stauts", "4");
        DynamicObject bill = archive("fpy_formal_archive", "A", "A", volume.getPkValue());
        FormView tab = Host.open("eafc_formal_archive_tab");
        Host.selectTab(tab, "fpy_tabap", "fpy_tabpageap");
        ListView list = (ListView) Host.openShown(tab, "fpy_formal_archive");

        Host.selectRows(list, bill.getPkValue());
        Host.itemClick(list, "tbldel");
        assertEquals("2", BusinessDataServiceHelper.loadSingle(volume.getPkValue(), "eafc_volume").getString("eafc_volume_stauts"));
        assertTrue(list.rows.isEmpty());
    }

    @Test
    void approvedReverseArchiveClearsIntentsAndStatusesOfVolumesAndFiles() {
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
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_reverse_archive").getString("billstatus"));
        List<?> intents = QueryServiceHelper.query("eafc_archive_intent", "eafc_archive_id", null);
        assertEquals(1, intents.size());
        assertEquals(1, QueryServiceHelper.query("eafc_archive_mgmt_status", "eafc_archive_id", null).size());
        assertFalse(list.rows.stream().anyMatch(r -> r.getPkValue().equals(bill.getPkValue())));
    }
}
