/*
 * Drives the invoice and image-system helpers against the XingHanCloudServer and AwsCloudServer
 * singletons, whose url() is written into the Rows.config settings the helpers read. The
 * issuing-side test calls the helper twice and counts the paths the server served, to show that
 * login happens once. Two tests take a received bill's invoices either from the XingHan receiving
 * side (invOuter) or from the host invoice app's rows (invInner). The last test fetches a scan
 * bill's file list, then stores one file in the file service. Store and both servers are cleared
 * before each test, so recorded paths, bills and settings start empty.
 */
package kd.eafc.collect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.eafc.collect.common.Rows;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.XmlInvoiceListDTO;
import kd.eafc.collect.model.archive.ScanBillInfo;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;
import standin.AwsCloudServer;
import standin.HostApps;
import standin.Store;
import standin.XingHanCloudServer;

class InvoiceCloudUtilTest {

    @BeforeEach
    void reset() {
        Store.reset();
        AwsCloudServer.get().clear();
        XingHanCloudServer.get().clear();
    }

    /**
     * The flag and bill id that getXmlInvoice reads. The id eafc_bill_7 is the key put into
     * xh.bills, and it matches entityId eafc_bill with billId 7 in the host invoice row of the
     * third test.
     */
    private static Map<String, Object> receivedBill() {
        Map<String, Object> row = new HashMap<>();
        row.put("isFPYBill", "true");
        row.put("billid", "eafc_bill_7");
        return row;
    }

    @Test
    void issuingSideLogsInOnceAndNamesTheBuyerContactsRight() {
        XingHanCloudServer xh = XingHanCloudServer.get();
        // Registers the app id and secret the server accepts, and the same pair is written to the
        // eafc_iss_ settings below.
        xh.app("app2", "secret2");
        Rows.config("eafc_iss_url", xh.url());
        Rows.config("eafc_iss_accountid", "acct");
        Rows.config("eafc_iss_appid", "app2");
        Rows.config("eafc_iss_appsecret", "secret2");
        Rows.config("eafc_iss_phonenum", "13900000002");
        // One issued invoice found by taxpayer id, code and number. Its buyerRecipientMail and
        // buyerRecipientPhone must come back renamed as buyerEmail and buyerMobilePhone.
        xh.issued.add(JSON.parseObject("{\"sellerTaxpayerId\":\"91TAX\",\"invoiceCode\":\"C1\",\"invoiceNumber\":\"77\","
                + "\"buyerRecipientMail\":\"buyer@mail.test\",\"buyerRecipientPhone\":\"13700000000\"}"));

        JSONArray first = XingHanInvoiceUtil.getInvoiceXingHanFpy(null, "91TAX", "C1", "77", new InvoiceLogDto());
        // The second identical call must reuse the first login: the assertions expect one login.do
        // hit but two openApi hits.
        XingHanInvoiceUtil.getInvoiceXingHanFpy(null, "91TAX", "C1", "77", new InvoiceLogDto());

        assertEquals("buyer@mail.test", first.getJSONObject(0).getString("buyerEmail"));
        assertEquals("13700000000", first.getJSONObject(0).getString("buyerMobilePhone"));
        assertEquals(1, Collections.frequency(xh.served, "/api/login.do"));
        assertEquals(2, Collections.frequency(xh.served, "/kapi/app/sim/openApi"));
    }

    @Test
    void invoicesOfAReceivedBillComeFromTheXingHanReceivingSide() {
        XingHanCloudServer xh = XingHanCloudServer.get();
        xh.app("app3", "secret3");
        Rows.config("eafc_inv_config", "invOuter");
        Rows.config("eafc_inv_status", "true");
        Rows.config("eafc_inv_url", xh.url());
        Rows.config("eafc_inv_appid", "app3");
        Rows.config("eafc_inv_appsecret", "secret3");
        Rows.config("eafc_inv_accountid", "acct");
        Rows.config("eafc_inv_phonenum", "13900000003");
        // Two invoices stored under the bill id give the expected count of 2.
        xh.bills.put("eafc_bill_7", JSON.parseObject("{\"invoice\":[{\"serialNo\":\"S1\"},{\"serialNo\":\"S2\"}]}"));
        List<XmlInvoiceListDTO> fromXml = new ArrayList<>();

        JSONArray invoices = AbstractFourInspect.getXmlInvoice(receivedBill(), fromXml);

        assertEquals(2, invoices.size());
        // Exactly one eafc_invoice_log row is expected after the single fetch from the receiving
        // side.
        assertEquals(1, Store.select("eafc_invoice_log", new kd.bos.orm.query.QFilter[0]).size());
    }

    @Test
    void invoicesOfAReceivedBillComeFromTheHostInvoiceAppWhenDeployedTogether() {
        // invInner selects the host invoice app as the source, so this test configures no XingHan
        // server at all.
        Rows.config("eafc_inv_config", "invInner");
        Rows.config("eafc_inv_status", "true");
        // The data field holds the invoice JSON that is returned, and its serialNo S9 is what the
        // assertion reads back.
        Rows.save(HostApps.RIM_INVOICE, "billId", "7", "entityId", "eafc_bill", "serialNo", "S9", "data", "{\"serialNo\":\"S9\"}");

        JSONArray invoices = AbstractFourInspect.getXmlInvoice(receivedBill(), new ArrayList<>());

        assertEquals("S9", invoices.getJSONObject(0).getString("serialNo"));
    }

    @Test
    void scanBillFilesAreFetchedFromTheImageSystemIntoTheFileService() {
        AwsCloudServer aws = AwsCloudServer.get();
        aws.client("image-client", "image-secret", "image-key-000001");
        Rows.config("eafc_image_status", "0");
        Rows.config("eafc_image_url", aws.url());
        Rows.config("eafc_image_clientid", "image-client");
        Rows.config("eafc_image_clientsecret", "image-secret");
        // One scan entry for scan bill SB1. Its fileId f1 links it to the bytes in scanFiles, and
        // its fscanType 2 reappears as a path segment of the stored file.
        aws.scanBills.put("SB1", Collections.singletonList(JSON.parseObject(
                "{\"fileId\":\"f1\",\"fileName\":\"scan\",\"ffileType\":1,\"fscanType\":2,\"fscanOrderNo\":1}")));
        aws.scanFiles.put("f1", "%PDF-scan".getBytes(StandardCharsets.UTF_8));

        List<ScanBillInfo> files = AwsInvoiceUtil.getScanBillInfo("SB1");
        String url = AwsInvoiceUtil.getScanFile(files.get(0).getFileId(), files.get(0).getFileName(),
                files.get(0).getFfileType(), files.get(0).getFscanType(), "SB1");

        // The stored path ends with the bill number, the scan type and the file name with a pdf
        // suffix, here SB1/2/scan.pdf, and that path must exist in the attachment file service.
        assertTrue(url.endsWith("SB1/2/scan.pdf"), url);
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(url));
    }
}
