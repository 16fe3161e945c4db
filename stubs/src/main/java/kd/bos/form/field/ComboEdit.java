// Stand-in of the host platform's combo field control: keeps the choices a plug-in sets.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
