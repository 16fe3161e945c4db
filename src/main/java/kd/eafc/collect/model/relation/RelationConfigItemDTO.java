/*
 * Carries one rule entry of a matching-relation scheme as plain strings, copied field by field out
 * of an entry row by toDTO. The rule value and both condition values stay as raw JSON text;
 * nothing here parses or checks them, so a malformed value only fails where it is later parsed.
 * The class is a mutable bean with a fixed serialVersionUID, so its serialized form stays stable
 * only while the fields stay the same.
 */
package kd.eafc.collect.model.relation;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 组件方案的一条组件规则（fpy_match_relation_conf 的分录 fpy_entryentity）
 */
public class RelationConfigItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 规则名称 */
    private String ruleName;

    /** 规则类型（fpy_ruletype） */
    private String ruleType;

    /** 关联规则，RelationRuleDTO 列表的 JSON */
    private String ruleConfigValue;

    /** 来源单据适用条件（FilterCondition 的 JSON） */
    private String srcConditionValue;

    /** 目标单据适用条件（FilterCondition 的 JSON） */
    private String targetConditionValue;

    /**
     * Reads each value by its property name on the entry. The three JSON values come from the
     * properties with the _TAG suffix, not from the base names. The entry is read once and not
     * kept, so later changes to the row do not reach the DTO.
     */
    public static RelationConfigItemDTO toDTO(DynamicObject entry) {
        RelationConfigItemDTO dto = new RelationConfigItemDTO();
        dto.setRuleName(entry.getString("fpy_rulename"));
        dto.setRuleType(entry.getString("fpy_ruletype"));
        dto.setRuleConfigValue(entry.getString("fpy_ruleconfigval_TAG"));
        dto.setSrcConditionValue(entry.getString("fpy_srccondition_val_TAG"));
        dto.setTargetConditionValue(entry.getString("fpy_targetcondition_val_TAG"));
        return dto;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleConfigValue() {
        return ruleConfigValue;
    }

    public void setRuleConfigValue(String ruleConfigValue) {
        this.ruleConfigValue = ruleConfigValue;
    }

    public String getSrcConditionValue() {
        return srcConditionValue;
    }

    public void setSrcConditionValue(String srcConditionValue) {
        this.srcConditionValue = srcConditionValue;
    }

    public String getTargetConditionValue() {
        return targetConditionValue;
    }

    public void setTargetConditionValue(String targetConditionValue) {
        this.targetConditionValue = targetConditionValue;
    }
}
