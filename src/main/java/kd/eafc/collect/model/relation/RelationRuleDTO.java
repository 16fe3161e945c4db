/*
 * Models one field-matching rule between a source and a target record and renders it as text.
 * print turns a rule into either a SQL-style condition built from the property keys or a readable
 * phrase built from the display names, and printList joins the non-empty results of a list with "
 * and ". Both paths look the relation code up in RelationRuleEnum. validate rejects a rule whose
 * keys are missing or whose code is unknown, the same case in which print yields null.
 */
package kd.eafc.collect.model.relation;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * @Description 关联规则
 */
public class RelationRuleDTO implements Serializable {

    /**
     * 来源属性名称
     */
    private String srcPropName;

    /**
     * 来源属性
     */
    private String srcProp;

    /**
     * 关联规则
     */
    private String relation;

    /**
     * 目标属性名称
     */
    private String tarPropName;

    /**
     * 目标属性
     */
    private String tarProp;

    /**
     * 索引标识
     */
    private Boolean indexFlag;


    /**
     * For rules a = b and c != d with isPrintWhere true this returns "a = b_tar and c != d_tar";
     * rules that print null or empty are skipped without leaving a stray " and ", and an empty
     * list gives the empty string.
     */
    public static String printList(List<RelationRuleDTO> configList, boolean isPrintWhere) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < configList.size(); i++) {
            RelationRuleDTO configBean = configList.get(i);
            String printVal = configBean.print(isPrintWhere);
            if (printVal == null || printVal.length() == 0) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append(" and ");
            }

            sb.append(printVal);
        }

        return sb.toString();
    }

    public String print(boolean isPrintWhere) {
        RelationRuleEnum relationRule = RelationRuleEnum.fromVal(this.relation);

        if (relationRule == null) {
            return null;
        }

        // In condition form the target key always gets a _tar suffix while the source key is used
        // bare; the doubled %% in the format strings becomes a single % wildcard.
        if (isPrintWhere) {
            if (relationRule.getValue().equals(RelationRuleEnum.LIKE1.getValue())) {
                return String.format("%s like CONCAT('%%', %s_tar, '%%')", srcProp, tarProp);
            }
            else if (relationRule.getValue().equals(RelationRuleEnum.LIKE2.getValue())) {
                // LIKE2 swaps the sides: srcProp a and tarProp b give b_tar like CONCAT('%', a,
                // '%').
                return String.format("%s_tar like CONCAT('%%', %s, '%%')", tarProp, srcProp);
            }
            return String.format("%s %s %s_tar", srcProp, relationRule.getValue(), tarProp);
        }

        // Display form quotes the two display names around the rule's localized name instead of
        // its operator code.
        return String.format("'%s' %s '%s'", this.srcPropName, relationRule.getName(), this.tarPropName);
    }

    public void validate() {
        // Only null is rejected; an empty property key passes this check.
        if (srcProp == null || tarProp == null) {
            throw new KDBizException(ResManager.loadKDString("请选择来源单据和目标单据字段。", "RelationRuleDTO_1", "eafc-collect"));
        }
        RelationRuleEnum configRule = RelationRuleEnum.fromVal(this.relation);
        if (configRule == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("匹配关系不存在:%s。", "RelationRuleDTO_0", "eafc-collect"), this.relation));
        }
    }

    public String getSrcPropName() {
        return srcPropName;
    }

    public void setSrcPropName(String srcPropName) {
        this.srcPropName = srcPropName;
    }

    public String getSrcProp() {
        return srcProp;
    }

    public void setSrcProp(String srcProp) {
        this.srcProp = srcProp;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getTarPropName() {
        return tarPropName;
    }

    public void setTarPropName(String tarPropName) {
        this.tarPropName = tarPropName;
    }

    public String getTarProp() {
        return tarProp;
    }

    public void setTarProp(String tarProp) {
        this.tarProp = tarProp;
    }

    public Boolean getIndexFlag() {
        return indexFlag;
    }

    public void setIndexFlag(Boolean indexFlag) {
        this.indexFlag = indexFlag;
    }
}
