// Stand-in of the host's base-data control-strategy plug-in: checks the host asks before changing or
// assigning base data across organisations; by default nothing is refused or added.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataCtrlPlugin {
    default boolean handleModify(DynamicObject dataInfo) {
        return true;
    }

    default List<Long[]> unAssignCheck(List<Long[]> unAssignDatas) {
        return new ArrayList<>();
    }

    default Map<Long, String> orgPermChangeCheck(List<Long> ids, DynamicObject org) {
        return new HashMap<>();
    }

    default Map<Long, String> afterPermChangeCheck(List<Long> ids) {
        return new HashMap<>();
    }

    default boolean checkNeedCustomData(String entityType, DynamicObject dataInfo) {
        return false;
    }
}
