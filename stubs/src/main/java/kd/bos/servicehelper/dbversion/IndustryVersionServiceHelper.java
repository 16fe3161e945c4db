// Stand-in of the host's product-version service: the installed versions are the store's
// bos_industry_version rows (industry, isv, version).
package kd.bos.servicehelper.dbversion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IndustryVersionServiceHelper {

    /** The installed version of the product of that developer, or null when it is not installed. */
    public static IndustryVersionInfo getVersion(String industry, String isv) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_industry_version", "industry,version",
                new QFilter[]{new QFilter("industry", "=", industry), new QFilter("isv", "=", isv)});
        return row == null ? null : new IndustryVersionInfo(row.getString("industry"), row.getString("version"));
    }
}
