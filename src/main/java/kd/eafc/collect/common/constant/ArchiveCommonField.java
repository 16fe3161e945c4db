/*
 * Looks up which archive-info fields a business type shows, as an ordered map from column name to
 * field key. Preset types come from TYPE_FIELDS, which the static block fills once from shared
 * groups. Other types fall back to the header properties of the entity that EafcCollectConstant
 * names for them. getCusBusFiledMap instead keeps only the form fields the entity also has.
 */
package kd.eafc.collect.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.eafc.common.constant.collect.EafcCollectConstant;

/**
 * The fields an archive-info edit form shows for each business type: archive column name to the
 * form's field key. The edit forms name their fields after the columns, so each key maps to
 * itself.
 */
public class ArchiveCommonField {

    /** Fields every preset type shows: description, secrecy level and storage period. */
    private static final List<String> COMMON = Arrays.asList("eafc_desc", "eafc_encrypt_type", "eafc_storage_period");

    /**
     * Shared by ZZ and MXZ, and, with eafc_bank_account added, by XJRJZ and CKRJZ.
     */
    private static final List<String> BOOK = Arrays.asList("eafc_period", "eafc_subjcode", "eafc_subjname", "eafc_currency");

    /**
     * The base of YB, JB, BNB and NB; the first three each add one more period field.
     */
    private static final List<String> REPORT = Arrays.asList("eafc_year", "eafc_type");

    /**
     * Written only in the static block. Lists are reused, so ZZ and MXZ hold the very same BOOK
     * list.
     */
    private static final Map<String, List<String>> TYPE_FIELDS = new HashMap<>();

    static {
        TYPE_FIELDS.put("ZZ", BOOK);
        TYPE_FIELDS.put("MXZ", BOOK);
        // concat copies BOOK, so adding the account never changes BOOK or the ZZ and MXZ entries.
        TYPE_FIELDS.put("XJRJZ", concat(BOOK, "eafc_bank_account"));
        TYPE_FIELDS.put("CKRJZ", concat(BOOK, "eafc_bank_account"));
        TYPE_FIELDS.put("GDZCKP", Arrays.asList("eafc_period", "eafc_assetscard_code", "eafc_assetscard_name",
                "eafc_assetscard_category", "eafc_user_department", "eafc_original_value", "eafc_currency"));
        TYPE_FIELDS.put("GDZCQD", Collections.singletonList("eafc_period"));
        TYPE_FIELDS.put("YB", concat(REPORT, "eafc_month"));
        TYPE_FIELDS.put("JB", concat(REPORT, "eafc_season"));
        TYPE_FIELDS.put("BNB", concat(REPORT, "eafc_half_year"));
        TYPE_FIELDS.put("NB", REPORT);
        TYPE_FIELDS.put("SWZL", Arrays.asList("eafc_period", "eafc_tax_code", "eafc_tax_name", "eafc_tax_type", "eafc_business_date"));
        TYPE_FIELDS.put("YETJB", Arrays.asList("eafc_period", "eafc_bank_account", "eafc_currency", "eafc_bank_balance",
                "eafc_business_balance"));
        TYPE_FIELDS.put("DZD", Arrays.asList("eafc_period", "eafc_bank_account", "eafc_account_name", "eafc_currency"));
    }

    private ArchiveCommonField() {
    }

    /**
     * Returns a new list of the base fields followed by the extras, leaving the base list
     * unchanged.
     */
    private static List<String> concat(List<String> fields, String... more) {
        List<String> all = new java.util.ArrayList<>(fields);
        all.addAll(Arrays.asList(more));
        return all;
    }

    /**
     * Column to form field of the business type's archive info. A preset type has its own fields
     * and the common ones; a type defined by users shows the eafc_ fields of its entity's header.
     * Empty for an unknown type.
     */
    public static Map<String, String> getArchiveField(String type) {
        Map<String, String> fieldMap = new LinkedHashMap<>();
        List<String> fields = TYPE_FIELDS.get(type);
        if (fields != null) {
            // Type fields come first, then COMMON; re-putting an existing key keeps its first
            // position in a LinkedHashMap. Example: ZZ gives eafc_period, eafc_subjcode,
            // eafc_subjname, eafc_currency, then eafc_desc, eafc_encrypt_type and
            // eafc_storage_period.
            fields.forEach(field -> fieldMap.put(field, field));
            COMMON.forEach(field -> fieldMap.put(field, field));
            return fieldMap;
        }
        // A null type skips the entity lookup, and a type with no entity yields the empty map.
        String entity = type == null ? null : EafcCollectConstant.getEntityMapByBusNum(type);
        if (entity == null) {
            return fieldMap;
        }
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            // Only eafc_ properties that are not entries count here, and no COMMON fields are
            // added for these types.
            if (prop.getName().startsWith("eafc_") && !(prop instanceof EntryProp)) {
                fieldMap.put(prop.getName(), prop.getName());
            }
        }
        return fieldMap;
    }

    /**
     * Column to form field for a custom business form: every field of the form that the archive
     * entity also has, under the same name (entries left out).
     */
    public static Map<String, String> getCusBusFiledMap(DynamicObjectType viewDyType, DynamicObjectType entityDyType) {
        Map<String, String> fieldMap = new LinkedHashMap<>();
        for (IDataEntityProperty prop : viewDyType.getProperties()) {
            String name = prop.getName();
            // A field is kept only when it starts with eafc_, is not an entry and the entity has a
            // property of the same name; order follows the form's properties.
            if (name.startsWith("eafc_") && !(prop instanceof EntryProp) && entityDyType.getProperties().containsKey(name)) {
                fieldMap.put(name, name);
            }
        }
        return fieldMap;
    }
}
