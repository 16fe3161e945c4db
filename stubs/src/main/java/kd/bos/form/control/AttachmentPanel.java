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

    /** The files the panel shows: those the view's bill holds in this panel (bos_attachment), and those added since. */
    public List<Map<String, Object>> getAttachmentData() {
        Object pk = view == null || view.getModel() == null || view.getModel().getDataEntity() == null ? null
                : view.getModel().getDataEntity().getPkValue();
        if (pk != null) {
            for (kd.bos.dataentity.entity.DynamicObject a : standin.Store.select("bos_attachment", new kd.bos.orm.query.QFilter[]{
                    new kd.bos.orm.query.QFilter("fbilltype", "=", view.getEntityId()), new kd.bos.orm.query.QFilter("finterid", "=", String.valueOf(pk)),
                    new kd.bos.orm.query.QFilter("fattachmentpanel", "=", key)})) {
                if (attachmentData.stream().noneMatch(m -> a.getString("ffileid").equals(m.get("url")))) {
                    Map<String, Object> file = new java.util.HashMap<>();
                    file.put("uid", a.getString("fuid"));
                    file.put("name", a.getString("fattachmentname"));
                    file.put("url", a.getString("ffileid"));
                    file.put("size", a.get("fattachmentsize"));
                    attachmentData.add(file);
                }
            }
        }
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
