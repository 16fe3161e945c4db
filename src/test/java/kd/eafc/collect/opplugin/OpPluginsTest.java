/*
 * Runs the operation plug-ins of vouchers, volumes, bills and handover records through
 * OperationServiceHelper and checks the rows and scheduled jobs they leave behind. reset seeds an
 * archive org, a book type, a user and an org, and voucher builds eafc_voucher rows on top of them
 * with overridable fields. Quick archiving is checked through the eafc_record_save row, the
 * handover row whose lot matches it and the last dispatched job.
 */
package kd.eafc.collect.opplugin;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.formplugin.pre.Rows.march;
import static kd.eafc.collect.formplugin.pre.Rows.reload;
import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import standin.Store;

/** The operation plug-ins: quick archive with data sync, handover receive and image sync. */
class OpPluginsTest {
    /**
     * Seeded anew in reset and used as the default org and book type of every voucher.
     */
    DynamicObject org;
    DynamicObject book;

    @BeforeEach
    void reset() {
        Store.reset();
        org = save("eafc_arc_org", "number", "A01", "name", "甲", "enable", "1");
        book = save("eafc_book_type", "number", "defaul_main", "name", "主账簿");
        save("bos_user", "id", 1L, "number", "admin", "name", "admin");
        save("bos_org", "id", 1L, "number", "O1", "name", "总部");
    }

    /**
     * The extra pairs go after the base ones, so with voucher("eafc_data_stauts", "5") the key
     * appears twice and the test expects the later value 5 to take effect.
     */
    private DynamicObject voucher(Object... more) {
        Object[] base = {"eafc_arcorg", org, "eafc_book_type", book, "eafc_period", march(1),
                "eafc_data_stauts", "3", "eafc_entity_status", "1", "eafc_vouchernum", "1"};
        // copyOf pads with nulls to the combined length, and arraycopy then fills that tail from
        // more.
        Object[] keyValues = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, keyValues, base.length, more.length);
        return save("eafc_voucher", keyValues);
    }

    /**
     * Takes the most recently dispatched job; if nothing was dispatched, get(-1) throws.
     */
    private static JobInfo lastJob() {
        List<JobInfo> jobs = ScheduleServiceHelper.dispatched();
        return jobs.get(jobs.size() - 1);
    }

    @Test
    void quickFileArchiveRegistersTheFilesAndDispatchesTheArchiveTask() {
        DynamicObject file = voucher();
        // Status 5 makes this voucher come back as already archived, so only file is registered
        // and its id alone goes into IDS.
        DynamicObject archived = voucher("eafc_data_stauts", "5");
        OperationResult result = OperationServiceHelper.executeOperate("quick_file_archive", "eafc_voucher",
                new DynamicObject[]{file, archived}, OperateOption.create());

        assertEquals("档案已归档", result.getAllErrorOrValidateInfo().get(0).getMessage());
        DynamicObject record = rows("eafc_record_save").get(0);
        // File-level archiving writes eafc_dimension 2 and a file count of 1, which counts only
        // the voucher not yet archived, and the handover lot equals the record's billno.
        assertEquals("2", record.getString("eafc_dimension"));
        assertEquals(1, record.getInt("eafc_file_count"));
        assertEquals(record.getString("billno"), rows("eafc_handoveraccept").get(0).getString("lot"));
        JobInfo job = lastJob();
        assertEquals("eafc_archive_file_task", job.getNumber());
        assertEquals("kd.eafc.collect.task.ArchiveRecordTask", job.getTaskClassname());
        // With no archiveType on the option the job gets SD.
        assertEquals("SD", job.getParams().get("archiveType"));
        assertEquals(Collections.singletonList(file.getPkValue()), job.getParams().get("IDS"));
    }

    @Test
    void quickVolumeArchiveRegistersTheVolumesFilesWithTheOptionsArchiveType() {
        DynamicObject volume = save("eafc_volume", "eafc_arcorg", org, "eafc_eafc_book_type", book, "eafc_volume_stauts", "2",
                "eafc_filecount", 1);
        // One voucher linked through eafc_volume_relationid gives the volume a file to register.
        voucher("eafc_volume_relationid", volume.getPkValue());
        OperateOption option = OperateOption.create();
        // The archiveType set on the OperateOption reaches the job unchanged, ZD here instead of
        // the SD seen above.
        option.setVariableValue("archiveType", "ZD");
        OperationServiceHelper.executeOperate("quick_volume_archive", "eafc_volume", new DynamicObject[]{volume}, option);

        // Volume-level archiving records dimension 1 and puts the volume id under VOLUME_IDS
        // rather than IDS.
        assertEquals("1", rows("eafc_record_save").get(0).getString("eafc_dimension"));
        assertEquals(rows("eafc_record_save").get(0).getString("billno"), rows("eafc_handoveraccept").get(0).getString("lot"));
        JobInfo job = lastJob();
        assertEquals("eafc_archive_volume_task", job.getNumber());
        assertEquals("ZD", job.getParams().get("archiveType"));
        assertEquals(Collections.singletonList(volume.getPkValue()), job.getParams().get("VOLUME_IDS"));
    }

    @Test
    void dataSyncWritesTheFilesAndTheirBaseRecords() {
        DynamicObject file = voucher();
        // The code changes only on the object before the operation; the check reads eafc_base_bill
        // under the same primary key, so data sync copies the field into the base record.
        file.set("eafc_file_code", "记-9");
        OperationServiceHelper.executeOperate("eafc_data_sync", "eafc_voucher", new DynamicObject[]{file}, OperateOption.create());
        assertEquals("记-9", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(file.getPkValue(), "eafc_base_bill")
                .getString("eafc_file_code"));
    }

    @Test
    void fileReceiveRunsTheOfflineReceptionOfTheFirstHandover() {
        // The first handover gets an entry whose attachmenturl points at no stored file, and it is
        // saved again so the entry is persisted.
        DynamicObject first = save("eafc_handoveraccept", "status", "A");
        first.getDynamicObjectCollection("entryentity").addNew().set("attachmenturl", "missing/package.zip");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{first});
        DynamicObject second = save("eafc_handoveraccept", "status", "A");
        // This operation is given primary keys rather than objects, and both handovers are passed.
        OperationServiceHelper.executeOperate("filereceive", "eafc_handoveraccept",
                new Object[]{first.getPkValue(), second.getPkValue()}, OperateOption.create());
        // the reception ran on the first handover: its package is not in the file service, so it failed
        assertEquals("B", reload(first).getString("status"));
        assertEquals("file not found: missing/package.zip", reload(first).getString("desc"));
        // The second record stays at status A, so only the first selected handover is received.
        assertEquals("A", reload(second).getString("status"));
    }

    @Test
    void synImageFetchesTheBillsImageWhenTheOrgSyncsOnline() throws Exception {
        // eafc_billid eafc_bill and eafc_businesstype 2 tie this business type to the bill entity
        // that synimage runs on.
        DynamicObject business = save("eafc_business_type", "number", "DY", "name", "单据", "eafc_billid", "eafc_bill",
                "eafc_businesstype", 2);
        // Writes three bytes to the file service; the returned url becomes the cover's downloadUrl
        // in the image record below.
        String cover = kd.eafc.collect.common.Rows.file("image/cover.png", new byte[]{1, 2, 3});
        save(standin.HostApps.BDS_IMAGE, "billImageNo", "IMG-1", "data",
                "{\"cover\":[{\"downloadUrl\":\"" + cover + "\",\"originalFileName\":\"cover.png\"}],\"attachment\":[]}");
        DynamicObject bill = save("eafc_bill", "eafc_arcorg", org, "eafc_business", business, "eafc_scanbillno", "IMG-1",
                "eafc_billno", "B1", "eafc_source_system", "ERP");
        // The eafc_online_syn_image switch is set to 1 for this org-level sync to fetch the image
        // online.
        config("eafc_online_syn_image", "1");

        OperationServiceHelper.executeOperate("synimage", "eafc_bill", new DynamicObject[]{bill}, OperateOption.create());
        // Success shows as a log row with billstatus 1 and a non-empty eafc_entryfile on the
        // reloaded bill.
        assertEquals("1", rows("eafc_image_syn_log").get(0).getString("billstatus"));
        assertFalse(reload(bill).getDynamicObjectCollection("eafc_entryfile").isEmpty());
    }
}
