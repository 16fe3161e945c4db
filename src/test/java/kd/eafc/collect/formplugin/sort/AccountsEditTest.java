/*
 * Drives the sort forms for bank receipts, bank statements and invoices through Host, checking
 * results in Store. Files move through the temp file cache, the attachment file service and an
 * outside HTTP server run by LoopbackServer. Before each test the store is emptied and reseeded
 * with one org, one book type, an accounts category and business types HD, DZD and FP, which place
 * eafc_bank_receipt, eafc_bank_statement and eafc_invoice in that category. Receipt tests set
 * fields and attach files on a new or stored receipt, then click btnsave. Invoice tests open
 * eafc_invoice_sort on a stored invoice by pkValue and use the eafc_save_invoice item.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.formplugin.sort.VolumeBillTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.common.Rows;
import standin.Host;
import standin.LoopbackServer;
import standin.Store;

class AccountsEditTest {
    /**
     * Set by the seeding method before each test and used as the org and book of every receipt,
     * statement and invoice saved here.
     */
    private DynamicObject org;
    private DynamicObject book;

    @BeforeEach
    void rows() {
        Store.reset();
        org = Rows.save("eafc_arc_org", "number", "O1", "name", "Org 1");
        book = Rows.save("eafc_book_type", "number", "B1", "name", "Book");
        DynamicObject category = Rows.save("eafc_category", "number", "KJ", "name", "Accounts");
        Rows.save("eafc_business_type", "number", "HD", "name", "Receipt", "eafc_billid", "eafc_bank_receipt", "eafc_category", category);
        Rows.save("eafc_business_type", "number", "DZD", "name", "Statement", "eafc_billid", "eafc_bank_statement", "eafc_category", category);
        Rows.save("eafc_business_type", "number", "FP", "name", "Invoice", "eafc_billid", "eafc_invoice", "eafc_category", category);
    }

    /**
     * Builds one attachment entry in the shape the panel uses: a name, a temp cache URL saved with
     * timeout 60, a size and uid "u-" plus the name. size is content.length(), which matches the
     * byte count only for single-byte text such as the ASCII passed here.
     */
    static Map<String, Object> tempFile(String name, String content) {
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), 60));
        file.put("size", content.length());
        file.put("uid", "u-" + name);
        return file;
    }

    static String read(String url) throws Exception {
        // Reads a stored attachment back as UTF-8 text, so a saved file URL can be compared with
        // the text it was built from.
        return new String(FileServiceFactory.getAttachmentFileService().getInputStream(url).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void aNewReceiptTakesItsRequiredFieldsRateAndFileAndSavesWithThePeriodOfTheTradeDate() throws Exception {
        FormView view = Host.open("eafc_receipt_sort_file");
        // On a new receipt the book type is required and the period is not; the period is filled
        // at save from the trade date, so 17 March 2026 gives 1 March 2026.
        assertTrue(((FieldEdit) view.getControl("eafc_book_type")).isMustInput());
        assertFalse(((FieldEdit) view.getControl("eafc_period")).isMustInput());

        Host.setValue(view, "eafc_amount", new BigDecimal("100"));
        Host.setValue(view, "fpy_rate", new BigDecimal("7.1"));
        // The local amount follows amount times rate, 100 × 7.1 = 710, compared as a double with
        // tolerance 1e-9.
        assertEquals(710.0, ((Number) view.getModel().getValue("eafc_amount_loc")).doubleValue(), 1e-9);
        Host.setValue(view, "eafc_arcorg", org.getPkValue());
        Host.setValue(view, "eafc_book_type", book.getPkValue());
        Host.setValue(view, "eafc_tradedate_date", date(2026, 3, 17));
        Host.attach(view, "eafc_attachmentpanelap", Collections.singletonList(tempFile("r.pdf", "RECEIPT")));
        Host.click(view, "btnsave");

        DynamicObject saved = Store.get("eafc_bank_receipt", view.getModel().getDataEntity().getPkValue());
        assertEquals(date(2026, 3, 1), saved.getDate("eafc_period"));
        // eafc_period_new is only checked to start with the year, leaving its exact format open.
        assertTrue(saved.getString("eafc_period_new").startsWith("2026"), saved.getString("eafc_period_new"));
        DynamicObject file = saved.getDynamicObjectCollection("eafc_entryfile").get(0);
        assertEquals("r.pdf", file.getString("eafc_filename"));
        // The attached file lands as the first eafc_entryfile row with type "1", and its stored
        // URL returns the original text.
        assertEquals("1", file.getString("eafc_filetype"));
        assertEquals("RECEIPT", read(file.getString("eafc_fileurl")));
    }

    @Test
    void aSaveIsRefusedWhileTheStoredFileIsArchivingOrArchivedOrARequiredFieldOfTheFormIsEmpty() {
        for (String status : new String[]{"4", "5"}) {
            // Status "4" and "5" each bring their own error. The stored amount stays 1 after
            // trying to save 10, so the refusal comes before anything is written.
            DynamicObject receipt = Rows.save("eafc_bank_receipt", "eafc_data_stauts", status, "eafc_source_system", "ERP",
                    "eafc_arcorg", org, "eafc_book_type", book, "eafc_amount", BigDecimal.ONE);
            FormView view = kd.eafc.collect.common.Rows.open("eafc_receipt_sort_file", receipt.getPkValue());
            Host.setValue(view, "eafc_amount", BigDecimal.TEN);
            Host.click(view, "btnsave");
            assertEquals("4".equals(status) ? "error:当前数据归档中,不可更改" : "error:当前数据已归档,不可更改", last(view));
            assertEquals(0, BigDecimal.ONE.compareTo(Store.get("eafc_bank_receipt", receipt.getPkValue()).getBigDecimal("eafc_amount")));
        }
        FormView statement = Host.open("eafc_bank_statement_sort");
        assertTrue(((FieldEdit) statement.getControl("eafc_account_name")).isMustInput());
        Host.setValue(statement, "eafc_arcorg", org.getPkValue());
        Host.setValue(statement, "eafc_book_type", book.getPkValue());
        Host.setValue(statement, "eafc_period", date(2026, 3, 1));
        // Every other statement field is filled, so the only refusal left is the empty account
        // name, posted as a tip rather than an error, and no statement is stored.
        Host.setValue(statement, "eafc_bank_account", "6222");
        Host.click(statement, "btnsave");
        assertEquals("tip:账户名称不能为空!", last(statement));
        assertTrue(Store.select("eafc_bank_statement", new QFilter[0]).isEmpty());
    }

    @Test
    void aStoredReceiptWithAFileAndNoSourceSystemOpensWithItsFileOnThePanel() {
        DynamicObject receipt = Rows.save("eafc_bank_receipt", "eafc_data_stauts", "2", "eafc_arcorg", org, "eafc_book_type", book);
        DynamicObject file = receipt.getDynamicObjectCollection("eafc_entryfile").addNew();
        // The file row is added to the already saved receipt and saved again, so the receipt has a
        // file but no source system when the form opens.
        file.set("eafc_fileurl", Rows.file("/receipts/r.pdf", new byte[]{1}));
        file.set("eafc_filename", "r.pdf");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{receipt});

        FormView view = Rows.open("eafc_receipt_sort_file", receipt.getPkValue());
        // On open, the panel is filled from the stored eafc_entryfile rows, and its first entry
        // carries the stored file name.
        assertEquals("r.pdf", ((AttachmentPanel) view.getControl("eafc_attachmentpanelap")).getAttachmentData().get(0).get("name"));
    }

    private static String last(FormView view) {
        // Returns the newest notification; with none posted, get(-1) throws an
        // IndexOutOfBoundsException.
        return view.notifications.get(view.notifications.size() - 1);
    }

    /** An e-invoice (type 1) whose file lies on an outside server, and its detail row. */
    private DynamicObject invoice(String fileUrl) {
        // The type is saved with id 1, so a later lookup can fetch it by Store.get with 1L. The
        // detail row shares serial S1 and number 1001 with the invoice, and its remark is what the
        // form shows.
        DynamicObject type = Rows.save("eafc_invoice_type", "id", 1L, "number", "1", "name", "E-invoice");
        Rows.save("eafc_invoice_detail_zzs", "serial_no", "S1", "invoice_type", type, "invoice_no", "1001", "remark", "first");
        // fileUrl may be null, giving an invoice with no file.
        return Rows.save("eafc_invoice", "serial_no", "S1", "invoice_type", type, "invoice_code", "0440", "invoice_no", "1001",
                "total_amount", new BigDecimal("106"), "eafc_source_system", "手工", "eafc_arcorg", org,
                "download_url", fileUrl, "file_name", "inv.pdf");
    }

    private static FormView openInvoice(DynamicObject invoice) {
        return Host.open("eafc_invoice_sort", Collections.singletonMap("pkValue", invoice.getPkValue()));
    }

    private static List<Map<String, Object>> panel(FormView view) {
        return ((AttachmentPanel) view.getControl("eafc_attachmentpanelap")).getAttachmentData();
    }

    @Test
    void anInvoiceOpensWithItsFieldsAndTheFileFromItsDownloadUrl() throws Exception {
        // The server answers only the path /files/inv.pdf, with the 12 bytes of "%PDF-invoice";
        // any other path gets null from answer.
        LoopbackServer outside = new LoopbackServer() {
            @Override
            protected Object answer(Request request) {
                return "/files/inv.pdf".equals(request.path) ? "%PDF-invoice".getBytes(StandardCharsets.UTF_8) : null;
            }
        };
        try {
            FormView view = openInvoice(invoice(outside.url() + "/files/inv.pdf"));
            assertEquals("1001", view.getModel().getValue("invoice_no"));
            assertEquals("first", view.getModel().getValue("remark"));
            // The form shows status "12" although the invoice was saved with no status.
            assertEquals("12", view.getModel().getValue("eafc_data_stauts"));
            assertEquals("手工", view.getModel().getValue("eafc_source_system"));
            Map<String, Object> file = panel(view).get(0);
            assertEquals("inv.pdf", file.get("name"));
            // The file was fetched from the server into the temp cache: size 12 is the byte length
            // of the answer, and the cache URL returns the same text.
            assertEquals(12, file.get("size"));
            assertEquals("%PDF-invoice", new String(CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .getInputStream((String) file.get("url")).readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            outside.stop();
        }
    }

    @Test
    void theInvoiceFormKeepsOneFileInItsDownloadUrl() throws Exception {
        FormView view = openInvoice(invoice(null));
        // The first upload fills file_name and download_url. A second is refused with a tip,
        // leaving one panel entry and the URL still on the first file's content.
        Host.attach(view, "eafc_attachmentpanelap", Collections.singletonList(tempFile("a.pdf", "A")));
        assertEquals("a.pdf", view.getModel().getValue("file_name"));
        Host.attach(view, "eafc_attachmentpanelap", Collections.singletonList(tempFile("b.pdf", "B")));
        assertEquals("tip:只能上传一个发票主文件", last(view));
        assertEquals(1, panel(view).size());
        assertEquals("A", read((String) view.getModel().getValue("download_url")));

        // Removing the panel entry empties both fields to "" rather than null.
        Host.detach(view, "eafc_attachmentpanelap", panel(view).get(0));
        assertEquals("", view.getModel().getValue("download_url"));
        assertEquals("", view.getModel().getValue("file_name"));
    }

    @Test
    void saveInvoiceUpdatesTheStoredInvoiceAndInspectsIt() {
        DynamicObject invoice = invoice(null);
        FormView view = openInvoice(invoice);
        Host.setValue(view, "remark", "second");
        Host.setValue(view, "saler_name", "Paper Ltd");
        // The toolbar item writes the edited header into the stored invoice and sets its status to
        // "2". It also copies the remark into the detail row and creates an inspection result
        // whose detail row points back at this invoice.
        Host.itemClick(view, "eafc_save_invoice");

        assertEquals("success:保存成功", last(view));
        DynamicObject stored = Store.get("eafc_invoice", invoice.getPkValue());
        assertEquals("Paper Ltd", stored.getString("saler_name"));
        assertEquals("2", stored.getString("eafc_data_stauts"));
        assertEquals("second", Store.select("eafc_invoice_detail_zzs", new QFilter[0]).get(0).getString("remark"));
        DynamicObject inspected = Store.select("eafc_four_inspect_result", new QFilter[0]).get(0);
        assertEquals(invoice.getPkValue(), inspected.getDynamicObjectCollection("eafc_inspect_detail").get(0).get("eafc_base_billid"));
    }

    @Test
    void saveInvoiceRefusesTheNumberOfAnotherInvoiceOfTheOrg() {
        // The first invoice holds code 0440 and number 1001 in the same org, so moving the second
        // invoice to 1001 is refused with a tip and its stored number stays 1002.
        invoice(null);
        DynamicObject other = Rows.save("eafc_invoice", "serial_no", "S2", "invoice_type", Store.get("eafc_invoice_type", 1L),
                "invoice_code", "0440", "invoice_no", "1002", "eafc_arcorg", org);
        FormView view = openInvoice(other);
        Host.setValue(view, "invoice_no", "1001");
        Host.itemClick(view, "eafc_save_invoice");

        assertEquals("tip:已存在重复数据，不能更新", last(view));
        assertEquals("1002", Store.get("eafc_invoice", other.getPkValue()).getString("invoice_no"));
    }
}
