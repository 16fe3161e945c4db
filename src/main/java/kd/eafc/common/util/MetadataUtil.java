/*
 * Looks up entity types by form number and resolves dotted field names to entity properties,
 * descending into entries.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Entity metadata lookups.
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /** The entity type of a bill form (the form's entity has the form's number); null for none. */
    public static MainEntityType getFormEntityType(String formId) {
        if (StringUtil.isBlank(formId)) {
            return null;
        }
        // Any runtime failure of the metadata lookup gives null, the same as a blank id.
        try {
            return EntityMetadataCache.getDataEntityType(formId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The property of a field: "field" on the main entity, "entry.field" on an entry, and for
     * "ref.prop" of a reference field the reference field itself. Null when there is none.
     */
    public static DynamicProperty getDynamicPropertyByField(IDataEntityType entityType, String field) {
        if (entityType == null || field == null) {
            return null;
        }
        // An exact match is tried first, so a property whose own name contains a dot wins over
        // splitting.
        IDataEntityProperty prop = entityType.getProperties().get(field);
        if (prop == null && field.contains(".")) {
            // The split is at the first dot only: "entry.sub.f" looks up "sub.f" on the entry's
            // item type, which may split again. For a head that is not an entry, the rest is
            // ignored and the head property itself is returned.
            String head = field.substring(0, field.indexOf('.'));
            String rest = field.substring(field.indexOf('.') + 1);
            IDataEntityProperty headProp = entityType.getProperties().get(head);
            if (headProp instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) headProp).getItemType();
                return getDynamicPropertyByField(itemType, rest);
            }
            prop = headProp;
        }
        return prop instanceof DynamicProperty ? (DynamicProperty) prop : null;
    }
}
