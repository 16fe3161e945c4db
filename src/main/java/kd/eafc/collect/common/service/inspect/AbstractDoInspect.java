/*
 * Records a batch in the inspection list log and then hands the batch to the inspector registered
 * for its inspect link. startInspect saves the list row first, with status "1" for in progress,
 * and only then dispatches. The ArchiveInpsect subclass later loads that row by batch number,
 * fills in its totals and sets status "2".
 */
package kd.eafc.collect.common.service.inspect;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.impl.ArchiveInpsect;
import kd.eafc.collect.common.service.inspect.impl.BusinessInspect;
import kd.eafc.collect.model.inspect.InspectInfo;

/**
 * @Description 检测基类，按检测环节分派到具体的检测实现
 */
public abstract class AbstractDoInspect {

    /**
     * @return 各检测环节的检测类映射
     */
    private static Map<Integer, AbstractDoInspect> getInspectMap() {
        // A new map with new inspector instances is built on every call, so no inspector is shared
        // between batches. Link 1 maps to ArchiveInpsect and link 2 to BusinessInspect.
        Map<Integer, AbstractDoInspect> inspectMap = new HashMap<>();
        inspectMap.put(1, new ArchiveInpsect());
        inspectMap.put(2, new BusinessInspect());
        return inspectMap;
    }

    /**
     * @param inspectInfo 进入检测的数据参数集合
     */
    public abstract void doInsepect(InspectInfo inspectInfo);

    /**
     * 开始检测
     */
    public static void startInspect(InspectInfo inspectInfo) {
        //保存检测批次的数据
        insertInpsectList(inspectInfo);
        // The key is the Integer from getInspectLink. A link with no entry yields null, and the
        // next line then throws NullPointerException after the list row has already been saved.
        AbstractDoInspect abstractDoInspect = getInspectMap().get(inspectInfo.getInspectLink());
        abstractDoInspect.doInsepect(inspectInfo);
    }

    /**
     * 保存检测列表统计信息
     */
    protected static void insertInpsectList(InspectInfo inspectInfo) {
        // Each call inserts a new row without checking for an existing row with the same batch
        // number. ArchiveInpsect.coutInspectInfo reads it back with loadSingle on that batch
        // number.
        DynamicObject inpsectListInfo = BusinessDataServiceHelper.newDynamicObject("eafc_inspect_list_log");
        inpsectListInfo.set("eafc_arcorg", inspectInfo.getOrg());//全宗
        inpsectListInfo.set("eafc_inspect_batchno", inspectInfo.getBatchNo());//批次号
        inpsectListInfo.set("eafc_inspectlink", inspectInfo.getInspectLink());//检测环节
        inpsectListInfo.set("eafc_inspecttype", ResManager.loadKDString("凭证", "AbstractDoInspect_0", "eafc-collect"));//检测类型
        inpsectListInfo.set("eafc_inspecttime", new Date());//检测时间
        inpsectListInfo.set("eafc_inspector", inspectInfo.getInspectUser());//检测人
        // Status "1" means in progress; ArchiveInpsect.coutInspectInfo replaces it with "2" once
        // the counts are stored.
        inpsectListInfo.set("eafc_inspectstatus", "1");//检测状态(1检测中2已质检)
        SaveServiceHelper.save(new DynamicObject[]{inpsectListInfo});
    }

}
