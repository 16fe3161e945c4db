// Stand-in of the host platform's filter field of a report (a field the report can be filtered on).
package kd.bos.entity.report.queryds;

public class ReportFilterField {
    private final String fieldName;

    public ReportFilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
