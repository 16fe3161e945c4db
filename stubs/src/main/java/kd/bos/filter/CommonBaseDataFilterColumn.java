// Stand-in of the host platform's common filter column of a base-data field: its choices are the referenced
// objects (caption the name, value the id).
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    public CommonBaseDataFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }

    /** The column's default value (as the layout sets it). */
    public Object getDefValue() {
        return getDefaultValue();
    }
}
