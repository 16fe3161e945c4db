// Stand-in of the host platform's layout of an entry grid: its key and columns; it gives the client's column
// metadata and the run-time column controls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

public class EntryAp {
    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        List<Map<String, Object>> columns = new ArrayList<>();
        items.forEach(item -> columns.add(item.createControl()));
        control.put("id", key);
        control.put("columns", columns);
        return control;
    }

    /** The grid at run time: a container of one text control per column. */
    public Control buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        for (EntryFieldAp item : items) {
            TextEdit edit = new TextEdit();
            edit.setKey(item.getKey());
            edit.setEntryKey(key);
            edit.setCaption(item.getName());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
