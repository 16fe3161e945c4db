// Stand-in of the host platform's attachment panel control: the files it shows (one map a file: uid, name,
// url, size, type, ...) and its upload listeners (standin.Host.upload fires them).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    /** The panel shows the given files besides those it has. */
    public void upload(List<Map<String, Object>> attachments) {
        attachmentData.addAll(attachments);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
