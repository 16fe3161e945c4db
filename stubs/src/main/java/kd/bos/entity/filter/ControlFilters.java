// Stand-in of the host platform's ControlFilters: the values of a list's filter panel, field name -> values
// (the fast filter's and the other columns' together).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public ControlFilters() {
    }

    public ControlFilters(Map<String, List<Object>> fastFilterValues, Map<String, List<Object>> otherFilterValues) {
        if (otherFilterValues != null) {
            filters.putAll(otherFilterValues);
        }
        if (fastFilterValues != null) {
            filters.putAll(fastFilterValues);
        }
    }

    /** The values set for the field (empty when none). */
    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        return values == null ? new ArrayList<>() : values;
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
