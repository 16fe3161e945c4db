/*
 * Handles the preview and download toolbar items on the received-volume directory list, in the
 * same way as the received-file list but without hyperlink handling. Either item needs exactly one
 * selected row. The row is reloaded from eafc_volume_receive_dir, and the click stops if the row's
 * warehousing status is "4"; otherwise it is dispatched on the item key. Both actions resolve a
 * stored file id to a real path through the shared static attachment file service, then to a URL
 * through UrlServiceUtils.
 */
package kd.eafc.collect.formplugin.transfer;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.service.UrlServiceUtils;

import org.apache.commons.lang.StringUtils;

public class TransferReceiveVolumeDirListPlugin extends AbstractListPlugin {
    /**
     * 日志工具
     */
    private static final Log logger = LogFactory.getLog(TransferReceiveVolumeDirListPlugin.class);

    /**
     * 预览按钮
     */
    private static final String BTN_PREVIEW = "preview";

    /**
     * 下载原文按钮
     */
    private static final String BTN_DOWN_ORIGIN_FILE = "down_origin_file";

    /**
     * 附件服务
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only these two item keys are handled here; any other click is left to the base class
        // call above.
        if ( BTN_PREVIEW.equals(itemKey) || BTN_DOWN_ORIGIN_FILE.equals(itemKey)){
            // getSelectedRows comes from the list view interface, so the form view is cast to
            // IListView.
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // 判空
            if (CollectionUtils.isEmpty(selectedRows)) {
                //请选择一条预览数据。
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条预览数据。", "TransferReceiveVolumeDirListPlugin_0",
                        "eafc-collect", new Object[0]));
                return;
            }
            //判断选择数据的数量
            if (selectedRows.size() > 1) {
                //只能预览一条数据。
                this.getView().showTipNotification(ResManager.loadKDString("只能预览一条数据。", "TransferReceiveVolumeDirListPlugin_1",
                        "eafc-collect", new Object[0]));
                return;
            }
            // 获取选择行
            Object id = selectedRows.get(0).getPrimaryKeyValue();
            // Loads the selected row through the cache by primary key to read its status and file
            // fields.
            DynamicObject receiveVolumeDyn = BusinessDataServiceHelper.loadSingleFromCache(id,"eafc_volume_receive_dir");
            // Status "4" marks a row that has been removed, so neither preview nor download runs
            // for it.
            if ("4".equals(receiveVolumeDyn.get("warehousingstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该条数据已被移除，无法操作。","TransferReceiveVolumeDirListPlugin_2",
                    "eafc-collect"));
                return;
            }
            if (StringUtils.equals(BTN_PREVIEW, evt.getItemKey())) {
                preView(receiveVolumeDyn);
            } else if (StringUtils.equals(BTN_DOWN_ORIGIN_FILE, evt.getItemKey())) {
                downLoad(receiveVolumeDyn);
            }
        }
    }

    /**
     * Resolves rec_file_id, the received original file, to a download URL and lets the view start
     * the download.
     */
    private void downLoad(DynamicObject receiveVolume) {
        String fileId = receiveVolume.getString("rec_file_id");
        String realPath = fileService.getFileServiceExt().getRealPath(fileId);
        String downloadUrl = UrlServiceUtils.getDownloadUrl(realPath);
        this.getView().download(downloadUrl);
    }

    /**
     * Fills the map that the view's attachment previewer reads from the row's preview_file_*
     * fields; status is fixed to success, and the preview URL and download URL both come from one
     * real path.
     */
    private void preView(DynamicObject receiveVolume) {
        Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(6);
        // uid
        String fileId = receiveVolume.getString("preview_file_id");
        map.put("uid", fileId);
        // 名称。当返回文件预览时，name需用文件名与文件扩展名组装。
        map.put("name", receiveVolume.getString("preview_file_name"));
        String realPath = fileService.getFileServiceExt().getRealPath(fileId);
        String previewUrl = UrlServiceUtils.getPreviewUrl(realPath, null);
        map.put("previewurl", previewUrl);
        // 文件大小
        map.put("size", receiveVolume.getLong("preview_file_size"));
        // 状态。success为成功。
        map.put("status", "success");

        String downloadUrl = UrlServiceUtils.getDownloadUrl(realPath);
        logger.info("文件下载的地址是：{}",downloadUrl);
        map.put("url", downloadUrl);

        // 类型。文件扩展名，如jpg、pdf等。
        map.put("type", receiveVolume.getString("preview_file_type"));
        this.getView().previewAttachment(map);
    }
}
