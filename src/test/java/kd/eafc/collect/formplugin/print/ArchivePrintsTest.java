/*
 * Prints archive forms through Host.print and inspects the data row sets it returns: main rows for
 * the printed bill, and custom rows keyed by data source name. Each test seeds Store with linked
 * rows, such as lists to archived files or volumes, handovers to receive directories, and volumes
 * to vouchers, bills, invoices and record rows. It then asserts the text of the computed fields.
 * reset empties the store before every test, so lookups see only that test's rows.
 */
package kd.eafc.collect.formplugin.print;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.core.data.DataRowSet;
import standin.Host;
import standin.Printing;
import standin.Store;

/** The catalogue prints of an archived list, the handover print and the box prints. */
class ArchivePrintsTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * month is one-based here and is shifted for Calendar's zero-based months; clear() leaves the
     * time at midnight.
     */
    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /**
     * An absent field gives null rather than failing. Values are compared as strings, so the count
     * 3 is checked as "3".
     */
    private static String text(DataRowSet row, String key) {
        return row.getField(key) == null ? null : String.valueOf(row.getField(key).getValue());
    }

    @Test
    void archivedListPrintsItsBillsCatalogue() {
        DynamicObject business = save("eafc_business_type", "name", "付款单");
        DynamicObject list = save("fpy_archived_list", "eafc_archivenum", "L-1");
        DynamicObject bill = save("eafc_base_bill", "eafc_business", business, "eafc_file_code", "F-01", "eafc_file_sign", "付款",
                "eafc_attachment_count", 3, "eafc_storage_period", "3", "eafc_encrypt_type", "", "eafc_desc", "备注");
        // This second bill is never linked through eafc_archived_file, so the catalogue must still
        // have a single row.
        save("eafc_base_bill", "eafc_file_code", "F-02");
        save("eafc_archived_file", "eafc_archivedlistid", list.getPkValue(), "eafc_billid", bill.getPkValue());

        List<DataRowSet> rows = Host.print("fpy_archived_list_prt", list.getPkValue()).custom.get("eafc_base_bill");
        assertEquals(1, rows.size());
        assertEquals("付款单", text(rows.get(0), "eafc_business"));
        assertEquals("F-01", text(rows.get(0), "eafc_file_code"));
        assertEquals("3", text(rows.get(0), "eafc_attachment_count"));
        // The stored period code is printed as display text, and the empty encrypt type leaves its
        // key out of the row entirely.
        assertEquals("永久", text(rows.get(0), "eafc_storage_period"));
        assertFalse(rows.get(0).containerKey("eafc_encrypt_type"));
    }

    @Test
    void archivedListPrintsItsVolumesCatalogueWithDateRanges() {
        DynamicObject list = save("fpy_archived_list", "eafc_archivenum", "L-2");
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "V-7", "eafc_volume_name", "2026年3月凭证",
                "eafc_billnumrange", "1-9", "eafc_billdatestart", date(2026, 3, 1), "eafc_billdateend", date(2026, 3, 31),
                "eafc_eafc_encrypt_type", "2", "eafc_filecount", 9);
        save("eafc_archived_volume", "eafc_archivedlistid", list.getPkValue(), "eafc_volumeid", volume.getPkValue());

        List<DataRowSet> rows = Host.print("fpy_archived_volume_prt", list.getPkValue()).custom.get("eafc_volume");
        assertEquals(1, rows.size());
        assertEquals("V-7", text(rows.get(0), "eafc_volume_no"));
        // The range joins the start and end dates with an em dash, and the volume's eafc_filecount
        // 9 becomes eafc_ent_billcount.
        assertEquals("2026-03-01 \u2014 2026-03-31", text(rows.get(0), "rangeTime"));
        assertEquals("9", text(rows.get(0), "eafc_ent_billcount"));
        assertFalse(rows.get(0).containerKey("eafc_storage_period"));
    }

    @Test
    void handoverPrintCountsStoredFilesAndNamesTheOrgs() {
        DynamicObject org = save("eafc_arc_org", "name", "集团档案室");
        DynamicObject accept = save("eafc_handoveraccept", "source", "B");
        accept.getDynamicObjectCollection("entryentity").addNew().set("zipsize", "12MB");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{accept});
        // Of the two volume directories, only the status-2 row counts: the result reads one volume
        // and 4 files, not 9.
        save("eafc_volume_receive_dir", "receiveid", accept.getPkValue(), "warehousingstatus", "2", "filenum", 4, "arorg", org);
        save("eafc_volume_receive_dir", "receiveid", accept.getPkValue(), "warehousingstatus", "4", "filenum", 5, "arorg", org);
        save("eafc_file_receive_dir", "receiveid", accept.getPkValue(), "receivedept", "财务部", "arorg", org);

        Printing.Printed printed = Host.print("eafc_handoveraccept_prt", accept.getPkValue());
        DataRowSet row = printed.custom.get("customData").get(0);
        // datacount comes from the entry's zipsize, and the main row's source B is printed as
        // text.
        assertEquals("12MB", text(row, "datacount"));
        assertEquals("通过", text(row, "receivesafecheck"));
        assertEquals("1卷4件", text(row, "eleccount"));
        assertEquals("集团档案室", text(row, "sendorg"));
        // The receive text begins with the receiving department followed by a year starting with
        // 20.
        assertTrue(text(row, "receivetext").startsWith("财务部20"));
        assertEquals("在线接收", text(printed.main.get(0), "source"));
    }

    @Test
    void voucherBoxPrintFormatsDatesAndCountsVouchersAndAttachments() {
        DynamicObject volume = save("eafc_volume", "eafc_volume_time", date(2026, 4, 2), "eafc_billdatestart", date(2026, 3, 1),
                "eafc_billdateend", date(2026, 3, 31), "eafc_eafc_period", date(2026, 3, 1), "eafc_billnumrange", "K-01-X-03");
        // Two vouchers are linked to the volume through eafc_volume_relationid, which gives the
        // certificate count 2.
        DynamicObject first = voucher(volume, "01", 2);
        voucher(volume, "03", 1);
        DynamicObject bill = save("eafc_base_bill", "eafc_file_code", "B-1");
        bill.getDynamicObjectCollection("eafc_entryfile").addNew();
        bill.getDynamicObjectCollection("eafc_entryfile").addNew();
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject invoice = save("eafc_invoice", "download_url", "/f/inv.pdf");
        save("eafc_voucher_bill", "eafc_voucherid", first.getPkValue(), "eafc_billid", bill.getPkValue());
        save("eafc_voucher_invoice", "eafc_voucherid", first.getPkValue(), "eafc_invoiceid", invoice.getPkValue());

        Printing.Printed printed = Host.print("eafc_voucher_box_prt", volume.getPkValue());
        DataRowSet row = printed.main.get(0);
        assertEquals("2026年04月02日", text(row, "eafc_volume_time"));
        assertEquals("2026年03月", text(row, "eafc_eafc_period"));
        // The range K-01-X-03 is printed as K01 to 03.
        assertEquals("本册至第 K01 号至第 03 号", text(row, "eafc_billnumrange"));
        assertEquals("记", text(row, "eafc_voucher_type"));
        assertEquals("2", text(row, "eafc_certificates"));
        // 3 voucher files + 2 bill files + 1 invoice, less the 2 vouchers themselves
        assertEquals("4", text(row, "eafc_attachmentcount"));
        assertEquals(String.valueOf(volume.getPkValue()), text(printed.custom.get("customData").get(0), "eafc_volume_id"));
    }

    @Test
    void voucherBoxPrintTakesAnEmptyVolumeAndAVoucherNumberEndingTheFileNumber() {
        // The empty volume is printed first and still yields a row with 0 certificates; the main
        // rows follow the order of the keys passed in.
        DynamicObject empty = save("eafc_volume", "eafc_billnumrange", "K-01");
        DynamicObject volume = save("eafc_volume", "eafc_billnumrange", "K-01-X-03");
        voucher(volume, "03", 0);
        voucher(volume, "05", 0);
        List<DataRowSet> rows = Host.print("eafc_voucher_box_prt", empty.getPkValue(), volume.getPkValue()).main;
        assertEquals("0", text(rows.get(0), "eafc_certificates"));
        // With vouchers 03 and 05, the range is printed from their file codes PZ-03 and PZ-05.
        assertEquals("本册至第 PZ-03 号至第 PZ-05 号", text(rows.get(1), "eafc_billnumrange"));
    }

    /**
     * Entry rows are added after the first save, so the voucher is saved again to store them. The
     * file code is always PZ- followed by the number.
     */
    private static DynamicObject voucher(DynamicObject volume, String number, int files) {
        DynamicObject voucher = save("eafc_voucher", "eafc_vouchernum", number, "eafc_voucher_type", "记",
                "eafc_volume_relationid", volume.getPkValue(), "eafc_file_code", "PZ-" + number);
        for (int i = 0; i < files; i++) {
            voucher.getDynamicObjectCollection("eafc_entryfile").addNew();
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{voucher});
        return voucher;
    }

    @Test
    void volumeBoxPrintWritesCodeTypeRecordDateRangesAndQrText() {
        DynamicObject org = save("eafc_arc_org", "number", "ORG1");
        // The enabled general archive base of the same org supplies billno QZ001.
        save("eafc_general_archive_base", "enable", "1", "eafc_org", org, "number", "QZ001");
        DynamicObject volume = save("eafc_volume", "eafc_arcorg", org, "eafc_box", "B1", "eafc_billnumrange", "1-9",
                "eafc_eafc_period", date(2026, 3, 1), "eafc_book_total_show", "共2册", "eafc_book_show", "第1册",
                "eafc_billdatestart", date(2026, 3, 1), "eafc_billdateend", date(2026, 3, 31));
        save("eafc_voucher", "eafc_volume_relationid", volume.getPkValue(), "eafc_voucher_type", "记",
                "eafc_archivenum", "A-1");
        // createtime is reached from the voucher's archive number, through the
        // eafc_archivenum_fail batch number, to the eafc_record_save row with that billno.
        save("eafc_archivenum_fail", "eafc_archivenum", "A-1", "eafc_result_status", "1", "eafc_batchno", "RS-1");
        save("eafc_record_save", "billno", "RS-1", "eafc_record_date", date(2026, 5, 6), "eafc_status", "2");

        DataRowSet row = Host.print("eafc_volume_box_prt", volume.getPkValue()).main.get(0);
        assertEquals("QZ001", text(row, "billno"));
        assertEquals("记", text(row, "billstatus"));
        assertEquals("2026-05-06 00:00:00", text(row, "createtime"));
        assertEquals("自 1号至9 号", text(row, "eafc_billnumrange"));
        assertEquals("2026 年 03 月共2册   本卷装第1册", text(row, "eafc_errmsg"));
        assertEquals("2026 年 03 月 01 日起至2026 年 03 月 31 日止", text(row, "eafc_maskmsg"));
        // The save location joins the org number, the date range, the voucher type and the number
        // range with 、.
        assertEquals("ORG1、2026-03-01~2026-03-31、记、自 1号至9 号", text(row, "eafc_save_location"));
    }
}
