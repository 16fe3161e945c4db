/*
 * Keeps one uploaded attachment in the page cache under the key "attach" and hands it back to the
 * calling page when the "agree" operation runs. The attachment panel's upload events fill and
 * clear that cache entry. The "agree" handler then reads it back as a map and returns it to the
 * parent view before closing. The page cache is the only state the handlers share, so an upload
 * has to happen before "agree" for any data to be returned.
 */
package kd.eafc.collect.formplugin.handoveraccept;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 *
 * 上传文件弹出框
 */
public class EafcAttachUploadPlugin extends AbstractFormPlugin implements UploadListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // If the form has no such control, no listener is added and uploads are never cached.
        AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("attachmentpanelap");
        if(null != attachmentPanel) {
            attachmentPanel.addUploadListener(this);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        //urls为上传的附件数组，元素为附件信息Map，缓存第一个附件
        if(urls.length==0){
            return;
        }
        Map<String, Object> attachDynMap;
        // Only the first attachment of an upload is cached, and each upload overwrites the key, so
        // the cache holds at most one attachment.
        attachDynMap = (Map<String, Object>) urls[0];
        getPageCache().put("attach", SerializationUtils.toJsonString(attachDynMap));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        for (Object url : urls) {
            Map<String, Object> attachDynMap = (Map<String, Object>) url;
            // The cache is re-read on each pass because an earlier removed entry may already have
            // cleared it.
            String attach = getPageCache().get("attach");
            if(StringUtils.isNotEmpty(attach)){
                Map<String, Object> attachMap = (Map<String, Object>) SerializationUtils.fromJsonString(attach, Map.class);
                Object uid = attachMap.get("uid");
                Object srcUid = attachDynMap.get("uid");
                // The cache is cleared only when a removed attachment's uid equals the cached uid;
                // removing other attachments leaves it in place.
                if(uid.equals(srcUid)){
                    getPageCache().remove("attach");
                }
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only "agree" returns data, and the view closes even when nothing is cached, so the
        // parent then receives nothing.
        if(operateKey.equals("agree")){
            String attach = getPageCache().get("attach");
            if(StringUtils.isNotEmpty(attach)){
                Map<String, Object> attachMap = (Map<String, Object>) SerializationUtils.fromJsonString(attach, Map.class);
                getView().returnDataToParent(attachMap);
            }
            getView().close();
        }

    }

}
