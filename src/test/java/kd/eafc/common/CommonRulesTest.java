/*
 * Checks three shared helpers on rows written straight into Store. SerialHelper hands out the
 * lowest free serial under a key and frees serials with their records. CategoryManagerHelper reads
 * a scheme's management standard and the next book of a period from category edit and volume rows.
 * ConfigHelper reads global parameters, where an organisation's own row wins over the general
 * value.
 */
package kd.eafc.common;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.helper.SerialHelper;
import standin.Store;

class CommonRulesTest {

    /**
     * clear() drops every time field, so the result is midnight on the first of the month. The
     * month argument is 1-based and turned into Calendar's 0-based month.
     */
    private static Date date(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getTime();
    }

    @Test
    void serialsFillTheLowestFreeNumberAndAreFreedWithTheirRecords() {
        Store.reset();
        // Key PZ-2026 holds 0001 and 0003, while 0002 exists only under PZ-2025, so it counts as
        // free for PZ-2026.
        save("eafc_serial_record", "eafc_serial_key", "PZ-2026", "eafc_serial", "0001", "eafc_entity", "eafc_volume", "eafc_billid", 11L);
        save("eafc_serial_record", "eafc_serial_key", "PZ-2026", "eafc_serial", "0003", "eafc_entity", "eafc_volume", "eafc_billid", 13L);
        save("eafc_serial_record", "eafc_serial_key", "PZ-2025", "eafc_serial", "0002", "eafc_entity", "eafc_volume", "eafc_billid", 12L);

        SerialHelper run = new SerialHelper("PZ-2026");
        // The lowest gap, 2, is padded to width 4 as 0002.
        assertEquals("0002", run.nextSerial(4));
        // A helper built with a null key frees serials by entity and record id alone, which
        // removes 0001 of record 11 so the next call fills that gap.
        new SerialHelper(null).delSerial("eafc_volume", Collections.singletonList(11L));
        assertEquals("0001", run.nextSerial(4));
        // The numeric values 1, 2 and 3 are taken whatever their padding, and x holds no number,
        // so the next free value is 4, padded to 0004.
        assertEquals("0004", CategoryManagerHelper.complementNumNoCover(Arrays.asList("1", "0002", "3", "x"), 4));
    }

    @Test
    void schemeRowsGiveTheStandardAndTheNextBookOfAPeriod() {
        Store.reset();
        DynamicObject category = save("eafc_category", "number", "KJ");
        DynamicObject business = save("eafc_business_type", "number", "PZ", "eafc_category", category);
        // Aggregation level code 2 comes back as AGGREG_LEVEL_BY_FILE, while storage period and
        // paper manage mode come back unchanged.
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", business,
                "eafc_aggregation_level_g", "2", "eafc_storage_period", "2", "eafc_paper_manage_mode", "1");
        long busId = business.getLong("id");
        // Two volumes of org 7 and book type 8 for 2026: month 3 holds book 1 and month 4 holds
        // book 2.
        save("eafc_volume", "eafc_arcorg", 7L, "eafc_eafc_book_type", 8L, "eafc_eafc_business", busId,
                "eafc_year", date(2026, 1), "eafc_month", "3", "eafc_book", 1, "eafc_volume_stauts", "2");
        save("eafc_volume", "eafc_arcorg", 7L, "eafc_eafc_book_type", 8L, "eafc_eafc_business", busId,
                "eafc_year", date(2026, 1), "eafc_month", "4", "eafc_book", 2, "eafc_volume_stauts", "2");

        CategoryScheme scheme = new CategoryManagerHelper(7L, 8L).defaultScheme();
        ManagementStandard standard = scheme.getManagementStandard(busId);
        assertEquals(ManagementStandard.AGGREG_LEVEL_BY_FILE, standard.getAggregLevel());
        assertEquals("2", standard.getStoragePeriod());
        // A business id without a category edit row has no standard.
        assertNull(scheme.getManagementStandard(busId + 1));
        assertEquals("1", CategoryManagerHelper.getPaperManageMode("PZ"));

        // Asked for month 3 of 2026, where a volume with book 1 exists, the scheme row gives book
        // 2 with a total of 2.
        SchemeBookDto march = scheme.getCategorySchemeRowByBusId(busId).getBookNum(date(2026, 6), "3", null);
        assertEquals(2, march.getBookNum());
        assertEquals(2, march.getBookTotal());
    }

    @Test
    void settingsComeFromTheGlobalParametersWithOrganisationValuesFirst() {
        Store.reset();
        config("should_api_user", "u1");
        config("should_api_base_url", "http://localhost");
        config("eafc_online_syn_image", "true");
        // Organisation 5 has its own row that turns the setting off.
        save("eafc_global_params", "eafc_configkey", "eafc_online_syn_image", "eafc_configvalue", "false", "eafc_org", 5L);

        assertEquals("u1", ConfigHelper.getValue("should_api_user"));
        // No row exists for archive_file_save_days, so the fallback 30 is returned.
        assertEquals("30", ConfigHelper.getValueIfEmpty("archive_file_save_days", "30"));
        // Both should_api_ keys start with the prefix, giving a map of 2 entries keyed by the full
        // names.
        Map<String, String> api = ConfigHelper.getValueMap("should_api_");
        assertEquals(2, api.size());
        assertEquals("http://localhost", api.get("should_api_base_url"));
        // Without an org, and for org 6 which has no row of its own, the general true applies. Org
        // 5's row gives false, and a key with no row at all reads as false.
        assertTrue(ConfigHelper.getSysConfig("eafc_online_syn_image"));
        assertFalse(ConfigHelper.getSysConfig("eafc_online_syn_image", 5L));
        assertTrue(ConfigHelper.getSysConfig("eafc_online_syn_image", 6L));
        assertFalse(ConfigHelper.getSysConfig("eafc_open_sign"));
    }
}
