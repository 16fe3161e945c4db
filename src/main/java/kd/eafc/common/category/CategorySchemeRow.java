/*
 * Wraps one business type's category row from a CategoryScheme and builds volume queries from it.
 * getCycleStrFilter turns a year and a period value into a filter. getBookNum adds the business,
 * status, organisation and book type conditions, reads the matching volumes and derives the next
 * book number and count. The business type object is loaded once and kept, so later filters reuse
 * it.
 */
package kd.eafc.common.category;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.category.SchemeBookDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * The row of one business type in a category scheme: its category settings and the period and
 * book rules of its volumes.
 */
public class CategorySchemeRow {

    private final CategoryScheme scheme;
    private final DynamicObject row;
    private final Long busId;
    /**
     * Loaded on first use by getBusDyObj, then kept.
     */
    private DynamicObject busDyObj;

    /**
     * Package-private: CategoryScheme builds it once it has found the row.
     */
    CategorySchemeRow(CategoryScheme scheme, DynamicObject row, Long busId) {
        this.scheme = scheme;
        this.row = row;
        this.busId = busId;
    }

    /** The business type (eafc_business_type) of the row. */
    public DynamicObject getBusDyObj() {
        if (busDyObj == null) {
            busDyObj = BusinessDataServiceHelper.loadSingleFromCache(busId, "eafc_business_type");
        }
        return busDyObj;
    }

    /** Default encryption type of the business type's records. */
    public String getEncryptType() {
        return row.getString("eafc_encrypt_type");
    }

    /**
     * Filter of the volumes of one period: eafc_year within the year of the date (no year: none set) and, when a
     * period value is given, the period field of the business (month, quarter or half year, see
     * {@link CategoryManagerHelper#getCycleKey}) equal to it.
     */
    public QFilter getCycleStrFilter(Date year, String cycleVal) {
        QFilter filter;
        // With no date, only volumes that have no year match.
        if (year == null) {
            filter = new QFilter("eafc_year", "is null", null);
        } else {
            // The range starts at the date DateUtils.getFirstDateOfYear returns and ends one year
            // later less one millisecond, so both bounds can be inclusive without taking in the
            // next year's start.
            Date start = DateUtils.getFirstDateOfYear(year);
            Calendar end = Calendar.getInstance();
            end.setTime(start);
            end.add(Calendar.YEAR, 1);
            end.add(Calendar.MILLISECOND, -1);
            filter = new QFilter("eafc_year", ">=", start).and("eafc_year", "<=", end.getTime());
        }
        // A blank period value leaves only the year condition.
        if (StringUtil.isNotBlank(cycleVal)) {
            DynamicObject business = getBusDyObj();
            // The period field depends on the business's category: under BB, JB filters on
            // eafc_quarter and BNB on eafc_halfyear; everything else filters on eafc_month.
            String cycleKey = CategoryManagerHelper.getCycleKey(business.getDynamicObject("eafc_category"), business);
            filter.and(cycleKey, "=", cycleVal);
        }
        return filter;
    }

    /**
     * Book number of a new volume of the period and the period's book count with it: the lowest
     * book number no stored volume of the organisation, book type and business type in the
     * period holds (void volumes hold none), and the count of those volumes plus one.
     */
    public SchemeBookDto getBookNum(Date year, String cycleVal, String pageId) {
        QFilter filter = getCycleStrFilter(year, cycleVal)
                .and("eafc_eafc_business", "=", busId)
                .and("eafc_volume_stauts", "!=", EafcVolumeConstant.VolumeStauts.VAR_9.getValue());
        // A null or zero organisation id adds no organisation condition; otherwise a volume
        // matches when either its archive organisation or its organisation is that id.
        if (scheme.getOrgId() != null && scheme.getOrgId() != 0L) {
            filter.and(new QFilter("eafc_arcorg", "=", scheme.getOrgId()).or("eafc_org", "=", scheme.getOrgId()));
        }
        // The book type follows the same rule: null or zero means any book type.
        if (scheme.getBookTypeId() != null && scheme.getBookTypeId() != 0L) {
            filter.and("eafc_eafc_book_type", "=", scheme.getBookTypeId());
        }
        // Every matching volume counts, even when two share a book number, so the total can exceed
        // the number of distinct books.
        Set<String> taken = new HashSet<>();
        int count = 0;
        for (DynamicObject volume : QueryServiceHelper.query("eafc_volume", "id,eafc_book", filter.toArray())) {
            taken.add(volume.getString("eafc_book"));
            count++;
        }
        SchemeBookDto dto = new SchemeBookDto();
        // Width 1 means no padding, so the text parses straight back to an int. Books "1" and "3"
        // give book 2, and with those two volumes the total is 3. Book text that is blank or not
        // digits is ignored.
        dto.setBookNum(Integer.parseInt(CategoryManagerHelper.complementNumNoCover(taken, 1)));
        dto.setBookTotal(count + 1);
        return dto;
    }
}
