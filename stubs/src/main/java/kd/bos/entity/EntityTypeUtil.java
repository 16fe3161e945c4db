// Stand-in of the host platform's entity type helper: the fields of an entity that a filter can name, the
// head's fields by name and each entry's fields as "entry.field".
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof EntryProp) {
                if (((EntryProp) p).getItemType() != null) {
                    for (IDataEntityProperty f : ((EntryProp) p).getItemType().getProperties()) {
                        fields.add(new FilterField(p.getName() + "." + f.getName(), f));
                    }
                }
            } else {
                fields.add(new FilterField(p.getName(), p));
            }
        }
        return fields;
    }
}
