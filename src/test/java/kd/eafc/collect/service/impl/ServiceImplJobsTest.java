/*
 * Drives FileHandleServiceImpl and BillServiceImpl through whole archive jobs: custom-business and
 * manual bill saves, uploads by filePath from a loopback URL or from another tenant's file server,
 * and invoices fetched from the AWS cloud, the host invoice app and the XingHan issuing side. Each
 * test starts from a reset Store, an emptied task wait list and conflict set in the EAFC cache,
 * the org and book from FileHandleServiceTest, and an invoice business type 99. The archive helper
 * carries a batch from upload through both startAnalysis calls and waits for its log to reach
 * 100%.
 */
package kd.eafc.collect.service.impl;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import standin.AwsCloudServer;
import standin.Host;
import standin.HostApps;
import standin.LoopbackServer;
import standin.Store;
import standin.TenantFileServer;
import standin.XingHanCloudServer;

/** The custom-business and manual bill saves, uploads by URL and from another tenant, and invoices fetched from the clouds. */
class ServiceImplJobsTest {

    /**
     * One service instance takes both the uploads and the startAnalysis calls of a test.
     */
    private final FileHandleServiceImpl service = new FileHandleServiceImpl();
    /** A file server on loopback: path -> content. */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Answers each request with the bytes registered in served under its path, and with null for a
     * path nothing was registered under.
     */
    private final LoopbackServer files = new LoopbackServer() {
        @Override
        protected Object answer(Request r) {
            return served.get(r.path);
        }
    };

    @BeforeEach
    void rows() {
        Store.reset();
        // The EAFC cache is not cleared by Store.reset, so the request task wait list and conflict
        // set are emptied here, and each test starts without tasks left by an earlier one.
        CacheHelper.removeAllListObjects(CacheDbEnum.EAFC, "request_task_wait_list");
        CacheHelper.removeAllSetValues(CacheDbEnum.EAFC, "request_task_conflict_exec_set");
        FileHandleServiceTest.orgAndBook();
        config("fpy_reverse_status", "0");
        // Business type 99 is the value the invoice tests pass as businessType to archive.
        save("eafc_business_type", "number", "FP", "name", "发票", "eafc_businesstype", 99, "eafc_billid", "eafc_invoice",
                "eafc_fis_system", true, "eafc_businesscode", "FP");
        // Both cloud servers come from get(), so the same instances carry across tests and are
        // cleared here rather than recreated.
        AwsCloudServer.get().clear();
        XingHanCloudServer.get().clear();
    }

    @AfterEach
    void stop() {
        files.stop();
    }

    /**
     * Reads a stored file's whole content back from the attachment file service by its URL,
     * closing the stream afterwards.
     */
    private static byte[] stored(String url) throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return in.readAllBytes();
        }
    }

    /**
     * Builds the request from FileHandleServiceTest.params for the batch and sends the content
     * base64-encoded as filebase64, returning the service's answer map.
     */
    private Map<String, Object> upload(String batch, String businessType, String fileName, byte[] content) {
        Map<String, Object> up = FileHandleServiceTest.params(batch);
        up.put("businessType", businessType);
        up.put("fileName", fileName);
        up.put("filebase64", Base64.getEncoder().encodeToString(content));
        return service.upload(up);
    }

    /** Uploads one docinfo row of the business type, then start queues the batch and the task call archives it. */
    private DynamicObject archive(String batch, String businessType, String data) throws Exception {
        // The given fragment becomes the single data element of a docinfo with an addnew header,
        // so each test writes only its field elements.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><docinfo><header><rearchflag>addnew</rearchflag><creater>CM</creater>"
                + "</header><dataList><data>" + data + "</data></dataList></docinfo>";
        // Rows are counted first, so the wait below ends once this upload's rows appear, even when
        // earlier uploads already left parsed rows.
        int parsed = Store.select("fpy_upload_xml_data", null).size();
        assertEquals("0000", upload(batch, businessType, "d.xml", xml.getBytes(StandardCharsets.UTF_8)).get("errcode"));
        QFilter ofBatch = new QFilter("eafc_batch_num", "=", batch);
        FileHandleServiceTest.await(() -> Store.select("fpy_upload_xml_data", null).size() > parsed);
        // The first startAnalysis, with dataSource CM, creates the batch's eafc_archive_log row;
        // the second, carrying requestTask and that log's id, runs the archive, which finishes
        // later, hence the wait for a progress of 100%.
        Map<String, Object> start = FileHandleServiceTest.params(batch);
        start.put("dataSource", "CM");
        assertEquals("0000", service.startAnalysis(start).get("errcode"));
        // The first log row for the batch is taken, so each test uses its own batch number.
        Object logId = Store.select("eafc_archive_log", new QFilter[]{ofBatch}).get(0).getPkValue();
        start.put("requestTask", "true");
        start.put("logId", logId);
        assertEquals("0000", service.startAnalysis(start).get("errcode"));
        FileHandleServiceTest.await(() -> "100%".equals(Store.get("eafc_archive_log", logId).getString("eafc_progress")));
        return Store.get("eafc_archive_log", logId);
    }

    @Test
    void startSavesACustomBusinessBillWithItsCategorySettings() throws Exception {
        // The custom type sends its bills to fpy_custom_catebus with eafc_fis_system false; its
        // category settings, storage period 30 and encrypt type 1, must reappear on the saved
        // bill.
        DynamicObject type = save("eafc_business_type", "number", "ZDY1", "name", "合同", "eafc_businesstype", 101,
                "eafc_businesscode", "ZDY1", "eafc_billid", "fpy_custom_catebus", "eafc_fis_system", false);
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", type,
                "eafc_storage_period", "30", "eafc_encrypt_type", "1");
        // The pdf is uploaded first under the same batch, so the file-list entry ht.pdf in the XML
        // matches it and gives the one eafc_entryfile row.
        assertEquals("0000", upload("BN1", "101", "ht.pdf", new byte[]{7}).get("errcode"));

        DynamicObject log = archive("BN1", "101", "<billid>C1</billid><billno>HT-1</billno><period>2024-03</period>"
                + "<file-list><file><name>ht.pdf</name><srcName>合同.pdf</srcName></file></file-list>");

        // fpy_executedesc is passed as the assertion message, so a failed run shows its
        // description.
        assertEquals(0, log.getInt("eafc_fail"), log.getString("fpy_executedesc"));
        DynamicObject bill = Store.select("fpy_custom_catebus", null).get(0);
        assertEquals("HT-1", bill.getString("billno"));
        assertEquals("30", bill.getString("eafc_storage_period"));
        assertEquals("1", bill.getString("eafc_encrypt_type"));
        // O1 and B1 are the org and book created by FileHandleServiceTest.orgAndBook.
        assertEquals("O1", bill.getDynamicObject("org").getString("number"));
        assertEquals("B1", bill.getDynamicObject("eafc_book_type").getString("number"));
        assertEquals(1, bill.getDynamicObjectCollection("eafc_entryfile").size());
    }

    @Test
    void manualBillIsSavedOnceUnderItsNumberWithTheManagementStandard() {
        DynamicObject dy = save("eafc_business_type", "number", "DY", "name", "单据", "eafc_businesstype", 3, "eafc_billid", "eafc_bill");
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", dy, "eafc_storage_period", "10");
        DynamicObject org = Store.select("eafc_arc_org", null).get(0);
        // The param names the org through the archive org's eafc_orgfield, passes the archive org
        // and book type ids, and adds one related file.
        JSONObject param = new JSONObject().fluentPut("eafc_billno", "D-1").fluentPut("eafc_bill_type", "报销单")
                .fluentPut("eafc_org", org.getDynamicObject("eafc_orgfield").getPkValue()).fluentPut("eafc_arcorg", org.getPkValue())
                .fluentPut("eafc_book_type", Store.select("eafc_book_type", null).get(0).getPkValue())
                .fluentPut("relatedFileArray", JSON.parseArray("[{\"eafc_filetype\":\"1\",\"eafc_file_name\":\"d.pdf\",\"eafc_file_url\":\"/d.pdf\"}]"));
        BillServiceImpl bills = new BillServiceImpl();

        // The same param is saved twice, yet only one eafc_bill row may exist, and it is the row
        // returned first by the first call.
        Object[] saved = bills.saveBillInfo(new CategoryManagerHelper(0L, 0L).defaultScheme(), param, null);
        bills.saveBillInfo(new CategoryManagerHelper(0L, 0L).defaultScheme(), param, null);

        List<DynamicObject> rows = Store.select("eafc_bill", null);
        assertEquals(1, rows.size());
        assertEquals(((DynamicObject) saved[0]).getPkValue(), rows.get(0).getPkValue());
        assertEquals("10", rows.get(0).getString("eafc_storage_period"));
        assertEquals("报销单", rows.get(0).getString("eafc_billname"));
        assertEquals("d.pdf", rows.get(0).getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filename"));
        // A param with a bill number but no org gets back an empty array.
        assertEquals(0, new BillServiceImpl().saveBillInfo(new CategoryManagerHelper(0L, 0L).defaultScheme(),
                new JSONObject().fluentPut("eafc_billno", "D-2"), null).length, "no org, nothing saved");
    }

    @Test
    void uploadReadsAFileByUrlOrFromAnotherTenantsFileServer() throws Exception {
        // a.pdf is served over the loopback URL and b.pdf from tenant t2's file server, while
        // c.pdf names tenant t9, which has no server, so its answer must name t9 in the message.
        served.put("/scan/a.pdf", "by url".getBytes(StandardCharsets.UTF_8));
        TenantFileServer tenant = kd.eafc.collect.common.Rows.tenantFileServer("t2", "a2");
        try {
            tenant.files.put("/t2/b.pdf", "from tenant".getBytes(StandardCharsets.UTF_8));
            Map<String, String> paths = Map.of("a.pdf", files.url() + "/scan/a.pdf", "b.pdf", "/t2/b.pdf?tenantId=t2&accountId=a2",
                    "c.pdf", "/t9/c.pdf?tenantId=t9&accountId=a9");
            Map<String, CustomApiResult<?>> answers = new HashMap<>();
            // Each upload goes through Host.callApi at /archive/upload, so what is checked is the
            // API result's status and message.
            paths.forEach((name, path) -> {
                Map<String, Object> p = FileHandleServiceTest.params("BN3");
                p.put("businessType", "2");
                p.put("fileName", name);
                p.put("filePath", path);
                answers.put(name, (CustomApiResult<?>) Host.callApi("/archive/upload", JSON.toJSONString(p)));
            });

            assertTrue(answers.get("a.pdf").getStatus(), answers.get("a.pdf").getMessage());
            assertTrue(answers.get("b.pdf").getStatus(), answers.get("b.pdf").getMessage());
            assertTrue(answers.get("c.pdf").getMessage().contains("租户ID:t9"));
            // Only a.pdf and b.pdf must have attachment rows, each holding exactly the content
            // from its source.
            Map<String, String> got = new HashMap<>();
            for (DynamicObject row : Store.select("eafc_upload_attachment", null)) {
                got.put(row.getString("eafc_filename"), new String(stored(row.getString("eafc_fileurl")), StandardCharsets.UTF_8));
            }
            assertEquals(Map.of("a.pdf", "by url", "b.pdf", "from tenant"), got);
        } finally {
            // The tenant server is stopped in finally, so a failed assertion does not leave it
            // running.
            tenant.stop();
        }
    }

    @Test
    void startFetchesAnInvoiceTheMessageOnlyNamesFromTheAwsInvoiceCloud() throws Exception {
        AwsCloudServer aws = AwsCloudServer.get();
        // The client's id, secret and key registered here are the same three values the config
        // rows below hand to the invoice run, along with the cloud's URL.
        aws.client("buyer-client", "buyer-secret", "buyer-key-00001");
        for (String[] kv : new String[][]{{"eafc_inv_config", "invAws"}, {"eafc_inv_status", "true"}, {"eafc_aws_status", "0"},
                {"eafc_aws_url", aws.url()}, {"eafc_clientid", "buyer-client"}, {"eafc_clientsecret", "buyer-secret"},
                {"eafc_encryptkey", "buyer-key-00001"}}) {
            config(kv[0], kv[1]);
        }
        // The invoice's downloadUrl points at the loopback server, so the run has to fetch this
        // PDF and keep it in the attachment file service.
        served.put("/inv/S1.pdf", "%PDF-S1".getBytes(StandardCharsets.UTF_8));
        aws.buyerInvoices.add(JSON.parseObject("{\"serialNo\":\"S1\",\"invoiceType\":\"1\",\"invoiceCode\":\"C1\",\"invoiceNo\":\"1001\","
                + "\"invoiceDate\":\"2024-03-02\",\"totalAmount\":10,\"remark\":\"from aws\",\"downloadUrl\":\"" + files.url() + "/inv/S1.pdf\"}"));

        // The message carries only serialNo S1; the number, remark and file must all come from the
        // cloud's buyer invoice.
        DynamicObject log = archive("BN8", "99", "<serialNo>S1</serialNo>");

        assertEquals(0, log.getInt("eafc_fail"), log.getString("fpy_executedesc"));
        assertEquals("发票[1件]", log.getString("eafc_desc"));
        DynamicObject invoice = Store.select("eafc_invoice", null).get(0);
        assertEquals("1001", invoice.getString("invoice_no"));
        assertEquals("from aws", invoice.getString("remark"));
        assertEquals("O1", invoice.getDynamicObject("eafc_arcorg").getString("number"));
        // download_url is read through the attachment file service, so it must name the copied
        // file rather than the loopback URL.
        assertArrayEquals("%PDF-S1".getBytes(StandardCharsets.UTF_8), stored(invoice.getString("download_url")));
    }

    @Test
    void theHostInvoiceAppAndTheXingHanIssuingSideAnswerForTheirSettings() throws Exception {
        // With invInner, the invoice comes from the host app row under HostApps.RIM_INVOICE keyed
        // by serial number S9.
        config("eafc_inv_config", "invInner");
        config("eafc_inv_status", "true");
        save(HostApps.RIM_INVOICE, "serialNo", "S9", "data", "{\"serialNo\":\"S9\",\"invoiceType\":\"1\",\"invoiceCode\":\"C9\","
                + "\"invoiceNo\":\"9009\",\"invoiceDate\":\"2024-03-02\",\"remark\":\"from rim\"}");
        archive("BN9", "99", "<serialNo>S9</serialNo>");
        assertEquals("from rim", Store.select("eafc_invoice", new QFilter[]{new QFilter("invoice_no", "=", "9009")}).get(0).getString("remark"));

        XingHanCloudServer xh = XingHanCloudServer.get();
        xh.app("app1", "secret1");
        for (String[] kv : new String[][]{{"eafc_iss_config", "issOuter"}, {"eafc_iss_status", "true"}, {"eafc_iss_url", xh.url()},
                {"eafc_iss_accountid", "acct"}, {"eafc_iss_appid", "app1"}, {"eafc_iss_appsecret", "secret1"}, {"eafc_iss_phonenum", "138"}}) {
            config(kv[0], kv[1]);
        }
        // The issued invoice's sellerTaxpayerId is 91TAX, the tax number saved on the archive org
        // here.
        DynamicObject org = Store.select("eafc_arc_org", null).get(0);
        org.set("eafc_company_tax", "91TAX");
        SaveServiceHelper.save(new DynamicObject[]{org});
        xh.issued.add(JSON.parseObject("{\"sellerTaxpayerId\":\"91TAX\",\"serialNo\":\"BILL-2\",\"invoiceCode\":\"C2\",\"invoiceNumber\":\"2002\","
                + "\"invoiceType\":\"026\",\"invoiceDate\":\"2024-03-02\",\"remark\":\"issued\"}"));
        // This message gives bill code, invoice code and number, and the run must log its query in
        // an eafc_invoice_log row of type issOuterData.
        archive("BN10", "99", "<billcode>BILL-2</billcode><invoicecode>C2</invoicecode><invoiceno>2002</invoiceno>");
        assertEquals("issued", Store.select("eafc_invoice", new QFilter[]{new QFilter("invoice_no", "=", "2002")}).get(0).getString("remark"));
        DynamicObject query = Store.select("eafc_invoice_log", null).get(0);
        assertEquals("issOuterData", query.getString("eafc_archive_type"));
        assertEquals("发票云", query.getString("eafc_source_system"));
    }
}
