// Stand-in of the host platform's report query parameter.
package kd.bos.entity.report;

public class ReportQueryParam {
}
