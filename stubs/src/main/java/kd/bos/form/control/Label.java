// Stand-in of the host platform's Label: keeps the text it shows.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        // Only keeps the text here; the platform's Label also sends it to the client view.
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
