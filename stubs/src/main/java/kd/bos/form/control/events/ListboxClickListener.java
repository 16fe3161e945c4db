// Stand-in of the host platform's listener of clicks on a list box control's items.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent e);
}
