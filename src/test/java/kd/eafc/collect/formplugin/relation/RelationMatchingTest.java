/*
 * Drives the fpy_relation_choice dialog, which relates selected vouchers to target business types,
 * and checks the matching run that its OK button starts. reset rebuilds the org and three business
 * types before each test. scheme saves the relation configuration the matching needs, and a test
 * without it shows the dialog refusing. choice opens the dialog for the given vouchers under
 * business number PZ and preselects the receipt type HD.
 */
package kd.eafc.collect.formplugin.relation;

import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

class RelationMatchingTest {
    /**
     * These fields are rebuilt by reset before every test. pz is the source type, and hd is the
     * target type that choice preselects.
     */
    DynamicObject org;
    DynamicObject pz;
    DynamicObject hd;

    @BeforeEach
    void reset() {
        Store.reset();
        org = save("eafc_arc_org", "number", "A01", "name", "甲", "enable", "1");
        pz = save("eafc_business_type", "number", "PZ", "name", "凭证", "eafc_billid", "eafc_voucher");
        hd = save("eafc_business_type", "number", "HD", "name", "银行回单", "eafc_billid", "eafc_bank_receipt");
        // The DY type has no scheme. The target picker is still expected to offer it after HD, but
        // never PZ, the source type itself.
        save("eafc_business_type", "number", "DY", "name", "单据", "eafc_billid", "eafc_bill");
    }

    /** An enabled voucher-to-receipt scheme of the org relating equal unique ids. */
    private void scheme() {
        DynamicObject conf = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("fpy_match_relation_conf");
        conf.set("number", "GL_1");
        conf.set("name", "凭证-回单");
        conf.set("enable", "1");
        conf.set("fpy_business_source", pz);
        conf.set("fpy_business_target", hd);
        conf.set("fpy_relation_entity", "eafc_voucher_bank_receipt");
        // The org entry limits the scheme to org. The rule JSON relates eafc_uniqueid on both
        // sides with "=" and indexFlag true, which is the equality key the matching run uses.
        conf.getDynamicObjectCollection("fpy_entryentityorg").addNew().set("fpy_arcorg", org);
        DynamicObject item = conf.getDynamicObjectCollection("fpy_entryentity").addNew();
        item.set("fpy_rulename", "唯一编码");
        item.set("fpy_ruletype", "1");
        item.set("fpy_ruleconfigval_TAG", "[{\"srcProp\":\"eafc_uniqueid\",\"relation\":\"=\",\"tarProp\":\"eafc_uniqueid\",\"indexFlag\":true}]");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{conf});
    }

    private FormView choice(DynamicObject... vouchers) {
        Map<String, Object> params = new HashMap<>();
        // rowIds is an Object array of the vouchers' primary keys, in the order passed.
        params.put("rowIds", Arrays.stream(vouchers).map(DynamicObject::getPkValue).toArray());
        params.put("businessNumber", "PZ");
        FormView view = Host.open("fpy_relation_choice", params);
        view.getModel().setValue("fpy_targets", new Object[]{hd});
        return view;
    }

    @Test
    void matchRelationRelatesVouchersToReceiptsInTheBackground() {
        scheme();
        // U1 is on both a voucher and a receipt, while U2 has no receipt. That yields one success
        // and one failure in the task's result summary.
        DynamicObject related = save("eafc_voucher", "eafc_arcorg", org, "eafc_uniqueid", "U1");
        DynamicObject alone = save("eafc_voucher", "eafc_arcorg", org, "eafc_uniqueid", "U2");
        DynamicObject receipt = save("eafc_bank_receipt", "eafc_arcorg", org, "eafc_uniqueid", "U1");
        FormView view = choice(related, alone);
        List<String> offered = Host.f7Select(view, "fpy_targets").stream().map(t -> t.getString("number")).collect(Collectors.toList());
        assertEquals(Arrays.asList("HD", "DY"), offered);

        Host.click(view, "btnok");

        // The dialog returns match_relation. The link row records source system auto, and the task
        // row gets status 2 and a number prefixed GLRW_.
        assertEquals("match_relation", view.returnedData);
        DynamicObject link = rows("eafc_voucher_bank_receipt").get(0);
        assertEquals(related.getPkValue(), link.getLong("eafc_voucherid"));
        assertEquals(receipt.getPkValue(), link.getLong("eafc_bankreceiptid"));
        assertEquals("auto", link.getString("eafc_source_system"));
        DynamicObject task = rows("fpy_relation_task").get(0);
        assertEquals("2", task.getString("fpy_status"));
        assertTrue(task.getString("fpy_task_no").startsWith("GLRW_"));
        assertEquals("关联成功：1条；关联失败：1条", task.getString("fpy_result_desc"));
        // The failure is logged under the unmatched voucher's key with the not-found description.
        assertEquals("未找到关联目标单据", rows("fpy_relation_log",
                new QFilter("fpy_id", "=", alone.getPkValue())).get(0).getString("fpy_description"));
    }

    @Test
    void matchRelationNeedsASchemeForEachOrgAndTarget() {
        // No scheme is saved here, so OK must stop with the missing-scheme message naming both
        // types and create no task.
        DynamicObject voucher = save("eafc_voucher", "eafc_arcorg", org, "eafc_uniqueid", "U1");
        FormView view = choice(voucher);
        Host.click(view, "btnok");
        assertEquals("不存在来源单据为凭证、目标单据为银行回单的组件方案，请先配置", view.lastNotification());
        assertTrue(rows("fpy_relation_task").isEmpty());
    }
}
