// Stand-in of the host platform's permission service. The stand-in runs as one user, the
// administrator, who holds every permission on every org: the org list is read from the store's
// bos_org rows and flagged as "all orgs".
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgIds.add(row.getLong("id"));
        }
        return new HasPermOrgResult(true, orgIds);
    }

    public static boolean checkPermission(long userId, String dimType, String appId, String entityId, String permItemId) {
        return true;
    }
}
