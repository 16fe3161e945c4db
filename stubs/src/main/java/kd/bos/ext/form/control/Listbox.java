// Stand-in of the host platform's list box control: its items, the active one and its click listeners
// (standin.Host.listboxClick fires them as the host does on a click).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listboxClickListeners = new ArrayList<>();
    private String activeItem;

    public void addItems(List<ListboxItem> items) {
        this.items.addAll(items);
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    public void activeItem(String id) {
        this.activeItem = id;
    }

    public String getActiveItem() {
        return activeItem;
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        listboxClickListeners.add(listener);
    }

    public List<ListboxClickListener> getListboxClickListeners() {
        return listboxClickListeners;
    }
}
