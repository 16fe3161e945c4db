/*
 * Answers two questions for one page: in which archive orgs the user may view a form's records,
 * and which book types are allocated to a set of orgs. Org ids are cached per app and form in the
 * page cache as JSON, so later calls on the page skip the permission lookup. Book type ids are
 * queried again on every call.
 */
package kd.eafc.common.dto.perm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.PageUtils;

/**
 * What the current user may see on one page: the permitted archive orgs of each form (kept in
 * the page cache, so each form is checked once per page) and the book types allocated to them.
 */
public class RespPermEntityDto {

    /** Permission item "view". */
    private static final String PERM_ITEM = "47150e89000000ac";

    private static final String CACHE_PREFIX = "EAFC_RESP_PERM_ORGS_";

    private final IPageCache pageCache;

    public RespPermEntityDto(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * @return ids of the archive orgs the user may view records of this form in
     */
    public List<Long> getPermOrgIds(String appId, String entityId) {
        // The key joins app and form, so app a and form f give EAFC_RESP_PERM_ORGS_a_f, and each
        // form of the page has its own entry.
        String key = CACHE_PREFIX + appId + "_" + entityId;
        String cached = pageCache.get(key);
        // An empty list is cached as well ("[]" is not null), so a form with no permitted orgs is
        // not checked again on this page.
        if (cached != null) {
            return JSON.parseArray(cached, Long.class);
        }
        List<Long> orgIds = new ArrayList<>(PageUtils.hasPermOrgIds(appId, entityId, PERM_ITEM).getHasPermOrgs());
        pageCache.put(key, JSON.toJSONString(orgIds));
        return orgIds;
    }

    /**
     * @return ids of the book types allocated to any of these archive orgs
     */
    public Set<Long> getPermBookTypeIds(List<Long> orgIds) {
        // The linked set drops a book type allocated to several of the orgs and keeps the order
        // the query returns.
        Set<Long> bookTypeIds = new LinkedHashSet<>();
        // Returns before querying, so no "in" filter is built on a null or empty org list.
        if (orgIds == null || orgIds.isEmpty()) {
            return bookTypeIds;
        }
        for (DynamicObject row : QueryServiceHelper.query("eafc_book_type", "id",
                new QFilter[]{new QFilter("eafc_allocate_org.eafc_arcorg", "in", orgIds)})) {
            bookTypeIds.add(row.getLong("id"));
        }
        return bookTypeIds;
    }
}
