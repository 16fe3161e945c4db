// Stand-in of the host platform's layout of one entry grid column: its key, caption, look and field.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntryFieldAp {
    private String id;
    private String key;
    private LocaleString name;
    private String backColor;
    private boolean fireUpdEvt = true;
    private TextField field;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(TextField field) {
        this.field = field;
    }

    public TextField getField() {
        return field;
    }

    /** The column as the client receives it. */
    public Map<String, Object> createControl() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("id", id);
        column.put("key", key);
        column.put("caption", name == null ? null : name.getLocaleValue());
        column.put("backColor", backColor);
        column.put("fireUpdEvt", fireUpdEvt);
        return column;
    }
}
