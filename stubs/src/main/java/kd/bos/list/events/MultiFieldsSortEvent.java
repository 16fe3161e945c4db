// Stand-in of the host platform's event where a list's sort fields are set.
package kd.bos.list.events;

import java.util.EventObject;

public class MultiFieldsSortEvent extends EventObject {
    public MultiFieldsSortEvent(Object source) {
        super(source);
    }
}
