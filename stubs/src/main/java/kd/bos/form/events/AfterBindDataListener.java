// Stand-in of the host platform's listener of a list control's data binding.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent evt);
}
