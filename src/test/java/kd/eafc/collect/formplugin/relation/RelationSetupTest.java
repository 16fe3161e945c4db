/*
 * Exercises the scheme bill's numbering, field derivation, save validation and copy, plus the rule
 * dialog behind its licence check. rule and ruleResult build the map the rule dialog is expected
 * to close with: a row number plus a rule list. Host.closeShown feeds that map back to the bill as
 * the dialog's result. ruleDialog builds the open parameters; opened directly, the dialog is
 * refused, while behindTheLicenceCheck opens it past that check.
 */
package kd.eafc.collect.formplugin.relation;

import static kd.eafc.collect.common.Rows.behindTheLicenceCheck;
import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.eafc.collect.model.relation.RelationRuleDTO;
import standin.Host;
import standin.Store;

/** The scheme bill (fpy_match_relation_conf) and its licence-checked rule dialog (fpy_relation_rule). */
class RelationSetupTest {
    DynamicObject pz;
    DynamicObject hd;

    @BeforeEach
    void reset() {
        Store.reset();
        save("eafc_arc_org", "number", "A01", "name", "甲", "enable", "1");
        pz = save("eafc_business_type", "number", "PZ", "name", "凭证", "eafc_billid", "eafc_voucher");
        hd = save("eafc_business_type", "number", "HD", "name", "银行回单", "eafc_billid", "eafc_bank_receipt");
    }

    private static RelationRuleDTO rule(String src, String relation, String tar) {
        RelationRuleDTO dto = new RelationRuleDTO();
        dto.setSrcProp(src);
        // Display names are set to the field keys, which is why the bill's rule text repeats the
        // keys inside quotes.
        dto.setSrcPropName(src);
        dto.setRelation(relation);
        dto.setTarProp(tar);
        dto.setTarPropName(tar);
        return dto;
    }

    private static Map<String, Object> ruleResult(RelationRuleDTO rule) {
        Map<String, Object> result = new HashMap<>();
        // rowNum 0 sends the result to the first rule row of the bill's entry, and rule_val
        // carries the one-rule list.
        result.put("rowNum", 0);
        result.put("rule_val", Collections.singletonList(rule));
        return result;
    }

    @Test
    void schemeGetsItsNumberAndRelationEntityAndSavesOnlyWithAnEqualIndexRule() {
        FormView bill = Host.open("fpy_match_relation_conf");
        // The number is GL_ followed by today's yyyyMMdd and a three-digit counter, so the first
        // bill gets 001 and the copy below gets 002.
        assertEquals("GL_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "001", bill.getModel().getValue("number"));
        Host.setValue(bill, "fpy_business_source", pz);
        Host.setValue(bill, "fpy_business_target", hd);
        // Choosing source and target derives the relation entity and adds one empty rule row.
        // Saving with that row empty is refused, naming row 1.
        assertEquals("eafc_voucher_bank_receipt", bill.getModel().getValue("fpy_relation_entity"));
        assertEquals(1, bill.getModel().getEntryRowCount("fpy_entryentity"));
        assertTrue(((Label) bill.getControl("fpy_labelap")).getText().startsWith("目标单据索引字段：eafc_uniqueid"));
        Host.click(bill, "bar_save");
        assertEquals("第1行关联规则值不能为空", bill.lastNotification());

        Host.click(bill, "fpy_ruleconfig");
        FormShowParameter shown = bill.shownForms.get(0);
        assertEquals("fpy_relation_rule", shown.getFormId());
        assertEquals("eafc_bank_receipt", shown.getCustomParam("target"));
        // An equal rule on eafc_file_code is shown as text, but that field is not one of the
        // target's index fields. The save is therefore refused and nothing is stored.
        Host.closeShown(bill, "fpy_relation_rule", ruleResult(rule("eafc_file_code", "=", "eafc_file_code")));
        assertEquals("'eafc_file_code' 等于 'eafc_file_code'", bill.getModel().getValue("fpy_ruleconfig", 0));
        Host.click(bill, "bar_save");
        assertTrue(bill.lastNotification().contains("目标单据类型的【关联规则】或【目标单据适用条件】中必须包含至少一个索引字段且关系为等于"));
        assertTrue(rows("fpy_match_relation_conf").isEmpty());

        // Replacing row 0 with an equal rule on eafc_uniqueid, the index field the label names,
        // lets the save succeed once a name is filled in.
        Host.closeShown(bill, "fpy_relation_rule", ruleResult(rule("eafc_uniqueid", "=", "eafc_uniqueid")));
        Host.setValue(bill, "name", "凭证-回单");
        Host.click(bill, "bar_save");
        List<DynamicObject> saved = rows("fpy_match_relation_conf");
        assertEquals(1, saved.size());

        FormView copy = Host.copy("fpy_match_relation_conf", saved.get(0).getPkValue());
        // A copy appends _副本 to the name and takes the next counter value for its number.
        assertEquals("凭证-回单_副本", copy.getModel().getValue("name"));
        assertTrue(((String) copy.getModel().getValue("number")).endsWith("002"));
    }

    private static FormShowParameter ruleDialog() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fpy_relation_rule");
        p.setCustomParam("source", "eafc_voucher");
        p.setCustomParam("target", "eafc_bank_receipt");
        // targetIndex lists the target's index fields separated by commas, and rowNum identifies
        // the bill row the result belongs to.
        p.setCustomParam("targetIndex", "eafc_uniqueid,eafc_bank_no,eafc_tradeid");
        p.setCustomParam("rowNum", 0);
        return p;
    }

    @Test
    void ruleDialogIsRefusedByTheLicenceCheck() {
        // Opened without the bypass, the dialog is expected not to open, and its first
        // notification starts with "error:".
        FormView refused = Host.open(ruleDialog(), null);
        assertFalse(refused.opened);
        assertTrue(refused.notifications.get(0).startsWith("error:"));
    }

    @Test
    void ruleDialogReturnsTheRulesWithTheirIndexFlagAndRefusesMixedTypes() {
        FormView view = behindTheLicenceCheck(ruleDialog());
        // The source field choices come from the voucher, so eafc_period must be among them.
        assertTrue(((ComboEdit) view.getControl("fpy_srcfields")).getComboItems().stream()
                .anyMatch(i -> "eafc_period".equals(i.getValue())));
        view.getModel().createNewEntryRow("fpy_entryentity");
        // Pairing eafc_period with eafc_uniqueid fails the field-type check. Once the source is
        // switched to eafc_uniqueid, the "=" relation on a listed index field makes the returned
        // rule's indexFlag true, and the dialog closes.
        view.getModel().setValue("fpy_srcfields", "eafc_period", 0);
        view.getModel().setValue("fpy_relation", "=", 0);
        view.getModel().setValue("fpy_targetfields", "eafc_uniqueid", 0);
        Host.click(view, "btnok");
        assertEquals("源字段和目标字段类型不一致，源字段：eafc_period，目标字段：eafc_uniqueid", view.lastNotification());

        view.getModel().setValue("fpy_srcfields", "eafc_uniqueid", 0);
        Host.click(view, "btnok");
        @SuppressWarnings("unchecked")
        List<RelationRuleDTO> rules = (List<RelationRuleDTO>) ((Map<String, Object>) view.returnedData).get("rule_val");
        assertTrue(rules.get(0).getIndexFlag());
        assertTrue(view.closed);
    }
}
