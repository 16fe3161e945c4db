// Stand-in of the host platform's listener of a base-data field's picker (F7) about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
