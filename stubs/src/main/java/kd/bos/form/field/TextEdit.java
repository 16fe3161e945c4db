// Stand-in of the host platform's text field control.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    private final java.util.List<kd.bos.form.control.events.ClickListener> buttonClickListeners = new java.util.ArrayList<>();

    /** Listens to the button inside the field (standin.Host.click on the field's key fires them too). */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        buttonClickListeners.add(listener);
        addClickListener(listener);
    }
}
