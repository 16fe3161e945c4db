// Stand-in of the host platform's filter column of a list's filter panel: a field and its default value.
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName, Object defaultValue) {
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    private java.util.List<Object> defaultValues;

    public kd.bos.entity.filter.FilterField getFilterField() {
        return new kd.bos.entity.filter.FilterField(fieldName);
    }

    public java.util.List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(java.util.List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
