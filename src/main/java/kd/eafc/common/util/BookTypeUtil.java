/*
 * Every lookup loads all book types in id order, together with their allocation entries, and
 * filters them in memory, so each call queries the database again. The default book type is the
 * first flagged one in id order. getBookType narrows the list to the org's allocations, then
 * matches by number and then by name. getPermBookTypeIds intersects the requested orgs with the
 * permitted orgs and with each book type's allocated orgs.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Account book types (eafc_book_type). A book type is allocated to archive orgs in its entry
 * eafc_allocate_org (eafc_arcorg); the one flagged eafc_isdefault is the default book type.
 */
public class BookTypeUtil {

    private static final String ENTITY = "eafc_book_type";

    /**
     * The eafc_allocate_org.eafc_arcorg part must stay, because allocatedOrgIds and
     * allocatedOrgNumbers read that entry.
     */
    private static final String FIELDS = "id,number,name,eafc_isdefault,eafc_allocate_org.eafc_arcorg";

    private BookTypeUtil() {
    }

    private static DynamicObject[] all() {
        // The empty filter loads every book type, and the sort by id makes "first" mean the lowest
        // id.
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[0], "id");
    }

    /** Ids of the archive orgs the book type is allocated to. */
    private static Set<Long> allocatedOrgIds(DynamicObject bookType) {
        Set<Long> ids = new HashSet<>();
        DynamicObjectCollection rows = bookType.getDynamicObjectCollection("eafc_allocate_org");
        for (DynamicObject row : rows) {
            // Entry rows without an archive org are skipped.
            DynamicObject arcOrg = row.getDynamicObject("eafc_arcorg");
            if (arcOrg != null) {
                ids.add(arcOrg.getLong("id"));
            }
        }
        return ids;
    }

    private static Set<String> allocatedOrgNumbers(DynamicObject bookType) {
        Set<String> numbers = new HashSet<>();
        for (DynamicObject row : bookType.getDynamicObjectCollection("eafc_allocate_org")) {
            DynamicObject arcOrg = row.getDynamicObject("eafc_arcorg");
            if (arcOrg != null && arcOrg.getString("number") != null) {
                numbers.add(arcOrg.getString("number"));
            }
        }
        return numbers;
    }

    /** The default book type, or null when none is flagged. */
    public static DynamicObject getDefaultBookType() {
        for (DynamicObject bookType : all()) {
            // When several book types are flagged, the one with the lowest id is returned.
            if (bookType.getBoolean("eafc_isdefault")) {
                return bookType;
            }
        }
        return null;
    }

    /** Id of the default book type, or 0 when none is flagged. */
    public static Long getDefaultBookTypeId() {
        DynamicObject bookType = getDefaultBookType();
        return bookType == null ? 0L : bookType.getLong("id");
    }

    /** The book type with the number, or null. */
    public static DynamicObject getBookTypeByIssuesNo(String number) {
        if (StringUtil.isBlank(number)) {
            return null;
        }
        for (DynamicObject bookType : all()) {
            if (number.equals(bookType.getString("number"))) {
                return bookType;
            }
        }
        return null;
    }

    /**
     * The book type of an archive org: the one with the given number (else the given name) among
     * the book types allocated to the org with the org number. Without number and name the
     * default book type. Null when nothing matches.
     */
    public static DynamicObject getBookType(String orgNumber, String issuesNo, String issuesName) {
        if (StringUtil.isBlank(issuesNo) && StringUtil.isBlank(issuesName)) {
            return getDefaultBookType();
        }
        List<DynamicObject> allocated = new ArrayList<>();
        for (DynamicObject bookType : all()) {
            // A null orgNumber removes the org restriction. Any other value keeps only the book
            // types allocated to an org with exactly that number.
            if (orgNumber == null || allocatedOrgNumbers(bookType).contains(orgNumber)) {
                allocated.add(bookType);
            }
        }
        // The number is tried first. A number given but not matched still falls through to the
        // name.
        if (StringUtil.isNotBlank(issuesNo)) {
            for (DynamicObject bookType : allocated) {
                if (issuesNo.equals(bookType.getString("number"))) {
                    return bookType;
                }
            }
        }
        if (StringUtil.isNotBlank(issuesName)) {
            for (DynamicObject bookType : allocated) {
                if (issuesName.equals(bookType.getString("name"))) {
                    return bookType;
                }
            }
        }
        return null;
    }

    /**
     * Ids of the book types allocated to any of the archive orgs that the user may use (permOrgIds;
     * null means no restriction), the default book type first when there is one. At most top ids,
     * or all for a negative top.
     */
    public static List<Long> getPermBookTypeIds(Collection<Long> permOrgIds, List<Object> arcOrgIds, int top) {
        // Without permOrgIds every requested org counts. An empty permOrgIds leaves no orgs, so
        // the result is empty.
        Set<Long> orgIds = new HashSet<>(CollectionUtil.convertToLongList(arcOrgIds));
        if (permOrgIds != null) {
            orgIds.retainAll(permOrgIds);
        }
        List<Long> result = new ArrayList<>();
        for (DynamicObject bookType : all()) {
            Set<Long> allocated = allocatedOrgIds(bookType);
            // allocatedOrgIds builds a new set on each call, so retainAll changes nothing on the
            // book type itself.
            allocated.retainAll(orgIds);
            if (!allocated.isEmpty()) {
                if (bookType.getBoolean("eafc_isdefault")) {
                    // The default goes to the front. For example, matches 5, 9 (default) and 12
                    // give [9, 5, 12].
                    result.add(0, bookType.getLong("id"));
                } else {
                    result.add(bookType.getLong("id"));
                }
            }
        }
        // A top of 0 gives an empty list. A top of 2 with three matches gives a copy of the first
        // two.
        return top >= 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }
}
