// Stand-in of the host platform's base of a report list's columns.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
