/*
 * Exercises the relations import dialog. Each test fills a classpath template using Apache POI,
 * uploads it to the attachment file service, opens the dialog for a bill type, and passes it the
 * file through Host.upload. The assertions then read from the Store the links, tasks, logs and
 * store-setup rows the import wrote, or read the dialog's notification when a file is refused.
 * voucher() gives the bill, invoice and bank-receipt tests a voucher to match against.
 */
package kd.eafc.collect.formplugin.pre;

import static kd.eafc.collect.formplugin.pre.Rows.march;
import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

class ImportRelationsFormPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** The shipped template with the given data rows below its three header rows, uploaded to the attachment service. */
    static String upload(String template, String[]... rows) throws Exception {
        // A mergedRows value of 1 adds no merged regions, because the merge loop only runs when
        // mergedRows is greater than 1.
        return upload(template, 1, rows);
    }

    /** As upload, with the store columns (0-13) of the first mergedRows data rows merged into one cell each. */
    static String upload(String template, int mergedRows, String[]... rows) throws Exception {
        // A missing resource gives a null stream, and the XSSFWorkbook constructor then fails.
        try (InputStream in = ImportRelationsFormPluginTest.class.getClassLoader().getResourceAsStream("templates/" + template);
             XSSFWorkbook wb = new XSSFWorkbook(in); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                // Data starts at zero-based row 3, which leaves the header rows 0-2 as shipped.
                XSSFRow row = sheet.createRow(3 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    // A null skips the cell, so it stays absent instead of holding an empty
                    // string.
                    if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            for (int c = 0; mergedRows > 1 && c < 14; c++) {
                // Each of columns 0-13 is merged vertically from row 3 to row 2+mergedRows; for
                // example, a mergedRows of 2 merges rows 3 and 4.
                sheet.addMergedRegion(new CellRangeAddress(3, 2 + mergedRows, c, c));
            }
            wb.write(out);
            // The nanoTime path keeps several uploads in one test apart. The value the service
            // returns is what the dialog is handed.
            return FileServiceFactory.getAttachmentFileService().upload(
                    new FileItem(template, "upload/" + System.nanoTime() + ".xlsx", new ByteArrayInputStream(out.toByteArray())));
        }
    }

    static FormView dialog(String billType) {
        Map<String, Object> params = new HashMap<>();
        params.put("billType", billType);
        // billType chooses which import the dialog runs and which template it expects.
        return Host.open("eafc_relations_dialog", params);
    }

    /** An archive org A01 with a voucher 记-1 of 2026-03 in its main book. */
    static DynamicObject voucher() {
        DynamicObject org = save("eafc_arc_org", "number", "A01", "name", "Org", "enable", "1");
        DynamicObject book = save("eafc_book_type", "number", "defaul_main");
        // The voucher type, voucher number, period and org are what the sheet rows below refer to.
        return save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_period", march(1),
                "eafc_voucher_type", "记", "eafc_vouchernum", "1", "eafc_data_stauts", "2", "eafc_uniqueid", "V-1");
    }

    @Test
    void templateDownloadUploadsTheClasspathTemplate() {
        FormView view = dialog("eafc_bill");
        Host.click(view, "fpy_buttonap");
        // fpy_buttonap records a download URL.
        String url = view.downloads.get(0);
        assertTrue(url.startsWith("attachment/download.do?path="));
        // The five characters of "path=" are skipped to get the stored path, which must exist in
        // the attachment service.
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(url.substring(url.indexOf("path=") + 5)));
    }

    @Test
    void billRelationsAreImportedWithTaskLogAndErrorRows() throws Exception {
        DynamicObject voucher = voucher();
        // The bill shares the voucher's org and book, so only the bill number tells the rows
        // apart.
        DynamicObject bill = save("eafc_bill", "eafc_arcorg", voucher.get("eafc_arcorg"), "eafc_book_type",
                voucher.get("eafc_book_type"), "eafc_billno", "B1", "eafc_uniqueid", "B-1");
        // B1 has a bill and matches. B9 has none, so it becomes the import's one failure.
        String url = upload("单据匹配凭证模板.xlsx",
                new String[]{"B1", null, "A01", null, null, "2026-03", "记", "1", "A01"},
                new String[]{"B9", null, "A01", null, null, "2026-03", "记", "1", "A01"});
        FormView view = dialog("eafc_bill");
        Host.upload(view, "fpy_buttonap1", url);

        assertTrue(view.closed);
        // The dialog closes and returns sync_relation even though one row failed.
        assertEquals("sync_relation", view.returnedData);
        List<DynamicObject> links = rows("eafc_voucher_bill");
        assertEquals(1, links.size());
        assertEquals(voucher.getPkValue(), links.get(0).getLong("eafc_voucherid"));
        assertEquals(bill.getPkValue(), links.get(0).getLong("eafc_billid"));
        DynamicObject task = rows("fpy_relation_task").get(0);
        assertEquals("2", task.getString("fpy_status"));
        // The link's batch number is the task number, which ties the link to the task and to its
        // single relation log.
        assertEquals(task.getString("fpy_task_no"), links.get(0).getString("eafc_batchnum"));
        assertEquals(1, rows("fpy_relation_log", new QFilter("fpy_task_no", "=", task.getString("fpy_task_no"))).size());
        assertTrue(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_bill").getBoolean("eafc_isrel_voucher"));
        DynamicObject log = rows("eafc_import_log").get(0);
        assertEquals(1, log.getInt("eafc_fails"));
        // The failed B9 row was written at zero-based index 4, which is reported as row 5.
        assertEquals(5, log.getDynamicObjectCollection("fpy_entryentity").get(0).getInt("eafc_rows"));
        // The uploaded file is removed once it has been imported.
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(url));
    }

    @Test
    void storeSetupImportSavesStoreAreasShelvesNodesAndAllocation() throws Exception {
        save("eafc_arc_org", "number", "A01", "enable", "1");
        // With mergedRows 2, store K001 spans two sheet rows. Its store columns are merged, and
        // the second row carries only area columns 14-21. K002 is on the third row.
        String url = upload("库房设置导入模板.xlsx", 2,
                new String[]{"K001", "一号库", "十位", "10", "A01", "100", null, null, null, null, null, "是", "按组织分配", "A01",
                        "东区", "4", "40", "单面", null, "2", "2", "3"},
                new String[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                        "西区", "6", "60", "单面", null, "2", "2", "3"},
                new String[]{"K002", "二号库", "个位", "99", "A01", null, null, null, null, null, null, "否", "全局共享"});
        FormView view = dialog("eafc_store_config_base");
        Host.upload(view, "fpy_buttonap1", url);

        // K002 is the store with the error: two stores are parsed, and only K001 is saved, with
        // both of its areas.
        assertEquals("模板解析完成，共解析2个库房信息，其中1个库房信息存在错误", view.lastNotification());
        List<DynamicObject> stores = rows("eafc_store_config_base");
        assertEquals(1, stores.size());
        assertEquals(2, stores.get(0).getDynamicObjectCollection("eafc_entryentity").size());
        // Ten shelves is the sum of the column-15 values 4 and 6 from the two area rows.
        assertEquals(10, rows("eafc_shelf_config").size());
        assertEquals(40, rows("eafc_floor_config_base").size());
        // The allocation row points at the saved store's primary key.
        assertEquals(stores.get(0).getPkValue(), rows("fpy_rel_arcorgdata").get(0).getLong("fpy_data_pk"));
    }

    @Test
    void aStoreWithTextInItsShelfCountDoesNotStopTheStoresAfterIt() throws Exception {
        save("eafc_arc_org", "number", "A01", "enable", "1");
        // Text in column 3 makes K001 fail, but parsing goes on, so K002 is saved with five
        // shelves.
        String url = upload("库房设置导入模板.xlsx",
                new String[]{"K001", "一号库", "个位", "五", "A01", null, null, null, null, null, null, "否", "全局共享"},
                new String[]{"K002", "二号库", "个位", "5", "A01", null, null, null, null, null, null, "否", "全局共享"});
        FormView view = dialog("eafc_store_config_base");
        Host.upload(view, "fpy_buttonap1", url);

        assertEquals("模板解析完成，共解析2个库房信息，其中1个库房信息存在错误", view.lastNotification());
        assertEquals("K002", rows("eafc_store_config_base").get(0).getString("number"));
        assertEquals(5, rows("eafc_shelf_config").size());
    }

    @Test
    void uploadsNotFittingTheTemplateAreRefused() throws Exception {
        voucher();
        // With no data rows, the file fits no template and is refused.
        String empty = upload("单据匹配凭证模板.xlsx");
        FormView view = dialog("eafc_bill");
        Host.upload(view, "fpy_buttonap1", empty);
        assertEquals("模板不匹配！请上传正确的模板", view.lastNotification());

        // A sheet built from the invoice template is refused by the bill dialog.
        String invoiceSheet = upload("发票匹配凭证模板.xlsx", new String[]{"N1", null, null, null, "A01", null, null, "2026-03", "记", "1", "A01"});
        Host.upload(view, "fpy_buttonap1", invoiceSheet);
        assertEquals("模板不匹配！请上传正确的模板", view.lastNotification());

        // Source org codes in column 2 differ between the rows, which is refused before any task
        // is made.
        String twoOrgs = upload("单据匹配凭证模板.xlsx", new String[]{"B1", null, "A01"}, new String[]{"B2", null, "A02"});
        Host.upload(view, "fpy_buttonap1", twoOrgs);
        assertEquals("不支持一次导入多个来源单据的归档组织编码", view.lastNotification());
        assertFalse(view.closed);
        // None of the refused uploads created a relation task.
        assertTrue(rows("fpy_relation_task").isEmpty());
    }

    @Test
    void invoiceAndBankReceiptRelationsAreImported() throws Exception {
        DynamicObject voucher = voucher();
        Object org = voucher.get("eafc_arcorg");
        Object book = voucher.get("eafc_book_type");
        DynamicObject invoice = save("eafc_invoice", "eafc_arcorg", org, "eafc_book_type", book, "invoice_no", "N1", "invoice_code", "C1");
        FormView view = dialog("eafc_invoice");
        Host.upload(view, "fpy_buttonap1", upload("发票匹配凭证模板.xlsx",
                new String[]{"N1", "C1", "购方", null, "A01", null, null, "2026-03", "记", "1", "A01"}));
        assertEquals(invoice.getPkValue(), rows("eafc_voucher_invoice").get(0).getLong("eafc_invoiceid"));

        // Sets the fifth day of march(1)'s month, the same day the second bank sheet row gives as
        // text.
        Calendar day = Calendar.getInstance();
        day.setTime(march(1));
        day.set(Calendar.DAY_OF_MONTH, 5);
        DynamicObject byTrade = save("eafc_bank_receipt", "eafc_arcorg", org, "eafc_book_type", book, "eafc_tradeid", "T1");
        // This receipt has no trade id, so it can only be matched through the amount, date, payer
        // and payee columns 4-9. byTrade is matched through column 0.
        DynamicObject byFields = save("eafc_bank_receipt", "eafc_arcorg", org, "eafc_book_type", book,
                "eafc_amount", new java.math.BigDecimal("100.5"), "eafc_tradedate_date", day.getTime(),
                "eafc_paymentname", "P", "eafc_paymentaccount", "1", "eafc_payeename", "Q", "eafc_payeeaccount", "2");
        view = dialog("eafc_bank_receipt");
        Host.upload(view, "fpy_buttonap1", upload("银行回单匹配凭证模版.xlsx",
                new String[]{"T1", "A01", null, null, null, null, null, null, null, null, null, "2026-03", "记", "1", "A01"},
                new String[]{null, "A01", null, null, "100.5", "2026/03/05", "P", "1", "Q", "2", null, "2026-03", "记", "1", "A01"}));
        List<DynamicObject> links = rows("eafc_voucher_bank_receipt");
        assertEquals(2, links.size());
        // The links are created in sheet-row order.
        assertEquals(byTrade.getPkValue(), links.get(0).getLong("eafc_bankreceiptid"));
        assertEquals(byFields.getPkValue(), links.get(1).getLong("eafc_bankreceiptid"));
        assertTrue(BusinessDataServiceHelper.loadSingle(byFields.getPkValue(), "eafc_bank_receipt").getBoolean("eafc_isrel_voucher"));
    }
}
