// Stand-in of the host platform's list hyperlink click event: the field clicked.
package kd.bos.list.events;

import java.util.EventObject;

public class ListHyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public ListHyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getKey() {
        return fieldName;
    }

    public String getColId() {
        return fieldName;
    }
}
