/*
 * Lists the outcomes of a relation attempt, each with a localized short name, a status code and a
 * localized reason. The one success constant uses code "1"; the three failure constants share the
 * same name and code "2" and differ only in their reason text.
 */
package kd.eafc.collect.model.relation;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 关联状态枚举
 */
public  enum RelationStatusEnum {

    /**
     * 成功
     */
    Success(ResManager.loadKDString("成功","RelationStatusEnum_0","eafc-collect"),
            "1",ResManager.loadKDString("关联成功","RelationStatusEnum_1","eafc-collect")),

    /**
     * 失败
     */
    /**
     * 来源单据不在关联范围内
     */
    Fail_1(ResManager.loadKDString("失败","RelationStatusEnum_2","eafc-collect"),
            "2",ResManager.loadKDString("来源单据不在关联范围内","RelationStatusEnum_3","eafc-collect")),
    /**
     * 未找到关联目标单据
     */
    Fail_2(ResManager.loadKDString("失败","RelationStatusEnum_2","eafc-collect"),
            "2",ResManager.loadKDString("未找到关联目标单据","RelationStatusEnum_4","eafc-collect")),
    /**
     * 已存在关联单据
     */
    Fail_3(ResManager.loadKDString("失败","RelationStatusEnum_2","eafc-collect"),
            "2",ResManager.loadKDString("已存在关联单据","RelationStatusEnum_5","eafc-collect"));

    /**
     * 规则名称
     */
    private String name;

    /**
     * 状态
     */
    private String status;

    /**
     * 描述
     */
    private String description;

    RelationStatusEnum(String  name, String status, String description) {
        this.name = name;
        this.status = status;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }


    /**
     * Returns the first constant with the given code, so "2" always yields Fail_1 and the specific
     * failure reason cannot be recovered from the code alone; "1" yields Success, and any other
     * value, null included, yields null.
     */
    public static RelationStatusEnum getEnumByStatus(String status) {
        RelationStatusEnum[] tmpEnums =  RelationStatusEnum.values();
        for(RelationStatusEnum tmpEnum : tmpEnums) {
            if (tmpEnum.getStatus().equals(status)) {
                return tmpEnum;
            }
        }
        return null;
    }

}
