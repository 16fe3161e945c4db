/*
 * Exercises QuickArchiveUtil.doArchiveNum, which gives archive numbers to the files or volumes of
 * a record and moves their status on. rows() builds the chain the number is made from: archive org
 * QZ01, archive type K under category DJ, and business type DY with storage period 1. For a file
 * record, each listed file not in the fail list is numbered, set to status 5 and given an expiry
 * date. For a volume record, each volume not in the fail list goes to status 8 with the record's
 * number and its files are numbered by their volume serial, while a failed volume goes back to
 * status 2.
 */
package kd.eafc.collect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.Rows;
import kd.eafc.common.dto.archive.QuickArchiveDto;
import standin.Store;

class QuickArchiveUtilTest {
    /**
     * Rows shared by the tests and rebuilt in rows() after Store is emptied, so every test numbers
     * against the same org, book type and business type.
     */
    private DynamicObject arcOrg;
    private DynamicObject bookType;
    private DynamicObject billType;

    @BeforeEach
    void rows() {
        Store.reset();
        arcOrg = Rows.save("eafc_arc_org", "number", "QZ01", "name", "Archive 1");
        bookType = Rows.save("eafc_book_type", "number", "B01", "name", "Book");
        DynamicObject archiveType = Rows.save("eafc_archivetype", "number", "K");
        DynamicObject category = Rows.save("eafc_category", "number", "DJ", "name", "Bills", "eafc_archivetype", archiveType);
        // DY links to category DJ, which links to archive type K, and carries storage period 1.
        // These three numbers and the org number make up the front of every expected archive
        // number.
        billType = Rows.save("eafc_business_type", "number", "DY", "name", "Bill", "eafc_businesstype", 3,
                "eafc_billid", "eafc_bill", "eafc_category", category, "eafc_storage_period", "1");
        Rows.save("eafc_archive_manager_type", "number", "M1", "eafc_combofield", "1");
    }

    /**
     * A file in status 4 whose period is 2026-03-01. The year 2026 appears in its archive number,
     * and with storage period 1 it gives an expiry year of 2036.
     */
    private DynamicObject bill(String code) throws Exception {
        return Rows.save("eafc_bill", "eafc_arcorg", arcOrg, "eafc_book_type", bookType, "eafc_business", billType,
                "eafc_file_code", code, "eafc_storage_period", "1", "eafc_data_stauts", "4",
                "eafc_period", new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"));
    }

    @Test
    void recordNumbersStartWithDjAndTheDay() {
        // Only the prefix is fixed: DJ followed by the eight digits of today's date in yyyyMMdd
        // form.
        assertTrue(QuickArchiveUtil.initBillNo().startsWith("DJ" + new SimpleDateFormat("yyyyMMdd").format(new Date())));
    }

    @Test
    void filesOfARecordAreNumberedRegisteredAndTheFailedOneIsLeftOut() throws Exception {
        DynamicObject user = Rows.save("bos_user", "name", "Clerk");
        DynamicObject record = Rows.save("eafc_record_save", "billno", "DJ1", "eafc_record_user", user,
                "eafc_arcorg", arcOrg, "eafc_book_type", bookType);
        DynamicObject good = bill("F1");
        DynamicObject failed = bill("F2");
        QuickArchiveDto dto = new QuickArchiveDto();
        dto.setRecord(record);
        dto.setBillNo("DJ1");
        dto.setRecordType("RECORD_TYPE_FILE");
        dto.setRecordBusNum("DY");
        dto.setArchiveType("SD");
        dto.setRecordDate(new Date());
        // Both files are listed, but the failed one also appears in the fail list, so only good
        // may be numbered.
        dto.setFileIds(new ArrayList<>(Arrays.asList((Long) good.getPkValue(), (Long) failed.getPkValue())));
        dto.setFailFileIds(new ArrayList<>(Collections.singletonList((Long) failed.getPkValue())));
        dto.setVolumeIds(new ArrayList<>());
        dto.setFailVolumeIds(new ArrayList<>());

        new QuickArchiveUtil(dto).doArchiveNum();

        DynamicObject numbered = BusinessDataServiceHelper.loadSingle(good.getPkValue(), "eafc_base_bill");
        // The segments follow the rows from rows(): QZ01 from the org, K, DJ and DY from the type
        // chain, and 2026 from the period. The serial after the last dot is not checked.
        assertTrue(numbered.getString("eafc_archivenum").startsWith("QZ01-K·DJ·DY·2026·D10·"), numbered.getString("eafc_archivenum"));
        // Archiving moves the file from status 4 to 5.
        assertEquals("5", numbered.getString("eafc_data_stauts"));
        // A 2026 period with storage period 1 expires in 2036, matching the whole years after the
        // record's year that PeriodRulesTest shows for period 1.
        assertEquals("2036", new SimpleDateFormat("yyyy").format(numbered.getDate("eafc_fexpire_time")));
        DynamicObject left = BusinessDataServiceHelper.loadSingle(failed.getPkValue(), "eafc_base_bill");
        // The failed file is left without an archive number.
        assertNull(left.getString("eafc_archivenum"));
    }

    @Test
    void volumesOfARecordAreArchivedWithTheirFilesAndAFailedVolumeGoesBack() throws Exception {
        DynamicObject user = Rows.save("bos_user", "name", "Clerk");
        DynamicObject record = Rows.save("eafc_record_save", "billno", "DJ2", "eafc_record_user", user,
                "eafc_arcorg", arcOrg, "eafc_book_type", bookType);
        DynamicObject volume = volume("0007");
        DynamicObject failedVolume = volume("0008");
        DynamicObject file = bill("F3");
        // The file is linked to the first volume with serial 2 and saved again, which is how the
        // volume's archiving reaches it and where its number's suffix comes from.
        file.set("eafc_volume_relationid", volume.getPkValue());
        file.set("eafc_volume_serial_no", 2);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{file});
        QuickArchiveDto dto = new QuickArchiveDto();
        dto.setRecord(record);
        dto.setBillNo("DJ2");
        dto.setRecordType("RECORD_TYPE_VOLUME");
        dto.setRecordBusNum("DY");
        dto.setArchiveType("SD");
        dto.setRecordDate(new Date());
        dto.setVolumeIds(new ArrayList<>(Arrays.asList((Long) volume.getPkValue(), (Long) failedVolume.getPkValue())));
        dto.setFailVolumeIds(new ArrayList<>(Collections.singletonList((Long) failedVolume.getPkValue())));
        dto.setFileIds(new ArrayList<>());
        dto.setFailFileIds(new ArrayList<>());

        new QuickArchiveUtil(dto).doArchiveNum();

        DynamicObject archived = BusinessDataServiceHelper.loadSingle(volume.getPkValue(), "eafc_volume");
        // The volume moves from status 3 to 8 and records the number of the record that archived
        // it.
        assertEquals("8", archived.getString("eafc_volume_stauts"));
        assertEquals("DJ2", archived.getString("eafc_record_no"));
        String fileNum = BusinessDataServiceHelper.loadSingle(file.getPkValue(), "eafc_base_bill").getString("eafc_archivenum");
        // The file's number ends with its volume serial padded to four digits, so serial 2 becomes
        // -0002.
        assertTrue(fileNum.startsWith("QZ01-K·DJ·DY·2026·D10·") && fileNum.endsWith("-0002"), fileNum);
        // The failed volume is set back from 3 to 2 instead of being archived.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(failedVolume.getPkValue(), "eafc_volume").getString("eafc_volume_stauts"));
    }

    /**
     * Volumes keep org, book type, business, volume number, storage period and period under
     * eafc_eafc_ field names, unlike files. Status 3 is the state they start from here.
     */
    private DynamicObject volume(String number) throws Exception {
        return Rows.save("eafc_volume", "eafc_arcorg", arcOrg, "eafc_eafc_book_type", bookType, "eafc_eafc_business", billType,
                "eafc_eafc_volume", number, "eafc_eafc_storage_period", "1", "eafc_volume_stauts", "3",
                "eafc_eafc_period", new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"));
    }
}
