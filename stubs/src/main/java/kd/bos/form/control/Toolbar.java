// Stand-in of the host platform's Toolbar: its items are keyed bar items that fire itemClick.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class Toolbar extends Control {
    private final List<String> items = new ArrayList<>();

    public List<String> getItems() {
        return items;
    }
}
