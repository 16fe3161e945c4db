// Stand-in of the host platform's vector (icon) control: keeps its font class; clicks reach its click listeners.
package kd.bos.form.control;

public class Vector extends Control {
    private String fontClass;

    public String getFontClass() {
        return fontClass;
    }

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }
}
