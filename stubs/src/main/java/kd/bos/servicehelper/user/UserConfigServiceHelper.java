// Stand-in of the host platform's user settings service: a user's settings by key, kept in the stand-in store
// (entity bos_user_setting: user, key, value).
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class UserConfigServiceHelper {
    private static final String ENTITY = "bos_user_setting";

    public static void setSetting(long userId, String key, String value) {
        List<DynamicObject> rows = Store.select(ENTITY, new QFilter[]{new QFilter("user", "=", userId), new QFilter("key", "=", key)});
        DynamicObject row = rows.isEmpty() ? new DynamicObject(ENTITY) : rows.get(0);
        row.set("user", userId);
        row.set("key", key);
        row.set("value", value);
        Store.save(new DynamicObject[]{row});
    }

    public static String getSetting(long userId, String key) {
        List<DynamicObject> rows = Store.select(ENTITY, new QFilter[]{new QFilter("user", "=", userId), new QFilter("key", "=", key)});
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }
}
