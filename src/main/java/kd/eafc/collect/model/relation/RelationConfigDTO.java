/*
 * Flattens one matching configuration object into a serializable DTO through the static toDTO. It
 * copies the id, number, name and creator id, and takes the number of the source and target
 * business-type objects. It also reads the relation entity name and collects the
 * archive-organisation ids and the rule rows from two entry collections. Both lists start empty,
 * so the getters never give null unless a setter passes one.
 */
package kd.eafc.collect.model.relation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 组件方案（fpy_match_relation_conf）：适用的档案组织、来源与目标单据、关联关系实体和组件规则
 */
public class RelationConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long configId;

    private String number;

    private String name;

    /** 创建人 id */
    private Long creator;

    /** 来源单据的业务类型编码（PZ/HD/DY） */
    private String sourceNumber;

    /** 目标单据的业务类型编码 */
    private String targetNumber;

    /** 关联关系实体 */
    private String relationEntity;

    /** 适用的档案组织 id（分录 fpy_entryentityorg） */
    private List<Long> arcOrgList = new ArrayList<>();

    /**
     * Filled by toDTO in the same order as the fpy_entryentity rows, one element per row.
     */
    private List<RelationConfigItemDTO> itemList = new ArrayList<>();

    /**
     * A config without a source or target business type cannot be matched and gives null.
     */
    public static RelationConfigDTO toDTO(DynamicObject config) {
        DynamicObject source = config.getDynamicObject("fpy_business_source");
        DynamicObject target = config.getDynamicObject("fpy_business_target");
        // Checked first so no DTO is half built: a missing source or target returns null before
        // any field is read, and callers must handle that null.
        if (source == null || target == null) {
            return null;
        }
        RelationConfigDTO dto = new RelationConfigDTO();
        dto.setConfigId(config.getLong("id"));
        dto.setNumber(config.getString("number"));
        dto.setName(config.getString("name"));
        // An unset creator leaves creator null instead of failing.
        DynamicObject creator = config.getDynamicObject("creator");
        dto.setCreator(creator == null ? null : creator.getLong("id"));
        dto.setSourceNumber(source.getString("number"));
        dto.setTargetNumber(target.getString("number"));
        dto.setRelationEntity(config.getString("fpy_relation_entity"));
        // Rows whose fpy_arcorg is empty are skipped. For example, three rows with one empty give
        // an arcOrgList of two ids, in row order.
        for (DynamicObject orgRow : config.getDynamicObjectCollection("fpy_entryentityorg")) {
            DynamicObject arcOrg = orgRow.getDynamicObject("fpy_arcorg");
            if (arcOrg != null) {
                // Adds through the getter, which returns the live list, so the DTO's own list
                // grows.
                dto.getArcOrgList().add(arcOrg.getLong("id"));
            }
        }
        for (DynamicObject entry : config.getDynamicObjectCollection("fpy_entryentity")) {
            // Every row is passed on with no skip, unlike the organisation rows.
            dto.getItemList().add(RelationConfigItemDTO.toDTO(entry));
        }
        return dto;
    }

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public String getRelationEntity() {
        return relationEntity;
    }

    public void setRelationEntity(String relationEntity) {
        this.relationEntity = relationEntity;
    }

    public List<Long> getArcOrgList() {
        return arcOrgList;
    }

    /**
     * Replaces the list reference, so passing null makes getArcOrgList return null.
     */
    public void setArcOrgList(List<Long> arcOrgList) {
        this.arcOrgList = arcOrgList;
    }

    public List<RelationConfigItemDTO> getItemList() {
        return itemList;
    }

    public void setItemList(List<RelationConfigItemDTO> itemList) {
        this.itemList = itemList;
    }
}
