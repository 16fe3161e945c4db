// Stand-in of the host platform's report query parameter: the custom parameters, the filter and the filter
// field settings a report's query runs with.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.queryds.ReportFilterFieldConfig;

public class ReportQueryParam {
    private final Map<String, Object> customParam = new HashMap<>();
    private final FilterInfo filter = new FilterInfo();
    private final ReportFilterFieldConfig reportFilterFieldConfig = new ReportFilterFieldConfig();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public ReportFilterFieldConfig getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }
}
