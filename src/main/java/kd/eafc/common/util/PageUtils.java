/*
 * Keeps Java-serialized values and child page ids in a form's page cache, refreshes lists, and
 * works out which enabled archive orgs the current user may use. Page cache values are strings, so
 * putPageCacheSer serializes and Base64-encodes and getPageCacheSerOrElse reverses that; the two
 * must be used as a pair on a key. Child page ids are kept under a prefixed key and dropped once
 * the page is gone. The permission methods all go through hasPermOrgIds, which matches the user's
 * org grants against enabled eafc_arc_org rows through their eafc_orgfield host org.
 */
package kd.eafc.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

/**
 * Page helpers: page-cache values, child pages opened in containers, list refresh, and the
 * archive orgs (eafc_arc_org) the current user may use.
 */
public class PageUtils {

    /** Permission item "view", used when a page asks for its default org. */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** Dimension of the archive permissions. */
    private static final String PERM_DIM = "eafc_arc_org";

    /**
     * Prefix that keeps child page id keys apart from other page cache entries.
     */
    private static final String CHILD_PAGE_PREFIX = "EAFC_CHILD_PAGE_ID_";

    private PageUtils() {
    }

    // ------------------------------------------------------------------ page cache

    /** Keeps a value (any serializable object) in the page cache. */
    public static void putPageCacheSer(IPageCache pageCache, String key, Object value) {
        // A null value removes the key, so a later read returns the caller's default.
        if (value == null) {
            pageCache.remove(key);
            return;
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            // A value that is not Serializable is stored as its toString text, so reading it back
            // gives a String. A Serializable value holding a non-serializable field still fails
            // and becomes IllegalStateException.
            out.writeObject(value instanceof Serializable ? value : value.toString());
            out.flush();
            pageCache.put(key, Base64.getEncoder().encodeToString(bos.toByteArray()));
        } catch (IOException e) {
            throw new IllegalStateException("page cache value not serializable: " + key, e);
        }
    }

    /** The value kept by putPageCacheSer, or the default when there is none. */
    public static Object getPageCacheSerOrElse(IPageCache pageCache, String key, Object defaultValue) {
        String text = pageCache.get(key);
        if (StringUtil.isBlank(text)) {
            return defaultValue;
        }
        // The default comes back for blank text, text that is not Base64 or not a serialized
        // object, and a class that cannot be found here.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /** The custom parameter as a Long; absent, blank or non-numeric gives 0. */
    public static Long getParamLongVal(FormShowParameter showParameter, String key) {
        Object value = showParameter.getCustomParam(key);
        Long result = StringUtil.safeParseLong(value);
        return result == null ? 0L : result;
    }

    // ------------------------------------------------------------------ child pages

    /** Remembers the page id of a child page opened under the key. */
    public static void putChildPageIdCache(IFormView view, String pageId, String key) {
        view.getPageCache().put(CHILD_PAGE_PREFIX + key, pageId);
    }

    /** The remembered child page id of the key, when that page is still open; else null. */
    public static String getChildPageIdCacheIfExist(IFormView view, String key) {
        String pageId = view.getPageCache().get(CHILD_PAGE_PREFIX + key);
        if (StringUtil.isBlank(pageId)) {
            return null;
        }
        // A page that is no longer open has its stale id removed, so later calls skip the lookup.
        if (view.getView(pageId) == null) {
            view.getPageCache().remove(CHILD_PAGE_PREFIX + key);
            return null;
        }
        return pageId;
    }

    /** The open child page of the key, or null. */
    public static IFormView getChildView(IFormView view, String key) {
        String pageId = getChildPageIdCacheIfExist(view, key);
        return pageId == null ? null : view.getView(pageId);
    }

    /** Clears the selection and reloads the list. */
    public static void refreshList(IListView listView) {
        listView.clearSelection();
        listView.refresh();
    }

    // ------------------------------------------------------------------ permitted archive orgs

    /**
     * The enabled archive orgs the current user may use in the form with the permission item,
     * and the default among them: the archive org of the user's current org when permitted, else
     * the first permitted one.
     */
    public static HasEafcPermOrgResult hasPermOrgIds(String appId, String formId, String permItem) {
        RequestContext context = RequestContext.get();
        // The user id comes from the request context as text and must parse as a long.
        long userId = Long.parseLong(context.getUserId());
        HasEafcPermOrgResult result = new HasEafcPermOrgResult();
        List<Long> permOrgIds = new ArrayList<>();
        result.setHasPermOrgs(permOrgIds);
        // Without the permission at all, the result holds an empty list and a null default org.
        if (!PermissionServiceHelper.checkPermission(userId, PERM_DIM, appId, formId, permItem)) {
            return result;
        }
        HasPermOrgResult userOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItem);
        // Only enabled archive orgs are loaded, ordered by id, so the permitted list and the
        // fallback default follow id order.
        DynamicObject[] arcOrgs = BusinessDataServiceHelper.load("eafc_arc_org", "id,number,name,eafc_orgfield,enable",
                new QFilter("enable", "=", EafcArcOrgConstant.Enable.VAR_1.getValue()).toArray(), "id");
        DynamicObject defaultOrg = null;
        for (DynamicObject arcOrg : arcOrgs) {
            DynamicObject bosOrg = arcOrg.getDynamicObject("eafc_orgfield");
            Long bosOrgId = bosOrg == null ? null : bosOrg.getLong("id");
            // All-org permission admits every enabled archive org. Otherwise an archive org counts
            // only when its host org is among the user's permitted orgs, and one without a host
            // org never counts.
            if (userOrgs.hasAllOrgPerm() || (bosOrgId != null && userOrgs.getHasPermOrgs().contains(bosOrgId))) {
                permOrgIds.add(arcOrg.getLong("id"));
                // The first permitted row becomes the default, and any row whose host org is the
                // current org replaces it; both ids are compared as text. With rows 10 (host 100)
                // and 20 (host 200), current org 200 gives 20 and current org 300 gives 10. Of
                // several rows on the current org, the last wins.
                if (defaultOrg == null || (bosOrgId != null && String.valueOf(bosOrgId).equals(String.valueOf(context.getOrgId())))) {
                    defaultOrg = arcOrg;
                }
            }
        }
        result.setDefaultOrg(defaultOrg);
        return result;
    }

    /** The permitted archive org ids for each form. */
    public static Map<String, List<Long>> getPermOrgIdByFormIds(String appId, String[] formIds, String permItem) {
        Map<String, List<Long>> result = new LinkedHashMap<>();
        if (formIds != null) {
            for (String formId : formIds) {
                // Each form costs its own permission check and archive org load, and a repeated
                // form id keeps one entry.
                result.put(formId, hasPermOrgIds(appId, formId, permItem).getHasPermOrgs());
            }
        }
        return result;
    }

    /** The default archive org of the view's form for the current user, or null. */
    public static DynamicObject getPermOrg(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        // Uses the view permission item, with the view's entity id as the form.
        return hasPermOrgIds(showParameter.getAppId(), view.getEntityId(), PERM_ITEM_VIEW).getDefaultOrg();
    }

    /** The archive org of a host org (eafc_orgfield), or null. */
    public static DynamicObject getArcorgByOrg(Object orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("eafc_arc_org", "id,number,name,eafc_orgfield,enable",
                new QFilter("eafc_orgfield", "=", orgId).toArray(), "id");
        // Rows come back ordered by id, so with several archive orgs on one host org the lowest id
        // is returned.
        return rows.length == 0 ? null : rows[0];
    }

    /** The archive org chosen in a list's filter panel (eafc_arcorg.id, else an org column), or null. */
    public static Long getViewFilterOrgId(IFormView view) {
        if (!(view instanceof IListView)) {
            return null;
        }
        kd.bos.entity.filter.ControlFilters filters = ((IListView) view).getControlFilters();
        // The fields are tried in this order, and only the first value of the first non-empty
        // filter is used; that value must read as a long.
        for (String field : new String[]{"eafc_arcorg.id", "eafc_org.id", "org.id"}) {
            List<Object> values = filters.getFilter(field);
            if (!values.isEmpty() && values.get(0) != null && !String.valueOf(values.get(0)).isEmpty()) {
                return Long.valueOf(String.valueOf(values.get(0)));
            }
        }
        return null;
    }
}
