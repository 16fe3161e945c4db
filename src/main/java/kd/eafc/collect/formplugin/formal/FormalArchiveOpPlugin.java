/*
 * After an audit or agree operation completes its transaction, each processed formal archive bill
 * is reloaded. The eafc_volume record named by every entryentity row is then loaded, and the
 * quick_volume_archive operation runs on all of them in one call. Before the operation,
 * EafcUtil.addFields is called with the event args and the bill entity type.
 */
package kd.eafc.collect.formplugin.formal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.common.constant.collect.EafcFormalArchiveConstant;
import kd.eafc.common.util.EafcUtil;

/**
 * @Description: 立卷准备操作插件
 */
public class FormalArchiveOpPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType billEntityType = this.billEntityType;
        EafcUtil.addFields(e,billEntityType);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] objects = e.getDataEntities();

        if ("audit".equals(optKey)){
            // Bills are reloaded by id as EafcFormalArchiveConstant.DT, and pushArchiveData reads
            // entryentity from these loaded objects; audit and agree take the same path.
            List<Long> ids = Arrays.stream(objects).map(item -> item.getLong("id")).collect(Collectors.toList());
            DynamicObject[] archives  = BusinessDataServiceHelper.load(ids.toArray(),
                    EafcFormalArchiveConstant.DT);
            // 推送数据
            pushArchiveData(archives);
        }else if ("agree".equals(optKey)){
            List<Long> ids = Arrays.stream(objects).map(item -> item.getLong("id")).collect(Collectors.toList());
            DynamicObject[] archives  = BusinessDataServiceHelper.load(ids.toArray(),
                    EafcFormalArchiveConstant.DT);
            // 推送数据
            pushArchiveData(archives);
        }
    }

    private void pushArchiveData(DynamicObject[] archives) {
        List<DynamicObject> volumes = new ArrayList<>();
        for (DynamicObject dynamicObject : archives) {
            DynamicObjectCollection volumeCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject volume : volumeCollection) {
                // Each entry row's volume id is parsed to a long, which throws
                // NumberFormatException for a non-numeric cell; an id with no eafc_volume record
                // is skipped.
                DynamicObject volumeDynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(volume.getString("fpy_eafc_volume_id")),
                        "eafc_volume");
                if(null!=volumeDynamicObject){
                    volumes.add(volumeDynamicObject);
                }
            }
        }

        // 执行快速归档操作
        OperationServiceHelper.executeOperate("quick_volume_archive","eafc_volume",volumes.toArray(new DynamicObject[0]),
                OperateOption.create());
    }
}
