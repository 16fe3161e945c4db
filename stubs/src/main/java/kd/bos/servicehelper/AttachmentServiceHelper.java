// Stand-in of the host platform's attachment service: an attachment panel's files are bos_attachment objects in the
// stand-in store (fbilltype, finterid, fattachmentpanel, ffileid, ...); a temporary file's content is moved into
// the attachment file service first, so ffileid is always a file service path.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    /** Adds the files (maps with url, name, size, type, uid) to the panel attachKey of the object pkId of formId. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        save(formId, pkId, attachKey, attachments, new DynamicObjectCollection(new DynamicObjectType(ENTITY), null));
    }

    /** Saves the files of each panel (panel key -> list of file maps) and returns the saved attachment objects. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachMap) {
        DynamicObjectCollection saved = new DynamicObjectCollection(new DynamicObjectType(ENTITY), null);
        for (Map.Entry<String, Object> panel : attachMap.entrySet()) {
            save(formId, pkId, panel.getKey(), (List<Map<String, Object>>) panel.getValue(), saved);
        }
        return saved;
    }

    /** Whether any attachment still refers to the file at this path. */
    public static boolean checkRefByPath(String path) {
        return !Store.select(ENTITY, new QFilter[]{new QFilter("ffileid", "=", path)}).isEmpty();
    }

    private static void save(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments, DynamicObjectCollection saved) {
        for (Map<String, Object> file : attachments) {
            String url = String.valueOf(file.get("url"));
            String name = file.get("name") == null ? url.replaceAll(".*[/=]", "") : String.valueOf(file.get("name"));
            long id = ID.genLongId();
            if (url.contains("tempfile/download.do")) {
                TempFileCache temp = new TempFileCache();
                url = FileServiceFactory.getAttachmentFileService()
                        .upload(new FileItem(name, "/" + formId + "/" + id + "/" + name, temp.getInputStream(url)));
            }
            DynamicObject attachment = new DynamicObject(Store.type(ENTITY));
            attachment.setPkValue(id);
            attachment.set("fbilltype", formId);
            attachment.set("finterid", String.valueOf(pkId));
            attachment.set("fattachmentpanel", attachKey);
            attachment.set("ffileid", url);
            attachment.set("fattachmentname", name);
            attachment.set("fattachmentsize", file.get("size"));
            attachment.set("fextname", file.get("type"));
            attachment.set("fuid", file.get("uid"));
            attachment.set("fcreatetime", new Date());
            Store.save(new DynamicObject[]{attachment});
            saved.add(attachment);
        }
    }
}
