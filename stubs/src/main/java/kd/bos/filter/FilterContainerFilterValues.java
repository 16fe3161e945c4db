// Stand-in of the host platform's FilterContainerFilterValues: the values of a filter panel, serialised as JSON
// {"fastFilterValues": {field: [values]}, "otherFilterValues": {field: [values]}}.
package kd.bos.filter;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

public class FilterContainerFilterValues {
    private Map<String, List<Object>> fastFilterValues;
    private Map<String, List<Object>> otherFilterValues;

    public Map<String, List<Object>> getFastFilterValues() {
        return fastFilterValues;
    }

    public void setFastFilterValues(Map<String, List<Object>> fastFilterValues) {
        this.fastFilterValues = fastFilterValues;
    }

    public Map<String, List<Object>> getOtherFilterValues() {
        return otherFilterValues;
    }

    public void setOtherFilterValues(Map<String, List<Object>> otherFilterValues) {
        this.otherFilterValues = otherFilterValues;
    }

    public String serialize() {
        return JSON.toJSONString(this);
    }

    public static FilterContainerFilterValues deSerialize(String json) {
        JSONObject o = JSON.parseObject(json);
        FilterContainerFilterValues values = new FilterContainerFilterValues();
        TypeReference<Map<String, List<Object>>> type = new TypeReference<Map<String, List<Object>>>() {
        };
        if (o.get("fastFilterValues") != null) {
            values.fastFilterValues = JSON.parseObject(o.getString("fastFilterValues"), type);
        }
        if (o.get("otherFilterValues") != null) {
            values.otherFilterValues = JSON.parseObject(o.getString("otherFilterValues"), type);
        }
        return values;
    }
}
