// Stand-in of the host platform's filter builder: turns a FilterCondition on an entity into a QFilter (the rows
// and-ed) and into its script and its caption text.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter one = new QFilter(row.getFieldName(), row.getCompareType(), value(row));
            qFilter = qFilter == null ? one : qFilter.and(one);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** {the filter as an expression, the same with field captions for a reader}. */
    public String[] buildFilterScript() {
        List<String> script = new ArrayList<>();
        List<String> text = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Object value = value(row);
            script.add(row.getFieldName() + " " + row.getCompareType() + " '" + value + "'");
            IDataEntityProperty p = entityType == null ? null : entityType.getProperty(row.getFieldName());
            String caption = p != null && p.getDisplayName() != null ? p.getDisplayName().getLocaleValue() : row.getFieldName();
            text.add(caption + " " + row.getCompareType() + " " + value);
        }
        return new String[]{String.join(" and ", script), String.join(" and ", text)};
    }

    private static Object value(SimpleFilterRow row) {
        return row.getValue() == null || row.getValue().isEmpty() ? null
                : row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue();
    }
}
