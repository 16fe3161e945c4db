/*
 * Runs the save and enable operations of eafc_autovolume_scheme through OperationServiceHelper and
 * checks their validation messages and what is persisted. The scheme helper builds an unsaved
 * scheme with one sort entry and optional org allocations. The tests contrast ctrlstrategy 5 with
 * 8: a scheme with 5 loses its allocations on save and is refused on enable when another one with
 * 5 exists for the business type, while one with 8 is checked for orgs allocated in another
 * scheme.
 */
package kd.eafc.collect.opplugin;

import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

class AutoVolumeSchemeOpTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Joins every error or validation message with "|" so that one assertion can show them all.
     */
    private static String errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.joining("|"));
    }

    private static DynamicObject scheme(DynamicObject business, String ctrlStrategy, DynamicObject... orgs) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eafc_autovolume_scheme");
        // nanoTime gives each scheme a distinct number, so several schemes built within one test
        // do not share a number.
        scheme.set("number", "S" + System.nanoTime());
        scheme.set("eafc_business_type", business);
        scheme.set("ctrlstrategy", ctrlStrategy);
        scheme.set("enable", "1");
        // One sort entry is always added, so schemes from this helper pass the sort-rule check
        // that the empty scheme below fails.
        scheme.getDynamicObjectCollection("eafc_sort_entryentity").addNew().set("eafc_sort_field", "eafc_vouchernum");
        for (DynamicObject org : orgs) {
            scheme.getDynamicObjectCollection("allo_arcorg_entryentity").addNew().set("arc_org", org);
        }
        return scheme;
    }

    @Test
    void saveChecksTheSchemeAndDropsAllocationsOfSharedSchemes() {
        DynamicObject business = save("eafc_business_type", "number", "PZ");
        DynamicObject org = save("eafc_arc_org", "number", "A01", "name", "甲");
        // A scheme with neither business type nor sort entry raises both messages in one save, and
        // no row is written.
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("eafc_autovolume_scheme");
        OperationResult refused = OperationServiceHelper.executeOperate("save", "eafc_autovolume_scheme", new DynamicObject[]{empty});
        assertFalse(refused.isSuccess());
        assertTrue(errors(refused).contains("请录入适用分类") && errors(refused).contains("请录入卷(册)内排序规则"), errors(refused));
        assertTrue(rows("eafc_autovolume_scheme").isEmpty());

        OperationResult saved = OperationServiceHelper.executeOperate("save", "eafc_autovolume_scheme",
                new DynamicObject[]{scheme(business, "5", org)});
        assertTrue(saved.isSuccess(), errors(saved));
        // Saved with ctrlstrategy 5 and org A01, the stored row comes back with an empty
        // allo_arcorg_entryentity.
        assertTrue(rows("eafc_autovolume_scheme").get(0).getDynamicObjectCollection("allo_arcorg_entryentity").isEmpty());
    }

    @Test
    void enableRefusesASecondSharedSchemeAndOrgsAllocatedElsewhere() {
        DynamicObject business = save("eafc_business_type", "number", "PZ");
        DynamicObject org = save("eafc_arc_org", "number", "A01", "name", "甲");
        // Two schemes with enable 1 are stored first, one with strategy 5 and no org and one with
        // strategy 8 allocating A01; the results of these saves are not checked.
        OperationServiceHelper.executeOperate("save", "eafc_autovolume_scheme", new DynamicObject[]{scheme(business, "5")});
        OperationServiceHelper.executeOperate("save", "eafc_autovolume_scheme", new DynamicObject[]{scheme(business, "8", org)});

        // A new strategy-5 scheme for the same business type meets the stored one and is refused
        // with exactly one message.
        OperationResult shared = OperationServiceHelper.executeOperate("enable", "eafc_autovolume_scheme",
                new DynamicObject[]{scheme(business, "5")});
        assertEquals("一个适用分类只能存在一条控制策略为全局共享的已启用的组卷方案配置。", errors(shared));
        // A new strategy-8 scheme allocating the same org is refused, and its message starts with
        // the org's name.
        OperationResult allocated = OperationServiceHelper.executeOperate("enable", "eafc_autovolume_scheme",
                new DynamicObject[]{scheme(business, "8", org)});
        assertTrue(errors(allocated).startsWith("分配组织：甲，已经存在于方案："), errors(allocated));
    }
}
