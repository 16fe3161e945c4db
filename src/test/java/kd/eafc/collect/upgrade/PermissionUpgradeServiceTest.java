/*
 * Checks that the permission upgrade, run after the eafc SQL script, depends on the platform
 * version row in bos_industry_version. A version above 5 writes the permission item rows into
 * perm_item_upgrade. Version 5, or no version row at all, writes none and still reports success.
 * Store is emptied before each test so rows from one test cannot satisfy another.
 */
package kd.eafc.collect.upgrade;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.upgrade.service.PermissionUpgradeService;
import standin.Store;

class PermissionUpgradeServiceTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static UpgradeResult upgrade() {
        return new PermissionUpgradeService().afterExecuteSqlWithResult("cosmic", "1", "sys", "eafc.sql");
    }

    @Test
    void platformAboveFiveUpgradesTheTwentySixPermissionItems() {
        save("bos_industry_version", "industry", "cosmic_bos", "isv", "kingdee", "version", "6.0.2");
        assertTrue(upgrade().isSuccess());
        assertEquals(26, QueryServiceHelper.query("perm_item_upgrade", "id", null).size());
        // Of the 26 rows, 5 belong to the eafc_volume entity, and the filter counts only those.
        assertEquals(5, QueryServiceHelper.query("perm_item_upgrade", "id",
                new QFilter[]{new QFilter("entity", "=", "eafc_volume")}).size());
    }

    @Test
    void platformFiveOrAnUnknownVersionUpgradesNothing() {
        save("bos_industry_version", "industry", "cosmic_bos", "isv", "kingdee", "version", "5.0.012");
        assertTrue(upgrade().isSuccess());
        assertTrue(QueryServiceHelper.query("perm_item_upgrade", "id", null).isEmpty());
        // Clearing Store drops the version row, so the second run covers the case with no version
        // at all.
        Store.reset();
        assertTrue(upgrade().isSuccess(), "no version row: skipped as well");
        assertTrue(QueryServiceHelper.query("perm_item_upgrade", "id", null).isEmpty());
    }
}
