/*
 * Checks whether a set of bills or archives agree on every manually controlled grouping dimension
 * of the volume scheme for an archive org and business type. It takes the fields flagged
 * set_manual_rule from the scheme entries and loads only those fields of the bills in idSet, from
 * the entity named by the business type. It then counts distinct values per field. The result is a
 * localized message naming the scheme number and the differing fields, or null when no scheme or
 * manual field applies or every field agrees.
 */
package kd.eafc.collect.helper;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.util.MetadataUtil;

/**
 * @Description 整合组卷方案校验的方法
 */
public class CheckVolumeSchemeHelper {

    /**
     * 根据组织和业务类型检验单据（档案）是否符合组卷方案规则
     *
     * @param arcOrg
     * @param businessType
     * @param idSet        单据（档案）id集合
     */
    public static String checkVolumeScheme(DynamicObject arcOrg, DynamicObject businessType, Set<Long> idSet) {
        if (Objects.isNull(arcOrg) || Objects.isNull(businessType)) {
            return null;
        }
        long arcOrgId = arcOrg.getLong("id");
        long businessTypeId = businessType.getLong("id");
        DynamicObject volumeScheme = AutoVolumeHelper.getSchemes(arcOrgId, businessTypeId);
        if (Objects.isNull(volumeScheme)) {
            return null;
        }
        // The entity name below is read from this cached reload, not from the object passed in.
        businessType = BusinessDataServiceHelper.loadSingleFromCache(businessTypeId, "eafc_business_type");
        DynamicObjectCollection entryEntity = volumeScheme.getDynamicObjectCollection("eafc_entryentity");
        Set<String> fieldSet = Sets.newHashSetWithExpectedSize(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            // Only entries flagged set_manual_rule add a field; a repeated field collapses in the
            // set.
            if (!dynamicObject.getBoolean("set_manual_rule")) {
                continue;
            }
            String field = dynamicObject.getString("eafc_arch_field");
            fieldSet.add(field);
        }
        if (CollectionUtils.isEmpty(fieldSet)) {
            return null;
        }
        String entityName = businessType.getString("eafc_billid");
        String selectProperties = String.join(",", fieldSet);
        QFilter qFilter = new QFilter("id", "in", idSet);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{qFilter});
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        Set<String> diffDimensionSet = Sets.newHashSetWithExpectedSize(fieldSet.size());
        for (String filed : fieldSet) {
            Set<String> filedValueSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String fieldValue;
                Object object = dynamicObject.get(filed);
                // A null value counts as the empty string, so a null and a filled value differ,
                // while a null and "" agree.
                if (Objects.isNull(object)) {
                    fieldValue = "";
                } else if ("eafc_arc_year".equals(filed)) {
                    // 所属年份需单独处理，取年份
                    Date date = dynamicObject.getDate(filed);
                    // Two dates in the same year format to the same four-digit string and agree; a
                    // date in the next year makes this field differ.
                    fieldValue = sdf.format(date);
                } else {
                    fieldValue = object.toString();
                }
                filedValueSet.add(fieldValue);
            }
            // More than one distinct value means the bills disagree on this dimension; a single
            // bill, or none loaded, never does.
            if (filedValueSet.size() > 1) {
                // 存在属性与组卷方案的组卷维度不符
                DynamicProperty property = MetadataUtil.getDynamicPropertyByField(EntityMetadataCache.getDataEntityType(entityName), filed);
                // A field without property metadata is left out of the message, so if no differing
                // field has metadata the method returns null.
                if (property != null) {
                    LocaleString displayName = property.getDisplayName();
                    String localeValue = displayName.getLocaleValue();
                    diffDimensionSet.add(localeValue);
                }
            }
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(diffDimensionSet)) {
            String schemeNumber = volumeScheme.getString("number");
            // Differing display names are joined with "+" in the set's iteration order, so names A
            // and B give "A+B".
            return String.format(ResManager.loadKDString("不符合组卷方案：%s 的组卷控制规则要求：%s。", "CheckVolumeSchemeHelper_0",
                    "eafc-collect"), schemeNumber, String.join("+", diffDimensionSet));
        }
        return null;
    }
}
