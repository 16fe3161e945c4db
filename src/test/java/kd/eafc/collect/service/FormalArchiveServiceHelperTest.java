/*
 * Tests FormalArchiveServiceHelper.createFormalArchive with the current RequestContext, three
 * volumes in status "2" and an action name. Volumes are grouped by archive org: V1 and V2 share A1
 * and V3 has A2, so each action makes two bills. "archive" makes fpy_formal_archive bills, moves
 * the volumes to "3" and logs status "1". "reverseArchive" makes eafc_reverse_archive bills
 * instead, moves the volumes to "10" and logs status "4".
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.Rows;
import kd.eafc.collect.servicehelper.FormalArchiveServiceHelper;
import standin.Store;

/** The volume list's "eafc_archive" item and its reverse-archive confirm, as the list plug-in calls them. */
class FormalArchiveServiceHelperTest {

    /**
     * Kept in V1, V2, V3 order; the reverse test reads index 2 as V3.
     */
    private List<Object> volumeIds;
    private DynamicObject org;

    @BeforeEach
    void rows() {
        Store.reset();
        // Rows for the context's user and org are saved first. Both arc orgs point to that org,
        // which the archive bill must carry as fpy_eafc_archive_org.
        Rows.save("bos_user", "id", Long.parseLong(RequestContext.get().getUserId()));
        org = Rows.save("bos_org", "id", RequestContext.get().getOrgId());
        DynamicObject arcOrg1 = Rows.save("eafc_arc_org", "number", "A1", "eafc_orgfield", org);
        DynamicObject arcOrg2 = Rows.save("eafc_arc_org", "number", "A2", "eafc_orgfield", org);
        DynamicObject v1 = Rows.save("eafc_volume", "eafc_arcorg", arcOrg1, "eafc_volume_name", "V1", "eafc_volume_stauts", "2");
        DynamicObject v2 = Rows.save("eafc_volume", "eafc_arcorg", arcOrg1, "eafc_volume_name", "V2", "eafc_volume_stauts", "2");
        DynamicObject v3 = Rows.save("eafc_volume", "eafc_arcorg", arcOrg2, "eafc_volume_name", "V3", "eafc_volume_stauts", "2");
        // Only V1 and V2 get an eafc_base_bill each, which gives the A1 bill its file count of 2.
        Rows.save("eafc_base_bill", "eafc_volume_relationid", v1.getPkValue());
        Rows.save("eafc_base_bill", "eafc_volume_relationid", v2.getPkValue());
        volumeIds = Arrays.asList(v1.getPkValue(), v2.getPkValue(), v3.getPkValue());
    }

    @Test
    void archiveMakesOneFormalArchiveBillPerArchiveOrgAndArchivesTheVolumes() {
        new FormalArchiveServiceHelper().createFormalArchive(RequestContext.get(), volumeIds, "archive");

        DynamicObject[] bills = BusinessDataServiceHelper.load("fpy_formal_archive", "", null);
        assertEquals(2, bills.length);
        // The A1 bill is picked out by its volume count of 2, so load order doesn't matter. Its
        // bill number starts with ZS and it has one entry per volume.
        DynamicObject first = Arrays.stream(bills).filter(b -> b.getInt("fpy_eafc_volume_count") == 2).findFirst().get();
        assertTrue(first.getString("billno").startsWith("ZS"));
        assertEquals(2, first.getInt("fpy_eafc_file_count"));
        assertEquals(2, first.getDynamicObjectCollection("entryentity").size());
        assertEquals(org.getPkValue(), first.getDynamicObject("fpy_eafc_archive_org").getPkValue());
        for (Object id : volumeIds) {
            assertEquals("3", BusinessDataServiceHelper.loadSingle(id, "eafc_volume").getString("eafc_volume_stauts"));
        }
        // Each of the three volumes gets one log row with status "1".
        assertEquals(3, BusinessDataServiceHelper.load("eafc_arc_record_vol_log", "", new QFilter("eafc_status", "=", "1").toArray()).length);
    }

    @Test
    void reverseArchiveMakesReverseBillsInstead() {
        new FormalArchiveServiceHelper().createFormalArchive(RequestContext.get(), volumeIds, "reverseArchive");

        assertEquals(0, BusinessDataServiceHelper.load("fpy_formal_archive", "", null).length);
        assertEquals(2, BusinessDataServiceHelper.load("eafc_reverse_archive", "", null).length);
        assertEquals("10", BusinessDataServiceHelper.loadSingle(volumeIds.get(2), "eafc_volume").getString("eafc_volume_stauts"));
        // Reverse writes one status-"4" log row per volume.
        assertEquals(3, BusinessDataServiceHelper.load("eafc_arc_record_vol_log", "", new QFilter("eafc_status", "=", "4").toArray()).length);
    }
}
