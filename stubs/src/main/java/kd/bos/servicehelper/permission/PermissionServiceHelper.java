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

    /** The orgs where the user holds the permission item on the entity: for the administrator, all of them. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        // appId, entityId and permItemId are ignored here; the host narrows the orgs to those
        // where the user holds that permission item.
        return getUserHasPermOrgs(userId);
    }

    /**
     * Upgrades permission items: each row {entity, permission item, new entity, new permission item, entry ids} is
     * kept as a perm_item_upgrade object, as the permission service records what it grants.
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, java.util.Map<String, Object> option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object[] row : oldEntPerItem2NewMapList) {
            DynamicObject obj = new DynamicObject("perm_item_upgrade");
            obj.set("entity", row[0]);
            obj.set("permitem", row[1]);
            obj.set("newentity", row[2]);
            obj.set("newpermitem", row[3]);
            obj.set("entryids", java.util.Arrays.toString((Object[]) row[4]));
            rows.add(obj);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public static boolean checkPermission(long userId, String dimType, String appId, String entityId, String permItemId) {
        // Always true whatever the arguments, whereas the host looks up whether the user holds
        // that item.
        return true;
    }
}
