/*
 * Drives RecognitionService.startRecognition end to end against the store. Each test saves a batch
 * row in eafc_archive_info and a collect-tree file row under the same batch number, runs
 * recognition by that number, then reads back the saved bills, the tree row and the batch row.
 * rows() clears the store and saves the shared archive org, book type, org, category, voucher
 * business type and invoice type, so every test starts from the same base rows. The batch number
 * is the only link between the call, the batch row and the tree row; a mismatch would leave the
 * service nothing to read.
 */
package kd.eafc.collect.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.BankOcrServer;
import standin.Store;

class RecognitionServiceTest {
    private DynamicObject arcOrg;
    private DynamicObject bookType;
    private DynamicObject org;

    @BeforeEach
    void rows() {
        // Clearing first keeps rows from an earlier test out of the invoice-number and select-all
        // queries below.
        Store.reset();
        arcOrg = Rows.save("eafc_arc_org", "number", "A01", "name", "Archive 1");
        bookType = Rows.save("eafc_book_type", "number", "B01", "name", "Book");
        org = Rows.save("bos_org", "number", "O1", "name", "Org 1");
        Rows.save("eafc_category", "number", "PZ", "name", "Vouchers");
        Rows.save("eafc_business_type", "number", "PZ", "name", "Voucher", "eafc_businesstype", 1, "eafc_billid", "eafc_voucher");
        // Saved with id 1 so that the invoiceType value 1 in the first test's file has a matching
        // type row.
        Rows.save("eafc_invoice_type", "id", 1L, "number", "1", "name", "E-invoice");
    }

    /**
     * Saves the batch row that startRecognition finds by number. Its business type row decides
     * which bill entity the test expects to be filled; the other references are the rows saved in
     * rows().
     */
    private DynamicObject batch(String no, DynamicObject type) {
        return Rows.save("eafc_archive_info", "eafc_batch_no", no, "eafc_business_type", type, "eafc_book_type", bookType,
                "eafc_org", org, "eafc_arcorg", arcOrg, "eafc_store_form", "1", "eafc_source_in_out", "1");
    }

    /**
     * Writes the content to a file under /collect/<batchNo>/<name> and saves a tree row pointing
     * at it, with both URLs set to that path. The size is the byte length and the suffix is the
     * text after the last dot, so inv.txt gives txt. The status starts at 4, so each test can see
     * it change to 0 or 1.
     */
    private DynamicObject treeFile(String batchNo, String name, byte[] content) {
        String path = Rows.file("/collect/" + batchNo + "/" + name, content);
        return Rows.save("eafc_collect_tree", "eafc_archive_batch_no", batchNo, "eafc_file_name", name,
                "eafc_file_url", path, "eafc_original_file_url", path, "eafc_file_size", content.length,
                "eafc_file_suffix", name.substring(name.lastIndexOf('.') + 1), "eafc_file_status", "4");
    }

    @Test
    void invoiceBatchSavesTheRecognisedInvoicesAndEnablesThem() {
        DynamicObject fp = Rows.save("eafc_business_type", "number", "FP", "name", "Invoice", "eafc_businesstype", 99,
                "eafc_billid", "eafc_invoice");
        DynamicObject info = batch("C1", fp);
        // The recogniser reads these key: value lines. invoiceNo 12345678 is what the query below
        // finds, and salerName is checked on the detail row.
        DynamicObject file = treeFile("C1", "inv.txt", ("invoiceType: 1\ninvoiceCode: 044001900111\ninvoiceNo: 12345678\n"
                + "invoiceDate: 2026-03-02\ntotalAmount: 106.00\nsalerName: Seller Ltd\n").getBytes(StandardCharsets.UTF_8));

        new RecognitionService().startRecognition("C1");

        // Expecting exactly one row shows the file was saved once, not once per line or per pass.
        List<DynamicObject> invoices = Store.select("eafc_invoice", new QFilter[]{new QFilter("invoice_no", "=", "12345678")});
        assertEquals(1, invoices.size());
        DynamicObject invoice = invoices.get(0);
        assertEquals("1", invoice.getString("eafc_delete"));
        // The detail row is joined to the invoice through serial_no, not through the primary key.
        assertEquals("Seller Ltd", Store.select("eafc_invoice_detail_zzs", new QFilter[]{
                new QFilter("serial_no", "=", invoice.getString("serial_no"))}).get(0).getString("saler_name"));
        DynamicObject tree = BusinessDataServiceHelper.loadSingle(file.getPkValue(), "eafc_collect_tree");
        assertEquals("0", tree.getString("eafc_file_status"));
        // The tree row keeps the ids of the bills made from it, each followed by a comma, so one
        // invoice gives its id and a single trailing comma.
        assertEquals(invoice.getPkValue() + ",", tree.getString("eafc_file_detail_id_tag"));
        DynamicObject done = BusinessDataServiceHelper.loadSingle(info.getPkValue(), "eafc_archive_info");
        assertEquals("3", done.getString("eafc_task_status"));
        // compareTo is used instead of equals, so a progress of 1.00 or 1 both count as complete.
        assertEquals(0, done.getBigDecimal("eafc_collect_progress").compareTo(java.math.BigDecimal.ONE));
    }

    @Test
    void receiptBatchIsReadPageByPageByTheOcrGateway() {
        DynamicObject hd = Rows.save("eafc_business_type", "number", "HD", "name", "Receipt", "eafc_businesstype", 13,
                "eafc_billid", "eafc_bank_receipt");
        BankOcrServer ocr = BankOcrServer.get();
        // The client id and key registered on the gateway must equal the jyj_check_clientId and
        // jyj_check_key settings below. The base URL joined with bank_ocr_url is where the pages
        // are sent.
        ocr.client("c1", "k1");
        Rows.config("fpy_status_bank", "true");
        Rows.config("fpy_type_bank", "1");
        Rows.config("jyj_base_url", ocr.url());
        Rows.config("bank_ocr_url", "/ocr/bank");
        Rows.config("jyj_check_clientId", "c1");
        Rows.config("jyj_check_key", "k1");
        DynamicObject info = batch("C2", hd);
        // Each string becomes one PDF page, so two pages should give two receipts.
        DynamicObject file = treeFile("C2", "receipts.pdf", Rows.pdf(
                "ftradeId: T1\nfamount: 100.00\nftradeDate: 2026-03-05\nfpayeeName: Payee 1",
                "ftradeId: T2\nfamount: 250.50\nftradeDate: 2026-03-06\nfpayeeName: Payee 2"));

        new RecognitionService().startRecognition("C2");

        List<DynamicObject> receipts = Store.select("eafc_bank_receipt", new QFilter[0]);
        assertEquals(2, receipts.size());
        DynamicObject second = receipts.stream().filter(r -> "T2".equals(r.getString("eafc_tradeid"))).findFirst().get();
        assertEquals("Payee 2", second.getString("eafc_payeename"));
        assertEquals(0, new java.math.BigDecimal("250.50").compareTo(second.getBigDecimal("eafc_amount")));
        // Each receipt gets its own file, whose name ends with its page number: _2.pdf for the
        // second page.
        assertTrue(second.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filename").endsWith("_2.pdf"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(file.getPkValue(), "eafc_collect_tree").getString("eafc_file_status"));
        assertEquals("3", BusinessDataServiceHelper.loadSingle(info.getPkValue(), "eafc_archive_info").getString("eafc_task_status"));
    }

    @Test
    void fileWithNothingRecognisedFailsTheBatch() {
        DynamicObject fp = Rows.save("eafc_business_type", "number", "FP", "name", "Invoice", "eafc_businesstype", 99,
                "eafc_billid", "eafc_invoice");
        DynamicObject info = batch("C3", fp);
        // Text without any key: value lines gives nothing to save, so the single file counts as
        // one failed page.
        DynamicObject file = treeFile("C3", "blank.txt", "no invoice here".getBytes(StandardCharsets.UTF_8));

        new RecognitionService().startRecognition("C3");

        assertEquals("1", BusinessDataServiceHelper.loadSingle(file.getPkValue(), "eafc_collect_tree").getString("eafc_file_status"));
        DynamicObject done = BusinessDataServiceHelper.loadSingle(info.getPkValue(), "eafc_archive_info");
        assertEquals("5", done.getString("eafc_task_status"));
        // The status text ends with the failed-page count, which is 1 for this single file.
        assertTrue(done.getString("eafc_status_describe").endsWith("采集失败页数:1"));
    }
}
