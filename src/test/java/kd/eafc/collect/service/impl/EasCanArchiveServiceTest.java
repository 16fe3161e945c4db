/*
 * Checks EasCanArchiveServiceImpl.isCanArchived against a local ShouldCountServer whose URL, user
 * and password are written to config. Setup saves two base bills of org O1 and business type PZ:
 * 2024年03期 under volume relation id 11 and 2024年04期 under 12. Given volume relation ids, the
 * service returns a JSONArray with one entry per period the server reports as open, an empty array
 * when none are, and null when the server does not answer.
 */
package kd.eafc.collect.service.impl;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import standin.ShouldCountServer;
import standin.Store;

/** The EAS check before a quick archive: the volumes' periods EAS has not finished archiving block it. */
class EasCanArchiveServiceTest {

    private final ShouldCountServer eas = new ShouldCountServer();

    @BeforeEach
    void rows() {
        Store.reset();
        // Dropping the cached token makes each test log in to its own server instance rather than
        // reusing a token from an earlier one.
        CacheHelper.remove(CacheDbEnum.EAFC, "eas_api_token");
        FileHandleServiceTest.orgAndBook();
        DynamicObject org = BusinessDataServiceHelper.loadSingle("eafc_arc_org", new QFilter("number", "=", "O1").toArray());
        DynamicObject business = BusinessDataServiceHelper.loadSingle("eafc_business_type", new QFilter("number", "=", "PZ").toArray());
        save("eafc_base_bill", "eafc_arcorg", org, "eafc_business", business,
                "eafc_period_new", "2024年03期", "eafc_volume_relationid", "11");
        save("eafc_base_bill", "eafc_arcorg", org, "eafc_business", business,
                "eafc_period_new", "2024年04期", "eafc_volume_relationid", "12");
        // The URL changes with every server instance, so config is rewritten in each setup.
        config("eas_url", eas.url());
        config("eas_user", "u");
        config("eas_password", "p");
    }

    @AfterEach
    void stop() {
        eas.stop();
    }

    @Test
    void periodsEasHasNotArchivedAreReturned() {
        // The server reports O1's period 202404 as open; the key is org number, a dash, then year
        // and month with no separator.
        eas.openPeriods.add("O1-202404");

        // Volume 12 holds the April bill, so only 202404 comes back; volume 11 alone (March) gives
        // an empty array, not null.
        JSONArray blocking = new EasCanArchiveServiceImpl().isCanArchived(Arrays.asList("11", "12"));

        assertEquals(1, blocking.size());
        assertEquals("202404", blocking.getJSONObject(0).getString("period"));
        assertEquals(0, new EasCanArchiveServiceImpl().isCanArchived(Collections.singletonList("11")).size());
    }

    @Test
    void noAnswerFromEasIsAFailure() {
        // After the stop nothing listens at the configured URL, and the answer is null, unlike the
        // empty array that means nothing blocks.
        eas.stop();

        assertNull(new EasCanArchiveServiceImpl().isCanArchived(Collections.singletonList("11")));
    }
}
