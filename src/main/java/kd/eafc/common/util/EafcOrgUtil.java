/*
 * Looks up archive org records and the general archive linked to one, through
 * BusinessDataServiceHelper.load with a filter on the key field plus the enable flag. Each lookup
 * asks for rows ordered by id and returns the first, so when several enabled rows match, the one
 * with the lowest id wins; no match gives null. Only the listed fields are loaded into the result.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.constant.syset.EafcGeneralArchiveBaseConstant;
import kd.eafc.common.dto.perm.RespPermEntityDto;

/**
 * Archive orgs (eafc_arc_org) and their general archive (eafc_general_archive_base: the enabled
 * row whose eafc_org is the archive org).
 */
public class EafcOrgUtil {

    private EafcOrgUtil() {
    }

    /** The general archive of the archive org, or null. */
    public static DynamicObject queryGeneralOrg(DynamicObject arcOrg) {
        // Reads the org's "id" value; a null org gives null without a query.
        return arcOrg == null ? null : queryGeneralOrgById(arcOrg.getLong("id"));
    }

    /** The general archive of the archive org with the id, or null. */
    public static DynamicObject queryGeneralOrgById(Long arcOrgId) {
        // Both null and 0 mean there is no org, and the query is skipped.
        if (arcOrgId == null || arcOrgId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("eafc_org", "=", arcOrgId)
                .and("enable", "=", EafcGeneralArchiveBaseConstant.Enable.VAR_1.getValue());
        // The result holds only id, number, name, eafc_org and enable.
        DynamicObject[] rows = BusinessDataServiceHelper.load("eafc_general_archive_base", "id,number,name,eafc_org,enable",
                filter.toArray(), "id");
        return rows.length == 0 ? null : rows[0];
    }

    /** The enabled archive org with the number, or null. */
    public static DynamicObject getOrgByNumber(String number) {
        if (StringUtil.isBlank(number)) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", number)
                .and("enable", "=", EafcArcOrgConstant.Enable.VAR_1.getValue());
        // Besides number and name, this load brings eafc_orgfield, the field the archive org links
        // through.
        DynamicObject[] rows = BusinessDataServiceHelper.load("eafc_arc_org", "id,number,name,eafc_orgfield,enable",
                filter.toArray(), "id");
        return rows.length == 0 ? null : rows[0];
    }

    /** The permitted orgs and book types of the page, kept in its page cache. */
    public static RespPermEntityDto getRespPermEntityDto(IPageCache pageCache) {
        // A new holder is built over the page cache on every call; what it returns depends on what
        // that cache holds.
        return new RespPermEntityDto(pageCache);
    }
}
