package kd.eafc.collect.collect;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.RecognitionService;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.FileTreeService;

/**
 * 档案采集页面（eafc_archive_collect）：打开时按采集批次（collectInfoPk）构建左侧文件树，
 * 工具栏按钮与提交确认交给 ArchiveCollectService。
 */
public class ArchiveCollectFormPlugin extends AbstractFormPlugin {

    private static final String TOOLBAR_KEY = "eafc_toolbarap";

    private ArchiveCollectService service;

    @Override
    public void initialize() {
        service = new ArchiveCollectService(this);
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOLBAR_KEY);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject collectInfo = service.getCollectInfo();
        if (collectInfo == null) {
            return;
        }
        String dimension = collectInfo.getString("eafc_collect_dimension");
        TreeNode rootNode = new FileTreeService().buildFileTree(collectInfo,
                collectInfo.getDynamicObjectCollection("eafc_archive_info_ent"), dimension, null);
        TreeView tree = getControl(ArchiveCollectService.LEFT_TREE_KEY);
        tree.updateNode(rootNode);
        getPageCache().put(ArchiveCollectService.ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
        getPageCache().put(ArchiveCollectService.CURRENT_DIMENSION, dimension);
        getPageCache().put(ArchiveCollectService.CURRENT_CLASSIFICATION_TYPE, collectInfo.getString("eafc_business_type.number"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case ArchiveCollectService.BUTTON_SET_VOUCHER:
                service.setVoucher();
                break;
            case ArchiveCollectService.BUTTON_SET_ATTACH:
                service.setAttach("attach");
                break;
            case ArchiveCollectService.BUTTON_SET_COVER:
                service.setAttach("cover");
                break;
            case ArchiveCollectService.BUTTON_SUBMIT:
                service.submitFile(false, false, false);
                break;
            case ArchiveCollectService.BUTTON_TEMP_SAVE:
                service.submitFile(true, false, false);
                break;
            case ArchiveCollectService.BUTTON_SUBMIT_HAND:
                service.submitFile(false, true, false);
                break;
            case ArchiveCollectService.BUTTON_RE_RECOGNITION:
                service.submitFile(false, false, true);
                break;
            case ArchiveCollectService.BUTTON_SYN_IMAGE:
                service.synImageBillInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 确认提交：采集任务置为待提交（识别类型先开始识别），刷新采集列表并关闭页面。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        boolean submit = ArchiveCollectService.VOUCHER_SUBMIT.equals(callBackId)
                || ArchiveCollectService.CONFIRM_SUBMIT.equals(callBackId)
                || ArchiveCollectService.RECONG_SUBMIT.equals(callBackId);
        if (!submit || e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        DynamicObject collectInfo = service.getCollectInfo();
        if (collectInfo == null) {
            return;
        }
        if (ArchiveCollectService.RECONG_SUBMIT.equals(callBackId)) {
            new RecognitionService().startRecognition(collectInfo.getString("eafc_batch_no"));
        } else {
            collectInfo.set("eafc_task_status", "1");
            collectInfo.set("eafc_status_describe", ResManager.loadKDString("采集任务检测通过，可提交下一步",
                    "ArchiveCollectFormPlugin_0", "eafc-collect", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[]{collectInfo});
        }
        service.refreshParentView();
        getView().close();
    }
}
