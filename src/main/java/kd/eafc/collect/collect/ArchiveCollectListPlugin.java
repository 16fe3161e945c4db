/*
 * Runs a list page of archive collection records that opens modal forms and submits records in
 * bulk. The collect toolbar item opens the pre-collect form, passing this list's page id, the
 * entity id and the organisation taken from the list filter. A hyperlink click on a row loads that
 * record and opens the collect form, unless its task status is "4". Submitting selected rows loads
 * each record, keeps those with business type number "PZ" and task status "1", builds a file tree
 * for each and hands the whole batch to the sync service in one call. Every modal opened here
 * closes back into closedCallBack, which refreshes the list.
 */
package kd.eafc.collect.collect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;
import kd.eafc.collect.service.ArchiveCollectSyncService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.collect.service.impl.ArchiveCollectSyncServiceImpl;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.PageUtils;

public class ArchiveCollectListPlugin  extends AbstractCommonListPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(ArchiveCollectListPlugin.class);
    /**
     * Toolbar item key that opens the pre-collect form.
     */
    private static final String ITEM_KEY_COLLECT = "eafc_file_collect";
    /**
     * Form id of the pre-collect form, also used as its close-callback id.
     */
    private static final String PRE_COLLECT_FORM_ID = "eafc_archive_pre_collect";
    private static final String ITEM_KEY_SUBMIT = "eafc_submit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(ITEM_KEY_COLLECT);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(ITEM_KEY_COLLECT.equals(itemKey)){
            // Organisation read from the list's current filter, handed to the new form as
            // NEW_FORM_FOCUS_ORG.
            Long arcOrgId = PageUtils.getViewFilterOrgId(getView());
            FormShowParameter showParameter = new FormShowParameter();
            // The list's page id lets the opened form find this list view.
            showParameter.setCustomParam("collectListPageId", this.getView().getPageId());
            showParameter.setFormId(PRE_COLLECT_FORM_ID);
            // Closing the modal calls closedCallBack here, which refreshes the list.
            showParameter.setCloseCallBack(new CloseCallBack(this, PRE_COLLECT_FORM_ID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setHasRight(true);
            showParameter.setCustomParam("HAS_RIGHT_PERM_ENTITY", getEntityId());
            showParameter.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
            this.getView().showForm(showParameter);
        }else if(ITEM_KEY_SUBMIT.equals(itemKey)) {
            submitArrange();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        hyperLinkClickEvent.getFieldName();
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        Object pkValue = getFocusRowPkId();
        // Cancels the default link handling so that only the checks and form below run.
        args.setCancel(true);
        DynamicObject archiveInfo = BusinessDataServiceHelper.loadSingle(pkValue,"eafc_archive_info");
        if(archiveInfo==null){
            getView().showTipNotification(ResManager.loadKDString("找不到采集信息", "ArchiveCollectListPlugin_0", "eafc-collect"));
            return;
        }
        String  taskStatus = (String) archiveInfo.get("eafc_task_status");
        // Status "4" blocks opening, and the message asks the user to open the task after
        // collection is done.
        if("4".equals(taskStatus) ){
            getView().showTipNotification(ResManager.loadKDString("请在采集完成之后打开任务", "ArchiveCollectListPlugin_1", "eafc-collect"));
            return;
        }
       showCollectView();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes after any modal closes, whatever its callback id.
        getView().invokeOperation("refresh");
    }

    private void showCollectView() {
        // Reads the focused row again instead of taking the key as a parameter.
        Object pkValue = getFocusRowPkId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_archive_collect");
        showParameter.setCloseCallBack(new CloseCallBack(this, "eafc_archive_collect"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("collectInfoPk",pkValue);
        showParameter.setCustomParam("collectListPageId", this.getView().getPageId());
        getView().showForm(showParameter);
    }

    private void submitArrange(){
        ListSelectedRowCollection selectedRowCollection = getSelectedRows();
        if(selectedRowCollection==null || selectedRowCollection.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请选择【待提交】的数据进行整理", "ArchiveCollectListPlugin_2", "eafc-collect"));
            return;
        }
        List<ArchiveVoucherDTO> voucherNodeList = new ArrayList<>(8);
        boolean containOtherClass = false;
        for(ListSelectedRow selectedRow : selectedRowCollection){
            // Null entries in the selection are skipped.
            if(selectedRow == null){
                continue;
            }
            Object pkValue = selectedRow.getPrimaryKeyValue();
            DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_archive_info");
            // A missing record stops the whole batch, so nothing is saved even if earlier rows
            // were valid.
            if(collectInfo==null){
                getView().showTipNotification(ResManager.loadKDString("找不到采集信息", "ArchiveCollectListPlugin_0", "eafc-collect"));
                return ;
            }
            String businessType = collectInfo.getString("eafc_business_type.number");
            // Rows of other business types are skipped but remembered, which picks the message
            // shown later.
            if(!"PZ".equals(businessType)){
                containOtherClass = true;
                continue;
            }

            DynamicObjectCollection voucherInfos  = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
            // A "PZ" record with no entry rows stops the whole batch.
            if(voucherInfos == null || voucherInfos.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("找不到凭证册信息，请先填入凭证册信息再进行采集", "ArchiveCollectListPlugin_3", "eafc-collect"));
                return;
            }

            String taskStatus = collectInfo.getString("eafc_task_status");
            // Rows in any status other than "1" are skipped silently and do not set
            // containOtherClass.
            if(!"1".equals(taskStatus)){
                continue;
            }
            String collectDimension = collectInfo.getString("eafc_collect_dimension");
            FileTreeService fileTreeService = new FileTreeService();
            // The tree comes from the record header, its entry rows and its collect dimension.
            TreeNode rootNode = fileTreeService.buildFileTree(collectInfo, voucherInfos, collectDimension, null);
            ArchiveVoucherDTO archiveVoucherDTO = new ArchiveVoucherDTO(rootNode, collectInfo);
            voucherNodeList.add(archiveVoucherDTO);
        }
        // Example: two selected non-"PZ" rows leave the list empty with the flag set and show this
        // message. Two "PZ" rows in status "2" leave it empty without the flag and fall through to
        // the error below.
        if(containOtherClass && voucherNodeList.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("目前只支持凭证进行整理", "ArchiveCollectListPlugin_4", "eafc-collect"));
            return;
        }
        if(voucherNodeList.isEmpty()){
            getView().showErrorNotification(ResManager.loadKDString("请选择状态为待提交的凭证进行整理", "ArchiveCollectListPlugin_5", "eafc-collect"));
            return;
        }
        ArchiveCollectSyncService archiveSyncService = new ArchiveCollectSyncServiceImpl();
        // One call saves every collected DTO. Its flag picks a success message or an error showing
        // the returned text.
        MsgDto msgDto = archiveSyncService.saveVoucher(voucherNodeList);
        if(msgDto.isFlag()){
            getView().showSuccessNotification(ResManager.loadKDString("离线采集成功", "ArchiveCollectListPlugin_6", "eafc-collect"));
        }else{
            getView().showErrorNotification(msgDto.getMsg());
        }
        // Refreshes after either outcome so the list shows the new statuses.
        getView().invokeOperation("refresh");
    }

}
