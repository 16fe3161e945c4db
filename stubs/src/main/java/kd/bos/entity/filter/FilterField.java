// Stand-in of the host platform's FilterField: the field a filter column filters on.
package kd.bos.entity.filter;

public class FilterField {
    private final String fieldName;
    private String fullFieldName;
    private kd.bos.dataentity.entity.LocaleString caption;
    private kd.bos.dataentity.metadata.IDataEntityProperty fieldProp;

    public FilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    /** A field of an entity's metadata: its path from the entity ("entry.field" for an entry's field), name and property. */
    public FilterField(String fullFieldName, kd.bos.dataentity.metadata.IDataEntityProperty fieldProp) {
        this(fieldProp.getName());
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
        this.caption = fieldProp.getDisplayName() != null ? fieldProp.getDisplayName()
                : new kd.bos.dataentity.entity.LocaleString(fieldProp.getName());
    }

    public String getFullFieldName() {
        return fullFieldName == null ? fieldName : fullFieldName;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption == null ? new kd.bos.dataentity.entity.LocaleString(fieldName) : caption;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** True for a field with no stored column: in the stand-in, one not taken from an entity's properties. */
    public boolean isFieldPropAliasEmpty() {
        return fieldProp == null;
    }

    public String getFieldName() {
        return fieldName;
    }
}
