// Stand-in of the host platform's Button.
package kd.bos.form.control;

public class Button extends Control {
    private String text;
    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
