// Stand-in of the host platform's filter field settings of a report.
package kd.bos.entity.report.queryds;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterFieldConfig {
    private final List<ReportFilterField> reportFilterFields = new ArrayList<>();

    public List<ReportFilterField> getReportFilterFields() {
        return reportFilterFields;
    }
}
