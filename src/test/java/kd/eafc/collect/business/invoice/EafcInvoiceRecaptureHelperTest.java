/*
 * Runs EafcInvoiceRecaptureHelper.recapture end to end. Each test saves an invoice through
 * InvoiceSaveService and writes configuration rows that point at AwsCloudServer or
 * XingHanCloudServer through their url(). It then queues the invoice data the server should
 * return. The tests check either that the fetched remark lands in eafc_invoice_detail_zzs or that
 * failures come back keyed by invoice id. The buyer side ("1") uses the eafc_inv_config rows and
 * the seller side ("2") the eafc_iss_config rows.
 */
package kd.eafc.collect.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.eafc.collect.common.Rows;
import kd.eafc.collect.service.recognition.InvoiceSaveService;
import standin.AwsCloudServer;
import standin.Store;
import standin.XingHanCloudServer;

class EafcInvoiceRecaptureHelperTest {
    private JSONObject param;

    @BeforeEach
    void rows() {
        // Store and both servers are shared singletons, so they are cleared before every test to
        // keep rows and queued invoices from leaking between tests.
        Store.reset();
        AwsCloudServer.get().clear();
        XingHanCloudServer.get().clear();
        param = new JSONObject();
        param.put("arcorg", Rows.save("eafc_arc_org", "number", "A01", "name", "Archive 1").getPkValue());
        param.put("bookType", Rows.save("eafc_book_type", "number", "B01", "name", "Book").getPkValue());
        Rows.save("eafc_category", "number", "PZ", "name", "Vouchers");
        // Reference rows for the saved invoices; the invoice type with id 1 matches the "1"
        // invoice_type in the JSON below.
        Rows.save("eafc_business_type", "number", "FP", "name", "Invoice", "eafc_businesstype", 99, "eafc_billid", "eafc_invoice");
        Rows.save("eafc_invoice_type", "id", 1L, "number", "1", "name", "E-invoice");
    }

    /** An invoice kept here, as collected from the buyer ("1") or seller ("2") side. */
    private DynamicObject invoice(String inOut, String serialNo, String no) {
        // The side is passed through the shared param, so each call overwrites the
        // eafc_source_in_out of the invoice saved before it.
        param.put("eafc_source_in_out", inOut);
        Object id = new InvoiceSaveService().saveInsideInvoice(JSON.parseObject("{\"invoice_type\":\"1\",\"invoice_code\":\"C1\","
                + "\"invoice_no\":\"" + no + "\",\"serial_no\":\"" + serialNo + "\",\"saler_tax_no\":\"91TAX\","
                + "\"invoice_date\":\"2026-03-02\",\"total_amount\":10}"), param, false, false);
        return Store.get("eafc_invoice", id);
    }

    private static String remarkOf(DynamicObject invoice) {
        // The remark is read from the detail row with the same serial_no, which shows whether the
        // fetched data was stored.
        return Store.select("eafc_invoice_detail_zzs", new QFilter[]{new QFilter("serial_no", "=", invoice.getString("serial_no"))})
                .get(0).getString("remark");
    }

    @Test
    void buyerInvoiceIsFetchedAgainFromTheAwsInvoiceCloud() {
        AwsCloudServer aws = AwsCloudServer.get();
        aws.client("buyer-client", "buyer-secret", "buyer-key-00001");
        Rows.config("eafc_inv_config", "invAws");
        Rows.config("eafc_inv_status", "true");
        Rows.config("eafc_aws_status", "0");
        Rows.config("eafc_aws_url", aws.url());
        Rows.config("eafc_clientid", "buyer-client");
        Rows.config("eafc_clientsecret", "buyer-secret");
        Rows.config("eafc_encryptkey", "buyer-key-00001");
        DynamicObject invoice = invoice("1", "S1", "1001");
        aws.buyerInvoices.add(JSON.parseObject("{\"serialNo\":\"S1\",\"invoiceType\":\"1\",\"invoiceCode\":\"C1\",\"invoiceNo\":\"1001\","
                + "\"invoiceDate\":\"2026-03-02\",\"totalAmount\":10,\"remark\":\"fetched again\"}"));

        Map<String, String> failed = EafcInvoiceRecaptureHelper.recapture(new DynamicObject[]{invoice});

        assertTrue(failed.isEmpty(), failed.toString());
        assertEquals("fetched again", remarkOf(invoice));
        // Also checks that the server was asked on its serial-number query path.
        assertTrue(aws.served.contains("/m6/bill/invoice/serialnos/query"));
    }

    @Test
    void sellerInvoiceIsFetchedAgainFromTheXingHanIssuingSide() {
        XingHanCloudServer xh = XingHanCloudServer.get();
        xh.app("app1", "secret1");
        Rows.config("eafc_iss_config", "issOuter");
        Rows.config("eafc_iss_status", "true");
        Rows.config("eafc_iss_url", xh.url());
        Rows.config("eafc_iss_accountid", "acct");
        Rows.config("eafc_iss_appid", "app1");
        Rows.config("eafc_iss_appsecret", "secret1");
        Rows.config("eafc_iss_phonenum", "13800000000");
        DynamicObject invoice = invoice("2", "S2", "2002");
        // orderNo S2 carries the serial number, and the seller tax id and invoice number are the
        // same as those of the saved invoice.
        xh.issued.add(JSON.parseObject("{\"sellerTaxpayerId\":\"91TAX\",\"invoiceCode\":\"C1\",\"invoiceNumber\":\"2002\","
                + "\"orderNo\":\"S2\",\"invoiceType\":\"026\",\"invoiceDate\":\"2026-03-02\",\"includeTaxAmount\":10,\"remark\":\"issued\","
                + "\"buyerRecipientMail\":\"a@b.c\"}"));

        Map<String, String> failed = EafcInvoiceRecaptureHelper.recapture(new DynamicObject[]{invoice});

        assertTrue(failed.isEmpty(), failed.toString());
        assertEquals("issued", remarkOf(invoice));
    }

    @Test
    void invoicesThatCannotBeFetchedAreReportedOneByOne() {
        AwsCloudServer aws = AwsCloudServer.get();
        aws.client("buyer-client", "buyer-secret", "buyer-key-00001");
        // Only the seller side is configured, through issAws, and nothing is queued on the server.
        // The seller invoice therefore fails its fetch, and the buyer invoice finds no configured
        // source system. Both failures must be returned, rather than the first one stopping the
        // rest.
        Rows.config("eafc_iss_config", "issAws");
        Rows.config("eafc_iss_status", "true");
        Rows.config("eafc_aws_status", "0");
        Rows.config("eafc_aws_iss_url", aws.url());
        Rows.config("eafc_iss_clientid", "buyer-client");
        Rows.config("eafc_iss_clientsecret", "buyer-secret");
        Rows.config("eafc_iss_encryptkey", "buyer-key-00001");
        DynamicObject unknownToAws = invoice("2", "S3", "3003");
        DynamicObject noSource = invoice("1", "S4", "4004");

        Map<String, String> failed = EafcInvoiceRecaptureHelper.recapture(new DynamicObject[]{unknownToAws, noSource});

        assertEquals(2, failed.size());
        assertTrue(failed.get(unknownToAws.getString("id")).contains("销方发票获取失败，流水号：S3"));
        assertTrue(failed.get(noSource.getString("id")).contains("发票来源系统未配置"));
    }
}
