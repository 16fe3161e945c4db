// Stand-in of the host platform's Button.
package kd.bos.form.control;

public class Button extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
