package kd.eafc.common.category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A category scheme: the category rows (eafc_category_edit), which carry no organisation or book
 * type, seen from an archive organisation and book type (these pick the volumes whose numbers the
 * scheme hands out). A row of type eafc_business_type holds the management standard of its
 * business type (eafc_category). Rows form a tree through "pid", the id of the parent row (0 for a root).
 * Only the organisation and book type are kept when the scheme is serialised; the rows are read
 * again from the store when first needed after that.
 */
public class CategoryScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long orgId;
    private final Long bookTypeId;
    private transient List<DynamicObject> rows;

    CategoryScheme(Long orgId, Long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    private List<DynamicObject> rows() {
        if (rows == null) {
            rows = Arrays.asList(BusinessDataServiceHelper.load(CategoryManagerHelper.CATEGORY_ENTITY,
                    "id,pid,eafc_category_type,eafc_category,eafc_category_code,eafc_category_description,"
                            + "eafc_aggregation_level,eafc_aggregation_level_g,eafc_is_manager,eafc_isseparate,"
                            + "eafc_storage_period,eafc_encrypt_type,eafc_open_log,eafc_catalogue,eafc_custody_type",
                    null));
        }
        return rows;
    }

    /** The category row of the business type, or null when the scheme has none. */
    public DynamicObject getCategoryDyObjByBusId(Long busId) {
        if (busId == null) {
            return null;
        }
        for (DynamicObject row : rows()) {
            if (CategoryManagerHelper.TYPE_BUSINESS.equals(row.getString("eafc_category_type"))
                    && row.getLong("eafc_category.id") == busId) {
                return row;
            }
        }
        return null;
    }

    /** The scheme row of the business type, or null when the scheme has none. */
    public CategorySchemeRow getCategorySchemeRowByBusId(Long busId) {
        DynamicObject row = getCategoryDyObjByBusId(busId);
        return row == null ? null : new CategorySchemeRow(this, row, busId);
    }

    /** The management standard of the business type, or null when the scheme has none. */
    public ManagementStandard getManagementStandard(Long busId) {
        DynamicObject row = getCategoryDyObjByBusId(busId);
        return row == null ? null : new ManagementStandard(this, row, busId);
    }

    /**
     * All rows in tree order: each parent before its children, siblings in the order they were
     * saved. A row whose parent is not in the scheme counts as a root.
     */
    public DynamicObjectCollection getSortDynamicObjectCollection() {
        Map<String, List<DynamicObject>> children = new LinkedHashMap<>();
        Map<String, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject row : rows()) {
            byId.put(row.getString("id"), row);
        }
        List<DynamicObject> roots = new ArrayList<>();
        for (DynamicObject row : rows()) {
            String pid = row.getString("pid");
            if (pid == null || "0".equals(pid) || !byId.containsKey(pid)) {
                roots.add(row);
            } else {
                children.computeIfAbsent(pid, k -> new ArrayList<>()).add(row);
            }
        }
        DynamicObjectCollection sorted = new DynamicObjectCollection(
                new DynamicObjectType(CategoryManagerHelper.CATEGORY_ENTITY), null);
        for (DynamicObject root : roots) {
            addTree(root, children, sorted);
        }
        return sorted;
    }

    private static void addTree(DynamicObject row, Map<String, List<DynamicObject>> children, List<DynamicObject> out) {
        out.add(row);
        for (DynamicObject child : children.getOrDefault(row.getString("id"), new ArrayList<>())) {
            addTree(child, children, out);
        }
    }
}
