/*
 * Builds CategoryScheme objects for an organisation and book type, and offers static helpers over
 * category settings. These are a query for a business type's paper management mode, the period
 * field a business uses, the lowest free number for numbering volumes and books, and Base64
 * round-tripping of a scheme. The instance only carries the two ids into the scheme.
 * CategorySchemeRow and ManagementStandard use the static methods to build their filters and
 * numbers.
 */
package kd.eafc.common.category;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.StringUtil;

/**
 * Entry to the category scheme: the category settings (eafc_category_edit) in force for an
 * archive organisation and book type, and the small rules read from them.
 */
public class CategoryManagerHelper {

    /** The category settings entity: one row a category node. */
    public static final String CATEGORY_ENTITY = "eafc_category_edit";

    /** Category type of the rows that stand for a business type (their eafc_category is one). */
    public static final String TYPE_BUSINESS = "eafc_business_type";

    /**
     * Either id may be null; they are passed on to the scheme unchanged.
     */
    private final Long orgId;
    private final Long bookTypeId;

    public CategoryManagerHelper(Long orgId, Long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    /** The scheme made of all category settings, for this organisation and book type. */
    public CategoryScheme defaultScheme() {
        // Returns a new scheme on every call; its rows are loaded only when first read.
        return new CategoryScheme(orgId, bookTypeId);
    }

    /**
     * Paper management mode (eafc_paper_manage_mode: 1 by volume, 2 by file) of the business
     * type with the number, or null when it has no category settings.
     */
    public static String getPaperManageMode(String busNum) {
        // A blank number returns null before any query runs.
        if (StringUtil.isBlank(busNum)) {
            return null;
        }
        // Matches a business-type row whose category number equals busNum, and fetches only the
        // management mode field.
        DynamicObject row = QueryServiceHelper.queryOne(CATEGORY_ENTITY, "eafc_paper_manage_mode",
                new QFilter[]{new QFilter("eafc_category_type", "=", TYPE_BUSINESS),
                        new QFilter("eafc_category.number", "=", busNum)});
        return row == null ? null : row.getString("eafc_paper_manage_mode");
    }

    /**
     * The volume field that holds the period of a business: under the financial report category
     * (BB) quarterly reports (JB) use the quarter and half-year reports (BNB) the half year; every
     * other business uses the month.
     */
    public static String getCycleKey(DynamicObject category, DynamicObject business) {
        // A null category or business has no number here and so falls through to the month.
        String cateNum = category == null ? null : category.getString("number");
        String busNum = business == null ? null : business.getString("number");
        // Both numbers must match: "JB" under another category gives "eafc_month", and under "BB"
        // any business other than "JB" or "BNB" does too.
        if ("BB".equals(cateNum)) {
            if ("JB".equals(busNum)) {
                return "eafc_quarter";
            }
            if ("BNB".equals(busNum)) {
                return "eafc_halfyear";
            }
        }
        return "eafc_month";
    }

    /**
     * The lowest number from 1 up that none of the taken numbers holds, left-padded with zeros to
     * the length: taken {1, 2, 4} and length 4 give "0003". Taken numbers compare by value, so
     * "3" and "0003" are the same number; text that is no number is ignored.
     */
    public static String complementNumNoCover(Collection<String> existNums, int length) {
        Set<Long> taken = new HashSet<>();
        if (existNums != null) {
            for (String num : existNums) {
                // At most 18 digits after trimming, so parseLong cannot overflow; blanks, signs
                // and longer digit strings are skipped. For example, {" 0001", "2", "4", "x"}
                // gives taken {1, 2, 4}.
                if (num != null && num.trim().matches("\\d{1,18}")) {
                    taken.add(Long.parseLong(num.trim()));
                }
            }
        }
        long next = 1;
        // Counts up from 1 past every taken value; an empty or null collection gives 1.
        while (taken.contains(next)) {
            next++;
        }
        // Math.max keeps the width at least 1 so the format pattern stays valid. A number wider
        // than the width is not cut: 12 with length 1 gives "12".
        return String.format("%0" + Math.max(length, 1) + "d", next);
    }

    /** The scheme as Base64 text, to keep it in a page cache. */
    public static String serializeToBase64Scheme(CategoryScheme scheme) {
        // Pair with deserializeToBase64Scheme; the text holds only the fields CategoryScheme
        // serialises.
        return SerializationUtils.serializeToBase64(scheme);
    }

    /** The scheme read back from {@link #serializeToBase64Scheme}; its rows are read again from the store. */
    public static CategoryScheme deserializeToBase64Scheme(String base64) {
        return SerializationUtils.deSerializeFromBase64(base64);
    }
}
