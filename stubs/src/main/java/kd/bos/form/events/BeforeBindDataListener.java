// Stand-in of the host platform's listener of a control about to bind its data.
package kd.bos.form.events;

public interface BeforeBindDataListener {
    void beforeBindData(BeforeBindDataEvent e);
}
