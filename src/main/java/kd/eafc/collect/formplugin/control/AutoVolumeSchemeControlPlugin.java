/*
 * Supplies the base-data control hooks for the automatic volume-assembly scheme. Five of its
 * methods hand straight back to the IBaseDataCtrlPlugin default implementations. The
 * extended-organisation filter and the duplicate check return null, and the detailed assignment
 * check returns an empty map.
 */
package kd.eafc.collect.formplugin.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * @apiNote 自动组卷方案 管理控制策略
 */
public class AutoVolumeSchemeControlPlugin implements IBaseDataCtrlPlugin {

    /**
     * Returns null rather than a filter, so no extra organisation condition is built here.
     */
    public QFilter getExtendOrgQFilter() {
        return null;
    }

    /**
     * Ignores all three arguments and returns null instead of a Boolean result.
     */
    public Boolean chectDuplicate(String s, Long aLong, List<Long> list) {
        return null;
    }

    @Override
    public boolean handleModify(DynamicObject dataInfo) {
        return IBaseDataCtrlPlugin.super.handleModify(dataInfo);
    }

    @Override
    public List<Long[]> unAssignCheck(List<Long[]> unAssignDatas) {
        return IBaseDataCtrlPlugin.super.unAssignCheck(unAssignDatas);
    }

    /**
     * Builds a new empty map on every call, so no data id receives a per-organisation entry.
     */
    public Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds) {
        return new HashMap<>();
    }

    @Override
    public Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
        return IBaseDataCtrlPlugin.super.orgPermChangeCheck(ids, org);
    }

    @Override
    public Map<Long, String> afterPermChangeCheck(List<Long> ids) {
        return IBaseDataCtrlPlugin.super.afterPermChangeCheck(ids);
    }

    @Override
    public boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
        return IBaseDataCtrlPlugin.super.checkNeedCustomData(entityType, dataInfo);
    }
}
