/*
 * Saves an org and a diff detail through Store, then reads the detail's table with a parameterized
 * DB.query, and expects one row whose reference column holds the org's key. It then changes one
 * row and inserts another with DB.execute and DB.executeBatch, and checks that Store.get returns
 * both changes as objects. The assertions fix the mapping the test relies on: eafc_ fields as
 * fk_eafc_ columns, the key as fid and modifytime as fmodifytime.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** What a job saves through the store, raw SQL of the mapped table sees, and the other way round. */
class OnePictureTest {

    @BeforeEach
    void reset() {
        // Clears the store so that each test sees only the rows it saves itself.
        Store.reset();
    }

    @Test
    void storeAndRawSqlShareOnePictureOfTheData() {
        DynamicObject org = new DynamicObject("eafc_arc_org");
        // A fixed key of 11 lets the reference column be checked against a known number.
        org.setPkValue(11L);
        Store.save(new DynamicObject[]{org});
        // The detail's key is never set; the assertions read it after save, so they expect the
        // store to assign one.
        DynamicObject detail = new DynamicObject("fpy_eafc_diffdetail");
        detail.set("eafc_file_id", "F1");
        detail.set("eafc_period", "2024-01");
        detail.set("eafc_arcorg", org);
        detail.set("eafc_should_status", "1");
        detail.set("modifytime", new Date(0));
        Store.save(new DynamicObject[]{detail});

        List<String> seen = new ArrayList<>();
        // Each row becomes "fid/org/status". With one detail saved for F1, the expected list is
        // its key followed by "/11/1".
        DB.query(DBRoute.of("fi.eafc"), "select fid, fk_eafc_arcorg, fk_eafc_should_status from tk_eafc_diff_detail where fk_eafc_file_id = ?",
                new Object[]{"F1"}, rs -> {
                    while (rs.next()) {
                        seen.add(rs.getLong("fid") + "/" + rs.getLong("fk_eafc_arcorg") + "/" + rs.getString("fk_eafc_should_status"));
                    }
                    return null;
                });
        assertEquals(List.of(detail.getPkValue() + "/11/1"), seen);

        // Only rows of period 2024-01 with fmodifytime before Date(1000) change. The detail's
        // modifytime of 0 ms is below 1000, so its status becomes '0'.
        DB.execute(DBRoute.of("fi.eafc"), "UPDATE tk_eafc_diff_detail SET fk_eafc_should_status='0',fmodifytime=? WHERE fk_eafc_period=? AND fmodifytime < ?",
                new Object[]{new Date(), "2024-01", new Date(1000)});
        DB.executeBatch(DBRoute.of("fi.eafc"), "INSERT INTO tk_eafc_diff_detail(FID,fk_eafc_file_id,fk_eafc_period,fk_eafc_should_status) SELECT ?,?,?,'1'",
                Collections.singletonList(new Object[]{7L, "F2", "2024-01"}));

        DynamicObject updated = Store.get("fpy_eafc_diffdetail", detail.getPkValue());
        assertEquals("0", updated.getString("eafc_should_status"));
        // A raw key of 11 in the reference column comes back as an object whose key is 11.
        assertEquals(11L, updated.getDynamicObject("eafc_arcorg").getPkValue());
        assertEquals("F2", Store.get("fpy_eafc_diffdetail", 7L).getString("eafc_file_id"));
    }
}
