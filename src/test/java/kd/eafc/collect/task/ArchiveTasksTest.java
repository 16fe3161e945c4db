/*
 * Runs archiving tasks by class name through Host.runTask and then inspects the rows they leave in
 * Store. rows() runs before each test and seeds archive org QZ01, a default book, category DJ
 * under archive type K, and the bill type DY; bill() and record() build on these. bill() saves an
 * eafc_bill in status 4 for period 2026-03-01. record() saves a record together with its category
 * setting and a handover row whose lot is the batch number. The AWS tests build their package with
 * zip() and store it before the task reads it.
 */
package kd.eafc.collect.task;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.util.DateUtils;
import standin.Host;
import standin.Store;

/** The tasks that archive a record's files or volumes, list archived ones and analyse an AWS transfer package. */
class ArchiveTasksTest {
    private DynamicObject org;
    private DynamicObject book;
    private DynamicObject billType;

    @BeforeEach
    void rows() {
        Store.reset();
        org = save("eafc_arc_org", "number", "QZ01", "name", "Archive 1", "enable", "1");
        book = save("eafc_book_type", "number", "B01", "name", "Book", "eafc_isdefault", true);
        DynamicObject category = save("eafc_category", "number", "DJ", "name", "Bills", "eafc_archivetype", save("eafc_archivetype", "number", "K"));
        // The storage period 1 and category DJ under type K feed the archive number checked in the
        // record test.
        billType = save("eafc_business_type", "number", "DY", "name", "Bill", "eafc_businesstype", 3,
                "eafc_billid", "eafc_bill", "eafc_category", category, "eafc_storage_period", "1");
        save("eafc_archive_manager_type", "number", "M1", "eafc_combofield", "1");
    }

    private DynamicObject bill(String code) {
        // Every bill starts in eafc_data_stauts 4 with eafc_uniqueid equal to its file code; tests
        // compare later statuses against this 4.
        return save("eafc_bill", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", billType, "eafc_file_code", code,
                "eafc_storage_period", "1", "eafc_data_stauts", "4", "eafc_uniqueid", code, "eafc_source_system", "GL",
                "eafc_period", DateUtils.stringToDate("2026-03-01", "yyyy-MM-dd"));
    }

    @Test
    void transferListTaskListsTheFilesNotListedYet() {
        DynamicObject f1 = bill("F1");
        DynamicObject f2 = bill("F2");
        Map<String, Object> params = Map.of("aggreration_level", 2, "businessTypeId", billType.getPkValue(),
                "billIds", new Object[]{f1.getPkValue(), f2.getPkValue()});
        // The task runs twice with the same bills and still leaves one list row and two
        // archived-file rows, so the second run adds nothing.
        Host.runTask(TransferArchivedListTask.class.getName(), params);
        Host.runTask(TransferArchivedListTask.class.getName(), params);

        assertEquals(1, Store.select("fpy_archived_list", null).size());
        assertEquals(2, Store.select("eafc_archived_file", null).size());
        // The bill is read back as eafc_base_bill and carries the eafc_ifgen_list flag.
        assertTrue(Store.get("eafc_base_bill", f1.getPkValue()).getBoolean("eafc_ifgen_list"));
    }

    private DynamicObject record(String billno) {
        // The category setting and a handover row whose lot equals billno are saved with the
        // record so the task can find them by the BATCH_NUM it is given.
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", billType, "eafc_custody_type", "2");
        save("eafc_handoveraccept", "lot", billno, "startdate", new Date());
        return save("eafc_record_save", "billno", billno, "eafc_business", billType, "eafc_record_date", new Date(),
                "eafc_record_user", save("bos_user", "name", "Clerk"));
    }

    @Test
    void recordTaskArchivesTheFilesOfTheRecordAndClosesTheHandover() {
        DynamicObject file = bill("F1");
        DynamicObject record = record("DJ1");
        Host.runTask(ArchiveRecordTask.class.getName(), Map.of("IDS", List.of(file.getPkValue()), "RECORD_TYPE", "RECORD_TYPE_FILE",
                "BATCH_NUM", "DJ1"));

        DynamicObject saved = Store.get("eafc_record_save", record.getPkValue());
        assertEquals("2", saved.getString("eafc_status"));
        // The record name joins org name, book name and period: Archive 1, Book and 2026-03-01
        // give Archive 1_Book_2026-03-01.
        assertEquals("Archive 1_Book_2026-03-01", saved.getString("eafc_record_name"));
        assertEquals(1, saved.getInt("eafc_file_count"));
        DynamicObject archived = Store.get("eafc_base_bill", file.getPkValue());
        // The archive number begins with QZ01, K, DJ, DY, 2026 and D10 joined by middle dots; only
        // this prefix is checked.
        assertTrue(archived.getString("eafc_archivenum").startsWith("QZ01-K·DJ·DY·2026·D10·"), archived.getString("eafc_archivenum"));
        assertEquals("5", archived.getString("eafc_data_stauts"));
        assertEquals(1, Store.select("eafc_archived_file", null).size());
        DynamicObject accept = Store.select("eafc_handoveraccept", null).get(0);
        // The DJ1 handover row ends with status C and check_status 1.
        assertEquals("C", accept.getString("status"));
        assertEquals("1", accept.getString("check_status"));
    }

    @Test
    void recordTaskMarksTheRecordsInspectionFailedWhenAVolumeFailsIt() {
        DynamicObject pz = save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_businesstype", 1, "eafc_billid", "eafc_voucher");
        // A PZ volume in volume status 3 with one voucher in status 4 linked to it through
        // eafc_volume_relationid.
        DynamicObject volume = save("eafc_volume", "eafc_arcorg", org, "eafc_eafc_book_type", book, "eafc_eafc_business", pz,
                "eafc_eafc_basedatafield", pz, "eafc_eafc_volume", "0001", "eafc_volume_stauts", "3",
                "eafc_eafc_period", DateUtils.stringToDate("2026-03-01", "yyyy-MM-dd"));
        save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", pz, "eafc_volume_relationid", volume.getPkValue(),
                "eafc_uniqueid", "V1", "eafc_data_stauts", "4");
        DynamicObject record = record("DJ2");

        Host.runTask(ArchiveRecordTask.class.getName(), Map.of("VOLUME_IDS", new ArrayList<>(List.of(volume.getPkValue())),
                "RECORD_TYPE", "RECORD_TYPE_VOLUME", "BATCH_NUM", "DJ2"));

        // The volume run fails inspection: eafc_inspect and completeness become 2 while trust is
        // 1, and the handover gets check_status 2.
        DynamicObject saved = Store.get("eafc_record_save", record.getPkValue());
        assertEquals("2", saved.getString("eafc_inspect"));
        assertEquals("2", saved.getString("eafc_inspect_completeness"));
        assertEquals("1", saved.getString("eafc_inspect_trust"));
        assertEquals("2", Store.select("eafc_handoveraccept", null).get(0).getString("check_status"));
    }

    @Test
    void recordTaskWithoutItsRecordArchivesNothing() {
        DynamicObject file = bill("F1");
        // Batch DJ9 has no record row, so the bill keeps status 4.
        Host.runTask(ArchiveRecordTask.class.getName(), Map.of("IDS", List.of(file.getPkValue()), "RECORD_TYPE", "RECORD_TYPE_FILE",
                "BATCH_NUM", "DJ9"));
        assertEquals("4", Store.get("eafc_base_bill", file.getPkValue()).getString("eafc_data_stauts"));
    }

    @Test
    void registrationTaskArchivesTheConfiguredOrgsRegisteredFilesAutomatically() {
        // Rows for the current request's user and org are saved, and config entries name org QZ01
        // and type DY for the registration task.
        save("bos_user", "id", Long.parseLong(kd.bos.context.RequestContext.get().getUserId()), "name", "admin");
        save("bos_org", "id", kd.bos.context.RequestContext.get().getOrgId(), "name", "总部");
        kd.eafc.collect.common.Rows.config("eafc_archive_arcorg", "QZ01");
        kd.eafc.collect.common.Rows.config("eafc_archive_type", "DY");
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", billType,
                "eafc_aggregation_level_g", "2", "eafc_isseparate", true, "eafc_custody_type", "2");
        DynamicObject registered = bill("F1");
        // Only F1 is moved to status 2; F2 stays at 4 and is left out of the record.
        registered.set("eafc_data_stauts", "2");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{registered});
        bill("F2");

        Host.runTask(RegistrationArchiveTask.class.getName(), null);

        DynamicObject record = Store.select("eafc_record_save", null).get(0);
        assertEquals(1, record.getInt("eafc_file_count"));
        // The dispatched job carries archiveType ZD and only the registered id. The bill reaches
        // status 5 after the job runs, which is why the test waits for it with await.
        kd.bos.schedule.api.JobInfo job = kd.bos.servicehelper.schedule.ScheduleServiceHelper.dispatched().get(0);
        assertEquals("ZD", job.getParams().get("archiveType"));
        assertEquals(List.of(registered.getPkValue()), job.getParams().get("IDS"));
        kd.eafc.collect.formplugin.integrate.Rows.await(() -> "5".equals(Store.get("eafc_base_bill", registered.getPkValue()).getString("eafc_data_stauts")));
        // get(1) is F2, the second bill saved, still in status 4.
        assertEquals("4", Store.select("eafc_base_bill", null).get(1).getString("eafc_data_stauts"));
    }

    /**
     * Builds a zip in memory whose entry names are encoded in GBK while contents are written as
     * UTF-8 bytes.
     */
    private static byte[] zip(Map<String, String> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, Charset.forName("GBK"))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Test
    void awsTransferAnalysisUnpacksThePackageAndSavesItsArchivesByClassification() throws Exception {
        save("eafc_business_type", "number", "ZZ", "name", "总账");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        byte[] pack = zip(new java.util.LinkedHashMap<>(Map.of(
                "说明文件.xml", xml + "<说明文件><载体编号>ZT-1</载体编号><年度>2026</年度></说明文件>",
                "目录文件.xml", xml + "<目录文件><归档文件><档号>DH-1</档号><分类代码>ZB.ZZ</分类代码><账簿编码>QZ01</账簿编码>"
                        + "<题名>总账</题名><文件路径>data/L1</文件路径></归档文件></目录文件>",
                "data/L1/L1.xml", xml + "<总账><归档数据><档案号>DH-1</档案号><ID>L1</ID><期属>2026-03</期属>"
                        + "<文件信息><文件详细信息><文件类型>主文件</文件类型><文件路径>data/L1/main.pdf</文件路径><文件名称>main.pdf</文件名称>"
                        + "</文件详细信息></文件信息></归档数据></总账>",
                "data/L1/main.pdf", "pdf")));
        // The package is stored at /aws/AWS-1.zip, the transfer row keeps that url, and the
        // handover row shares lot AWS-1.
        DynamicObject transfer = save("fpy_aws_transfer", "fpy_batchnum", "AWS-1",
                "fpy_fileurl", kd.eafc.collect.common.Rows.file("/aws/AWS-1.zip", pack));
        DynamicObject accept = save("eafc_handoveraccept", "lot", "AWS-1", "startdate", new Date());

        Host.runTask(AWSTransferAnalysisTask.class.getName(), new java.util.HashMap<>(Map.of("batchNum", "AWS-1")));

        DynamicObject done = Store.get("fpy_aws_transfer", transfer.getPkValue());
        // Success leaves billstatus B, carrier number ZT-1 from the description file, four
        // transfer-file rows, one ledger row and a handover closed with C; fpy_desc is shown if
        // the assertion fails.
        assertEquals("B", done.getString("fpy_billstatus"), done.getString("fpy_desc"));
        assertEquals("ZT-1", done.getString("fpy_number"));
        assertEquals(4, Store.select("fpy_aws_transfer_file", null).size());
        DynamicObject dir = Store.select("fpy_aws_transfer_dir", null).get(0);
        assertEquals("B", dir.getString("fpy_billstatus"), dir.getString("fpy_desc"));
        assertEquals(1, Store.select("eafc_ledger", null).size());
        assertEquals("C", Store.get("eafc_handoveraccept", accept.getPkValue()).getString("status"));

        // A url with no stored file ends in billstatus C, with a description naming the missing
        // path.
        DynamicObject missing = save("fpy_aws_transfer", "fpy_batchnum", "AWS-2", "fpy_fileurl", "/aws/none.zip");
        save("eafc_handoveraccept", "lot", "AWS-2", "startdate", new Date());
        Host.runTask(AWSTransferAnalysisTask.class.getName(), new java.util.HashMap<>(Map.of("batchNum", "AWS-2")));
        assertEquals("C", Store.get("fpy_aws_transfer", missing.getPkValue()).getString("fpy_billstatus"));
        assertEquals("移交包文件不存在:/aws/none.zip", Store.get("fpy_aws_transfer", missing.getPkValue()).getString("fpy_desc"));
    }

    @Test
    void awsTransferAnalysisWhoseClassificationCannotBeAnalysedIsMarkedFailed() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // Classification QT.QT has no business type saved here. The package cannot be analysed, so
        // the transfer ends in C and the handover row in B.
        byte[] pack = zip(Map.of("目录文件.xml", xml + "<目录文件><归档文件><档号>DH-9</档号><分类代码>QT.QT</分类代码>"
                + "<账簿编码>QZ01</账簿编码><文件路径>data/Q1</文件路径></归档文件></目录文件>"));
        DynamicObject transfer = save("fpy_aws_transfer", "fpy_batchnum", "AWS-9",
                "fpy_fileurl", kd.eafc.collect.common.Rows.file("/aws/AWS-9.zip", pack));
        DynamicObject accept = save("eafc_handoveraccept", "lot", "AWS-9", "startdate", new Date());

        Host.runTask(AWSTransferAnalysisTask.class.getName(), new java.util.HashMap<>(Map.of("batchNum", "AWS-9")));

        assertEquals("C", Store.get("fpy_aws_transfer", transfer.getPkValue()).getString("fpy_billstatus"));
        assertEquals("B", Store.get("eafc_handoveraccept", accept.getPkValue()).getString("status"));
    }
}
