/*
 * Drives FileHandleServiceImpl's upload and startAnalysis once for each business type in TYPES,
 * checking that each type's service saves one row in its entity with one file entry and, where
 * given, one line in its line entry. For each type the test registers a business type row whose
 * eafc_billid names the entity, uploads a PDF and a docinfo XML naming it, and waits for the XML
 * rows. It then starts the batch to get its log, starts it again as the request task with that log
 * id, and waits for 100% progress. Failures are gathered into one string, so a single run reports
 * every type that failed.
 */
package kd.eafc.collect.service.impl;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import standin.Store;

/** POST /archive/start through each business service BusinessFactory picks: one docinfo row a type, saved in its entity. */
class BusinessServicesTest {

    /**
     * One line entry with subject 1001 and debit 5, spliced into the XML of the types whose rows
     * carry a line entry.
     */
    private static final String LINE = "<jeline-list><jeline><subjno>1001</subjno><desc>d</desc><dr>5</dr></jeline></jeline-list>";

    /** business type, entity, entry the lines go to (or none), the row's own fields. */
    private static final String[][] TYPES = {
        {"3", "eafc_bill", null, "<billtype>报销单</billtype>"},
        {"7", "eafc_assetscard", null, ""},
        {"8", "eafc_ledger", "eafc_eafc_entryentity", LINE},
        {"9", "eafc_subledger", "eafc_entryentity", LINE},
        {"10", "eafc_report_month", null, ""},
        {"11", "eafc_report_quarter", null, ""},
        {"12", "eafc_report_year", null, ""},
        {"14", "eafc_report_half_year", null, ""},
        {"13", "eafc_bank_receipt", null, ""},
        {"16", "eafc_tax_declaration", null, ""},
        {"17", "eafc_journal_deposit", "eafc_eafc_entryentity", LINE},
        {"18", "eafc_journal_cash", "eafc_eafc_entryentity", LINE},
        {"19", "eafc_bank_reconciliatio", "eafc_entryentity_bus", LINE},
        {"20", "eafc_bank_statement", "eafc_eafc_entryentity", LINE},
        {"25", "fpy_assetscard_list", null, ""},
    };

    private final FileHandleServiceImpl service = new FileHandleServiceImpl();

    private void upload(String batch, String businessType, String fileName, byte[] content) {
        Map<String, Object> up = FileHandleServiceTest.params(batch);
        up.put("businessType", businessType);
        up.put("fileName", fileName);
        up.put("filebase64", Base64.getEncoder().encodeToString(content));
        // The business type is the assertion message, so a failed upload names its type.
        assertEquals("0000", service.upload(up).get("errcode"), businessType);
    }

    @Test
    void eachBusinessTypeSavesItsRowThroughItsService() throws Exception {
        Store.reset();
        // The wait list and the conflict set live in the cache rather than in Store, so
        // Store.reset alone would leave entries from earlier tests.
        CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_exec_set");
        FileHandleServiceTest.orgAndBook();
        config("fpy_reverse_status", "0");
        StringBuilder failed = new StringBuilder();
        for (String[] t : TYPES) {
            // Setting eafc_billid to t[1] is what makes the service picked for this code save into
            // that entity.
            save("eafc_business_type", "number", "T" + t[0], "name", "T" + t[0], "eafc_businesstype", Integer.parseInt(t[0]),
                    "eafc_businesscode", "T" + t[0], "eafc_billid", t[1], "eafc_fis_system", true);
            // A distinct batch per type keeps each type's XML rows, log and awaits from matching
            // another type's.
            String batch = "BN" + t[0];
            upload(batch, t[0], "f.pdf", new byte[]{1});
            // The billid "B"+code becomes the saved row's eafc_uniqueid, and the file-list names
            // f.pdf, the file uploaded just before.
            upload(batch, t[0], "d.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><docinfo><header><rearchflag>addnew</rearchflag>"
                    + "<creater>GL</creater></header><dataList><data><billid>B" + t[0] + "</billid><billcode>C" + t[0] + "</billcode>"
                    + "<period>2024-03</period>" + t[3] + "<file-list><file><name>f.pdf</name><srcName>主文件.pdf</srcName></file>"
                    + "</file-list></data></dataList></docinfo>").getBytes(StandardCharsets.UTF_8));
            FileHandleServiceTest.await(() -> !Store.select("fpy_upload_xml_data", new QFilter("fpy_batch_num", "=", batch).toArray()).isEmpty());
            Map<String, Object> start = FileHandleServiceTest.params(batch);
            start.put("dataSource", "GL");
            // The first start creates the batch's log; the second, flagged requestTask with logId,
            // does the archiving, as in FileHandleServiceTest.archive.
            assertEquals("0000", service.startAnalysis(start).get("errcode"), t[0]);
            Object logId = Store.select("eafc_archive_log", new QFilter("eafc_batch_num", "=", batch).toArray()).get(0).getPkValue();
            start.put("requestTask", "true");
            start.put("logId", logId);
            assertEquals("0000", service.startAnalysis(start).get("errcode"), t[0]);
            FileHandleServiceTest.await(() -> "100%".equals(Store.get("eafc_archive_log", logId).getString("eafc_progress")));

            List<DynamicObject> rows = Store.select(t[1], new QFilter("eafc_uniqueid", "=", "B" + t[0]).toArray());
            DynamicObject log = Store.get("eafc_archive_log", logId);
            // A type fails unless there is exactly one row, the log counts no failures, the row
            // has one file entry and, when t[2] names an entry, one line in it; the log's
            // fpy_executedesc goes into the report.
            if (rows.size() != 1 || log.getInt("eafc_fail") != 0 || rows.get(0).getDynamicObjectCollection("eafc_entryfile").size() != 1
                    || t[2] != null && rows.get(0).getDynamicObjectCollection(t[2]).size() != 1) {
                failed.append(t[0]).append(": ").append(rows.size()).append(' ').append(log.getString("fpy_executedesc")).append('\n');
            }
        }
        assertEquals("", failed.toString());
    }

    @Test
    void uploadReadsAFileByItsPathOnTheHostAttachmentServiceOrInTheTempCache() throws Exception {
        Store.reset();
        FileHandleServiceTest.orgAndBook();
        // Rows.file stores the bytes on the attachment service at a path; the temp cache returns a
        // URL that lasts 60 seconds.
        String attached = kd.eafc.collect.common.Rows.file("/scan/a.pdf", "attached".getBytes(StandardCharsets.UTF_8));
        String temp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("t.pdf",
                new ByteArrayInputStream("temp".getBytes(StandardCharsets.UTF_8)), 60);
        Map<String, Object> answers = new HashMap<>();
        // Three sources: an attachment service path, a temp cache URL, and a path with nothing
        // stored at it.
        for (String[] f : new String[][]{{"a.pdf", attached}, {"t.pdf", temp}, {"m.pdf", "/scan/missing.pdf"}}) {
            Map<String, Object> up = FileHandleServiceTest.params("BP");
            up.put("businessType", "2");
            up.put("fileName", f[0]);
            up.put("filePath", f[1]);
            answers.put(f[0], service.upload(up).get("errcode"));
        }

        // The missing path is refused with 10120 and leaves no attachment row, so only a.pdf and
        // t.pdf are read back below.
        assertEquals(Map.of("a.pdf", "0000", "t.pdf", "0000", "m.pdf", "10120"), answers);
        Map<String, String> got = new HashMap<>();
        for (DynamicObject row : Store.select("eafc_upload_attachment", null)) {
            // Reading each row's eafc_fileurl through the attachment service shows that the stored
            // URL serves the source's bytes.
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(row.getString("eafc_fileurl"))) {
                got.put(row.getString("eafc_filename"), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Map.of("a.pdf", "attached", "t.pdf", "temp"), got);
    }
}
