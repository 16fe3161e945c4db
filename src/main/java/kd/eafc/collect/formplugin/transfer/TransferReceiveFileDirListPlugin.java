/*
 * Handles clicks on the received-file directory list. A hyperlink click in the check result column
 * follows the row to its base bill and opens a modal with that bill's inspection detail, or shows
 * a notice when there is none. The preview and download toolbar items both need exactly one
 * selected row. They reload that row, refuse it when its warehousing status is "4", and then
 * either hand a preview map to the view or start a download. Both file actions turn a stored file
 * id into a real path through the shared static attachment file service, then into a URL through
 * UrlServiceUtils.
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.service.UrlServiceUtils;

import org.apache.commons.lang.StringUtils;

public class TransferReceiveFileDirListPlugin extends AbstractListPlugin {
    /**
     * 日志工具
     */
    private static final Log logger = LogFactory.getLog(TransferReceiveFileDirListPlugin.class);

    /**
     * 预览按钮
     */
    private static final String BTN_PREVIEW = "preview";

    /**
     * Key of the list column whose hyperlink opens the inspection detail form; hyperlinks in other
     * columns get no extra handling here.
     */
    private static final String LIST_FIELD_CHECK_RESULT = "check_result";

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
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        Object pkValue = this.getFocusRowPkId();
        String fieldName = args.getFieldName();
        if (fieldName.equals(LIST_FIELD_CHECK_RESULT)) {
            // Cancels the platform's default handling of this hyperlink so only the detail form or
            // the notice below is shown.
            args.setCancel(true);
            // Two loads walk from the directory row to its base bill through base_bill_id, and the
            // inspection detail id is then read from that bill.
            DynamicObject fileReceiveDirDyn = BusinessDataServiceHelper.loadSingle(pkValue,"eafc_file_receive_dir");
            Object baseBillId = fileReceiveDirDyn.get("base_bill_id");
            DynamicObject baseBillDyn = BusinessDataServiceHelper.loadSingle(baseBillId,"eafc_base_bill");
            long detail = baseBillDyn.getLong("eafc_inspect_detail");
            // A detail id of 0 means no detail record is linked, so a success notice is shown
            // instead of opening the form.
            if (detail == 0L){
                this.getView().showSuccessNotification(ResManager.loadKDString("检测通过单据无详情展示。","TransferReceiveFileDirListPlugin_0",
                    "eafc-collect"));
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eafc_inspect_detail_tips");
            // The tips form gets the detail id and a localized source label as custom parameters.
            formShowParameter.setCustomParam("detailId",detail);
            formShowParameter.setCustomParam("source_system",ResManager.loadKDString("移交接收", "TransferReceiveFileDirListPlugin_1",
                    "eafc-collect", new Object[0]));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (!BTN_PREVIEW.equals(itemKey) && !BTN_DOWN_ORIGIN_FILE.equals(itemKey)) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // 判空
        if (CollectionUtils.isEmpty(selectedRows)) {
            //请选择一条预览数据。
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条预览数据。", "TransferReceiveFileDirListPlugin_2",
                    "eafc-collect", new Object[0]));
            return;
        }
        //判断选择数据的数量
        if (selectedRows.size() > 1) {
            //只能预览一条数据。
            this.getView().showTipNotification(ResManager.loadKDString("只能预览一条数据。", "TransferReceiveFileDirListPlugin_3",
                    "eafc-collect", new Object[0]));
            return;
        }
        // 获取选择行
        Object id = selectedRows.get(0).getPrimaryKeyValue();
        // The selected row is reloaded through the cache by primary key so its status and file
        // fields can be read.
        DynamicObject receiveFileDyn = BusinessDataServiceHelper.loadSingleFromCache(id,"eafc_file_receive_dir");
        // Warehousing status "4" blocks both preview and download; the message tells the user the
        // row has been removed.
        if ("4".equals(receiveFileDyn.get("warehousingstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("该条数据已被移除，无法操作。","TransferReceiveFileDirListPlugin_4",
                "eafc-collect"));
            return;
        }
        if (StringUtils.equals(BTN_PREVIEW, evt.getItemKey())) {
            preView(receiveFileDyn);
        } else if (StringUtils.equals(BTN_DOWN_ORIGIN_FILE, evt.getItemKey())) {
            downLoad(receiveFileDyn);
        }
    }

    /**
     * Downloads the received original file named by rec_file_id, which is a different field from
     * the preview_file_id used by preView.
     */
    private void downLoad(DynamicObject receiveVolume) {
        String fileId = receiveVolume.getString("rec_file_id");
        String realPath = fileService.getFileServiceExt().getRealPath(fileId);
        String downloadUrl = UrlServiceUtils.getDownloadUrl(realPath);
        this.getView().download(downloadUrl);
    }

    /**
     * Builds the attribute map that the view's attachment previewer reads, taken from the
     * preview_file_* fields of the row; the LinkedHashMap keeps keys in insertion order.
     */
    private void preView(DynamicObject receiveVolume) {
        Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(6);
        // uid
        String fileId = receiveVolume.getString("preview_file_id");
        map.put("uid", fileId);
        // 名称。当返回文件预览时，name需用文件名与文件扩展名组装。
        map.put("name", receiveVolume.getString("preview_file_name"));
        // One real path feeds both the preview URL and the download URL below, so both point at
        // the same stored file.
        String realPath = fileService.getFileServiceExt().getRealPath(fileId);
        String previewUrl = UrlServiceUtils.getPreviewUrl(realPath, null);
        map.put("previewurl", previewUrl);
        // 文件大小
        map.put("size", receiveVolume.getLong("preview_file_size"));
        // 状态。success为成功。
        map.put("status", "success");
        // 类型。文件扩展名，如jpg、pdf等。
        map.put("type", receiveVolume.getString("preview_file_type"));

        // The download URL goes under "url" next to the preview URL and is also logged at info
        // level.
        String downloadUrl = UrlServiceUtils.getDownloadUrl(realPath);
        logger.info("文件下载的地址是：{}",downloadUrl);
        map.put("url", downloadUrl);
        this.getView().previewAttachment(map);
    }
}
