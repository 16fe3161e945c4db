/*
 * Walks a voucher through FileHandleServiceImpl as the start flow runs it: two files and an XML
 * description are uploaded under batch BN1, startAnalysis is called twice, and the voucher,
 * behaviour log and detail log are read back. The second call carries requestTask and the logId
 * created by the first, after the cache wait list is cleared, and the test then polls until that
 * log reaches status 9. A second test calls BankReturnServiceImpl.insertBankXbrl directly to see
 * where receipt XBRL content is taken from.
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.Rows;
import kd.eafc.collect.filecenter.config.FileCenterConfig;
import kd.eafc.collect.service.impl.BankReturnServiceImpl;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.collect.service.impl.FileHandleServiceTest;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import standin.DocCentreServer;
import standin.Store;
import standin.TenantFileServer;

/** The shared steps of the business services as POST /archive/start runs them for a voucher: files, behaviours, detail log. */
class AbstractBusinessServiceTest {

    /**
     * The XML lists three files: a.pdf and b.pdf are uploaded by the test and gone.pdf never is,
     * so gone.pdf is the one the detail log must name. Its creater GL is also the dataSource of
     * the start call.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><docinfo><header><rearchflag>addnew</rearchflag>"
            + "<creater>GL</creater></header><dataList><data><billid>V1</billid><billcode>BC1</billcode><period>2024-03</period>"
            + "<vouchertype>记</vouchertype><vouchernum>1</vouchernum>"
            + "<file-list><file><name>a.pdf</name><srcName>主文件.pdf</srcName></file><file><name>b.pdf</name><srcName>附件.pdf</srcName></file>"
            + "<file><name>gone.pdf</name><srcName>丢失.pdf</srcName></file></file-list>"
            + "<behavior-list><behavior><behaviorVal>1</behaviorVal><behaviorUserId>U1</behaviorUserId><behaviorTime>2024-03-05 10:00:00</behaviorTime></behavior></behavior-list>"
            + "</data></dataList></docinfo>";

    private final FileHandleServiceImpl service = new FileHandleServiceImpl();

    @BeforeEach
    void rows() {
        Store.reset();
        // Both cache keys are emptied alongside the store, so queued or conflicting tasks from an
        // earlier test cannot reach this one.
        CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_exec_set");
        // The archive org points at a bos_org with the same number O1.
        DynamicObject org = Rows.save("eafc_arc_org", "number", "O1", "name", "Org 1", "enable", "1", "eafc_orgfield", Rows.save("bos_org", "number", "O1"));
        // The book type is built by hand because its eafc_allocate_org entry must hold the org
        // before the save.
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("eafc_book_type");
        book.set("number", "B1");
        book.set("name", "Book 1");
        book.getDynamicObjectCollection("eafc_allocate_org").addNew().set("eafc_arcorg", org);
        SaveServiceHelper.save(new DynamicObject[]{book});
        // eafc_fcategory_code KJ01 becomes the prefix of the file codes checked below, and
        // eafc_billid eafc_voucher makes the archived rows vouchers.
        Rows.save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_businesstype", 1, "eafc_businesscode", "PZ",
                "eafc_fcategory_code", "KJ01", "eafc_billid", "eafc_voucher", "eafc_fis_system", true, "eafc_category", Rows.save("eafc_category", "number", "KJ"));
        Rows.config("fpy_reverse_status", "0");
    }

    /**
     * Uploads one file into batch BN1 as businessType 2 and requires errcode 0000; the returned
     * params are ignored by the callers.
     */
    private Map<String, Object> upload(String fileName, byte[] content) {
        Map<String, Object> p = FileHandleServiceTest.params("BN1");
        p.put("businessType", "2");
        p.put("fileName", fileName);
        p.put("filebase64", Base64.getEncoder().encodeToString(content));
        assertEquals("0000", service.upload(p).get("errcode"));
        return p;
    }

    @Test
    void archivingAVoucherAttachesItsFilesRecordsItsBehavioursAndLogsMissingFiles() throws Exception {
        DocCentreServer centre = new DocCentreServer();
        FileCenterConfig.docBaseUrl = centre.url();
        Rows.config("unified_access_switch", "1");
        upload("a.pdf", Rows.pdf("page 1", "page 2"));
        upload("b.pdf", new byte[]{7});
        upload("v.xml", XML.getBytes(StandardCharsets.UTF_8));
        // The XML is handled in the background, so await blocks until its single
        // fpy_upload_xml_data row exists before the analysis starts.
        FileHandleServiceTest.await(() -> Store.select("fpy_upload_xml_data", null).size() == 1);
        Map<String, Object> start = FileHandleServiceTest.params("BN1");
        start.put("dataSource", "GL");
        // The first call creates an eafc_archive_log row; after the wait list is cleared, the
        // second call repeats the start as a request task bound to that log's id.
        assertEquals("0000", service.startAnalysis(start).get("errcode"));
        DynamicObject log = Store.select("eafc_archive_log", null).get(0);
        CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
        start.put("requestTask", "true");
        start.put("logId", log.getPkValue());
        assertEquals("0000", service.startAnalysis(start).get("errcode"));
        FileHandleServiceTest.await(() -> "9".equals(Store.get("eafc_archive_log", log.getPkValue()).getString("eafc_status")));

        DynamicObject voucher = BusinessDataServiceHelper.load("eafc_voucher", "", null)[0];
        // Only two files are counted, since gone.pdf has no upload to attach.
        assertEquals(2, voucher.getInt("eafc_filecount"));
        DynamicObject main = voucher.getDynamicObjectCollection("eafc_entryfile").get(0);
        assertEquals("主文件.pdf", main.getString("eafc_filename"));
        assertEquals("1", main.getString("eafc_filetype"));
        // The main file keeps its srcName and file type 1, and its code is KJ01-ZX-, eight digits,
        // a dash and six digits.
        assertTrue(main.getString("eafc_code").matches("KJ01-ZX-\\d{8}-\\d{6}"));
        assertEquals("附件.pdf", voucher.getDynamicObjectCollection("eafc_entryfile").get(1).getString("eafc_filename"));
        // With unified_access_switch 1 and docBaseUrl set to the DocCentreServer, the main file is
        // sent there and the key it is stored under is kept in eafc_doc_filefd.
        assertTrue(centre.files.containsKey(main.getString("eafc_doc_filefd")));
        centre.stop();

        DynamicObject behaviour = Store.select("fpy_behavior_log", null).get(0);
        assertEquals("V1", behaviour.getString("eafc_bill_uniqueid"));
        DynamicObject detail = Store.select("eafc_archive_detail_log", null).get(0);
        assertEquals("V1", detail.getString("eafc_uniqueid"));
        // The detail log for bill V1 names the missing gone.pdf in fpy_desc_tag.
        assertTrue(detail.getString("fpy_desc_tag").contains("gone.pdf"));
    }

    @Test
    void receiptXbrlFilesComeFromTheOtherTenantsFileServerOrTheirOwnBase64() throws Exception {
        // The other tenant's file server is created for t2 and a2, and the finally block stops it
        // even when an assertion fails.
        TenantFileServer tenant = kd.eafc.collect.common.Rows.tenantFileServer("t2", "a2");
        try {
            tenant.files.put("xbrl/r1.xml", "<xbrl>r1</xbrl>".getBytes(StandardCharsets.UTF_8));
            JSONArray items = new JSONArray();
            // The first item's url carries tenantId t2 and accountId a2, so its content comes from
            // the other tenant's server; the second item brings its own filebase64.
            items.add(new JSONObject().fluentPut("receivexbrlname", "HD_r1.xml").fluentPut("receivexbrlurl", "xbrl/r1.xml?tenantId=t2&accountId=a2"));
            items.add(new JSONObject().fluentPut("receivexbrlname", "HD_r2.xml")
                    .fluentPut("filebase64", Base64.getEncoder().encodeToString("<xbrl>r2</xbrl>".getBytes(StandardCharsets.UTF_8))));
            Map<String, Object> xmlData = new HashMap<>();
            xmlData.put("billid", "R1");
            xmlData.put("receivexbrl-list", new JSONObject().fluentPut("receivexbrl", items));
            Map<String, Object> param = FileHandleServiceTest.params("BN1");
            param.put("businessTypeDto", new BusinessTypeConfig().getBusinessObjByBusNum("PZ"));
            // The request-level filebase64 matches neither expected content, so neither item may
            // take the request's zip.
            param.put("filebase64", Base64.getEncoder().encodeToString("the request's zip".getBytes(StandardCharsets.UTF_8)));

            new BankReturnServiceImpl().insertBankXbrl(xmlData, param, null);

            Map<String, String> stored = new HashMap<>();
            // Every row must carry billid R1 as bankuniqueno; each content is read back by xbrlurl
            // from the attachment file service and keyed by srcfilename.
            for (DynamicObject row : Store.select("eafc_xbrlfile", null)) {
                assertEquals("R1", row.getString("bankuniqueno"));
                stored.put(row.getString("srcfilename"), new String(IOUtils.toByteArray(
                        FileServiceFactory.getAttachmentFileService().getInputStream(row.getString("xbrlurl"))), StandardCharsets.UTF_8));
            }
            assertEquals("<xbrl>r1</xbrl>", stored.get("HD_r1.xml"));
            assertEquals("<xbrl>r2</xbrl>", stored.get("HD_r2.xml"));
        } finally {
            tenant.stop();
        }
    }
}
