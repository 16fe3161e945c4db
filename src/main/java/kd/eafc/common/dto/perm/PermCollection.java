/*
 * Wraps the permitted-org result of one page. It reads the org ids from the page cache when
 * present; otherwise it asks the permission control once and stores the ids as JSON under a fixed
 * key.
 */
package kd.eafc.common.dto.perm;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.eafc.common.interfaces.IHasPermControl;

/**
 * Permitted orgs of a page, worked out once and kept in the page cache, so later events of the
 * same page do not check permissions again.
 */
public class PermCollection {

    private static final String CACHE_KEY = "EAFC_PERM_COLLECTION_ORGS";

    private final HasEafcPermOrgResult permOrgResult;

    private PermCollection(HasEafcPermOrgResult permOrgResult) {
        this.permOrgResult = permOrgResult;
    }

    /**
     * @param refresh true to ask the control again even when the page already has a result
     */
    public static PermCollection getInstance(IPageCache pageCache, IHasPermControl control, boolean refresh) {
        String cached = pageCache.get(CACHE_KEY);
        HasEafcPermOrgResult result;
        // Only the org id list is cached, so a result rebuilt here has no default org. Only a
        // first call or a refresh carries the control's default org.
        if (!refresh && cached != null) {
            result = new HasEafcPermOrgResult();
            result.setHasPermOrgs(JSON.parseArray(cached, Long.class));
        } else {
            result = control.getHasEafcPermOrgResult();
            // Overwrites the key, so after a refresh, later calls on the page read the new list.
            pageCache.put(CACHE_KEY, JSON.toJSONString(result.getHasPermOrgs()));
        }
        return new PermCollection(result);
    }

    public HasEafcPermOrgResult getPermOrgResult() {
        return permOrgResult;
    }
}
