/*
 * Walks the cached metadata of the bill's entity and fails on the first must-input field whose
 * value is empty or only whitespace, so one missing field fails the whole bill.
 */
package kd.eafc.collect.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;

/**
 * Checks that a bill holds a value in every field its entity's metadata marks as must-input.
 */
public class MustInputCheckService {

    /**
     * @return true when no must-input field of the bill is empty
     */
    public boolean checkMustInput(DynamicObject bill) {
        // Metadata is fetched from the cache by the bill's entity name rather than read from the
        // bill's own type.
        String entityName = bill.getDataEntityType().getName();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (property instanceof FieldProp && ((FieldProp) property).isMustInput()) {
                Object value = bill.get(property.getName());
                // Blank strings count as empty, on top of what ObjectUtils.isEmpty rejects.
                if (ObjectUtils.isEmpty(value) || value instanceof String && ((String) value).trim().isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }
}
