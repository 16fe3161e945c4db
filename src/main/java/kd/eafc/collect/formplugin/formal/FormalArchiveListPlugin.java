/*
 * Drives the formal archive list: it hides toolbar buttons according to a billstatus custom
 * parameter. Around the delete operation, it records each selected bill's volume ids in the page
 * cache before deletion. After the operation, it sets those volumes' eafc_volume_stauts to VAR_2,
 * but only for bills whose delete succeeded. Closing the list also invokes close on the parent
 * view.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 立卷准备列表插件
 */
public class FormalArchiveListPlugin extends AbstractCommonListPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据单据状态隐藏按钮
        String status = (String)getView().getFormShowParameter().getCustomParam("billstatus");
        // With no billstatus parameter every button stays visible; a status other than A, B or C
        // also hides nothing.
        if(StringUtils.isEmpty(status)){
            return;
        }
        if(status.equals(EafcFormalArchiveConstant.Billstatus.VAR_A.getValue())){
            getView().setVisible(false, new String[]{"tblcheck","fpy_baritemap","fpy_baritemap1" });
        }else if(status.equals(EafcFormalArchiveConstant.Billstatus.VAR_B.getValue())){
            getView().setVisible(false, new String[]{"tblsubmit","tbldel"});
        }else if (status.equals(EafcFormalArchiveConstant.Billstatus.VAR_C.getValue())){
            getView().setVisible(false, new String[]{"tblsubmit","tbldel","tblcheck","fpy_baritemap1"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        switch (optKey) {
            case "delete"-> {
                // Volume ids are collected here; statuses are written after the delete succeeds.
                deleteArchiveData();
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a delete that has an operation result goes on; any other operation returns at once.
        if (!"delete".equals(args.getOperateKey()) || args.getOperationResult() == null) {
            return;
        }
        List<Long> volumeIds = new ArrayList<>();
        for (Object pk : args.getOperationResult().getSuccessPkIds()) {
            // Cache entries are read and removed only for successfully deleted bills, keyed as
            // deleteVolumes_ plus the primary key; for a cached value "101,102" the ids 101 and
            // 102 are added.
            String cached = getPageCache().get("deleteVolumes_" + pk);
            getPageCache().remove("deleteVolumes_" + pk);
            // A bill with no entry rows cached an empty string, which this check skips, so
            // Long.valueOf is never given an empty id.
            if (StringUtils.isNotEmpty(cached)) {
                for (String id : cached.split(",")) {
                    volumeIds.add(Long.valueOf(id));
                }
            }
        }
        if (volumeIds.isEmpty()) {
            return;
        }
        // 更新卷状态
        DynamicObject[] volumesLoad = BusinessDataServiceHelper.load("eafc_volume","id,eafc_volume_stauts,modifytime",
                new QFilter("id","in",volumeIds).toArray());
        if(volumesLoad.length>0){
            Arrays.stream(volumesLoad).forEach(item->{
                // Each loaded volume gets status VAR_2 and the current time as modifytime; ids
                // with no volume record are absent from the load result and are not written.
                item.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
                item.set("modifytime",new Date());
            });
            // 更新处理
            SaveServiceHelper.update(volumesLoad);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 关闭父页面
        IFormView parentView = getView().getParentView();
        // The parent's close operation is invoked and the action is sent to it with
        // sendFormAction, so the parent closes along with the list.
        parentView.invokeOperation("close");
        getView().sendFormAction(parentView);
    }


    /**
     * 删除前记录待回写的卷
     */
    private void deleteArchiveData() {
        // Runs before the delete, using the rows selected in the list, so the bills and their
        // entries can still be loaded.
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        // 立卷准备信息集合
        DynamicObject[] borrowApplies = BusinessDataServiceHelper.load(primaryKeyValues, EafcFormalArchiveConstant.DT);
        //将卷信息取出放入集合中
        for (DynamicObject dynamicObject : borrowApplies) {
            List<String> volumeIds = new ArrayList<>();
            DynamicObjectCollection volumeCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject volume : volumeCollection) {
                // Each id goes through Long.valueOf and back to a string, so a non-numeric cell
                // throws NumberFormatException here and a value such as "007" is stored as "7".
                volumeIds.add(String.valueOf(Long.valueOf(volume.getString("fpy_eafc_volume_id"))));
            }
            // One cache entry per bill holds its volume ids joined by commas; afterDoOperation
            // later reads and removes it.
            getPageCache().put("deleteVolumes_" + dynamicObject.getPkValue(), String.join(",", volumeIds));
        }
    }
}
