/*
 * Exercises InvoiceSaveService three ways: saveInsideInvoice writes an entered invoice to
 * eafc_invoice and a detail row keyed by its serial number, and a resubmission updates both;
 * saveInsideInvoiceFromRec copies a recognised invoice's file from an outside URL into the
 * attachment file service and marks a repeat; updateInvoice moves the detail row to the new type's
 * table. Setup gives a fresh Store, a param with archive org, book type and org ids, and invoice
 * types 1 and 28 with fixed ids.
 */
package kd.eafc.collect.service.recognition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.common.Rows;
import standin.LoopbackServer;
import standin.Store;

class InvoiceSaveServiceTest {
    private JSONObject param;

    @BeforeEach
    void rows() {
        Store.reset();
        param = new JSONObject();
        param.put("arcorg", Rows.save("eafc_arc_org", "number", "A01", "name", "Archive 1").getPkValue());
        param.put("bookType", Rows.save("eafc_book_type", "number", "B01", "name", "Book").getPkValue());
        param.put("orgId", Rows.save("bos_org", "number", "O1", "name", "Org 1").getPkValue());
        Rows.save("eafc_category", "number", "PZ", "name", "Vouchers");
        Rows.save("eafc_business_type", "number", "FP", "name", "Invoice", "eafc_businesstype", 99, "eafc_billid", "eafc_invoice");
        // Fixed ids let the update test compare invoice_type.id with 28L.
        Rows.save("eafc_invoice_type", "id", 1L, "number", "1", "name", "E-invoice");
        Rows.save("eafc_invoice_type", "id", 28L, "number", "28", "name", "Air");
    }

    /**
     * Detail rows are found by serial_no, the value shared with the main eafc_invoice row.
     */
    private static List<DynamicObject> rows(String entity, String serialNo) {
        return Store.select(entity, new QFilter[]{new QFilter("serial_no", "=", serialNo)});
    }

    @Test
    void enteredInvoiceIsSavedWithItsLinesAndAResubmissionUpdatesIt() {
        JSONObject invoice = JSON.parseObject("{\"invoice_type\":\"1\",\"invoice_code\":\"044001900111\",\"invoice_no\":\"1001\","
                + "\"invoice_date\":\"2026-03-02\",\"total_amount\":106,\"remark\":\"first\","
                + "\"items\":[{\"goods_name\":\"Paper\",\"amount\":100},{\"goods_name\":\"Ink\",\"amount\":6}]}");
        InvoiceSaveService service = new InvoiceSaveService();

        Object id = service.saveInsideInvoice(invoice, param, false, false);
        JSONObject again = JSON.parseObject(invoice.toJSONString());
        again.put("remark", "second");
        // The resubmission differs only in its remark, and must return the same id and still leave
        // one detail row, now holding the new remark and both lines.
        Object sameId = service.saveInsideInvoice(again, param, false, false);

        assertEquals(id, sameId);
        DynamicObject main = Store.get("eafc_invoice", id);
        assertEquals("1", main.getString("eafc_delete"));
        assertEquals("2", main.getString("eafc_sign_status"));
        List<DynamicObject> details = rows("eafc_invoice_detail_zzs", main.getString("serial_no"));
        assertEquals(1, details.size());
        assertEquals("second", details.get(0).getString("remark"));
        assertEquals("Ink", details.get(0).getDynamicObjectCollection("items").get(1).getString("goods_name"));
    }

    @Test
    void recognisedInvoiceFileOutsideIsCopiedInAndARepeatIsMarked() {
        // Serves the PDF bytes only at /files/inv.pdf and null for any other path.
        LoopbackServer outside = new LoopbackServer() {
            @Override
            protected Object answer(Request request) {
                return "/files/inv.pdf".equals(request.path) ? "%PDF-invoice".getBytes(StandardCharsets.UTF_8) : null;
            }
        };
        try {
            JSONObject recognised = JSON.parseObject("{\"invoiceType\":\"1\",\"invoiceCode\":\"044001900111\",\"invoiceNo\":\"2002\","
                    + "\"invoiceDate\":\"2026-03-02\",\"totalAmount\":\"10\",\"localUrl\":\"" + outside.url() + "/files/inv.pdf\"}");
            InvoiceSaveService service = new InvoiceSaveService();

            // The first save returns the new id; the same recognised invoice again returns repeat_
            // plus that id.
            Object id = service.saveInsideInvoiceFromRec(recognised, param);
            Object repeat = service.saveInsideInvoiceFromRec(JSON.parseObject(recognised.toJSONString()), param);

            assertEquals("repeat_" + id, repeat);
            String url = Store.get("eafc_invoice", id).getString("download_url");
            // download_url must be a file service path ending in inv.pdf, not the outside http
            // URL.
            assertTrue(url.endsWith("inv.pdf") && !url.startsWith("http"), url);
            assertTrue(FileServiceFactory.getAttachmentFileService().exists(url));
        } finally {
            // The outside server is stopped in finally, so a failed assertion does not leave it
            // running.
            outside.stop();
        }
    }

    @Test
    void updateToAnotherTypeMovesTheDetailRecord() {
        JSONObject invoice = JSON.parseObject("{\"invoice_type\":\"1\",\"invoice_code\":\"044001900111\",\"invoice_no\":\"3003\","
                + "\"invoice_date\":\"2026-03-02\",\"total_amount\":5}");
        InvoiceSaveService service = new InvoiceSaveService();
        Object id = service.saveInsideInvoice(invoice, param, false, false);
        String serialNo = Store.get("eafc_invoice", id).getString("serial_no");

        // invoice_type 28 is passed as a number along with passenger_name; afterwards the zzs
        // detail table has no row for the serial number and the air table has one.
        service.updateInvoice((Long) id, JSON.parseObject("{\"invoice_type\":28,\"passenger_name\":\"Li\"}"));

        assertEquals(28L, Store.get("eafc_invoice", id).getLong("invoice_type.id"));
        assertTrue(rows("eafc_invoice_detail_zzs", serialNo).isEmpty());
        assertEquals("Li", rows("eafc_invoice_detail_air", serialNo).get(0).getString("passenger_name"));
    }
}
