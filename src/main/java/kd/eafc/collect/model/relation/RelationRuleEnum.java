/*
 * Lists the match operators a relation rule may use, each pairing a localized label with the code
 * that RelationRuleDTO stores and turns into condition text. The label is loaded through
 * ResManager once, when the enum class is initialised, and then kept in the field.
 */
package kd.eafc.collect.model.relation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * @Description 关联规则枚举
 */
public enum RelationRuleEnum {

    /**
     * 等于
     */
    EQUALS(ResManager.loadKDString("等于", "RelationRuleEnum_0", "eafc-collect"), "="),
    /**
     * 包含--来源字段包含目标字段
     */
    LIKE1(ResManager.loadKDString("包含", "RelationRuleEnum_1", "eafc-collect"), "like1"),
    /**
     * 包含--目标字段包含来源字段
     */
    LIKE2(ResManager.loadKDString("在...中", "RelationRuleEnum_2", "eafc-collect"), "like2"),

    /**
     * 不等于
     */
    NOT_EQUALS(ResManager.loadKDString("不等于", "RelationRuleEnum_3", "eafc-collect"), "!=");
    /**
     * 规则名称
     */
    private String name;

    /**
     * 操作符
     */
    private String value;

    RelationRuleEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Builds drop-down items whose caption is the label and whose value is the operator code, in
     * declaration order.
     */
    public static List<ComboItem> transToComboItems() {
        return Arrays.stream(values()).map(o -> new ComboItem(new LocaleString(o.getName()), o.value)).collect(Collectors.toList());
    }

    public static RelationRuleEnum fromVal(String value) {
        if (value == null) {
            return null;
        }
        // Matches on the code, not the label: "like2" gives LIKE2, while an unknown code such as
        // "<>" gives null.
        return Arrays.stream(values()).filter(o -> o.value.equals(value)).findFirst().orElseGet(() -> null);
    }
}
