// Stand-in of the host platform's ComboProp: a field type of the entity metadata.
package kd.bos.entity.property;


public class ComboProp extends FieldProp {

    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    /** The combo's items (the entity metadata's "items": value -> name). */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }
}
