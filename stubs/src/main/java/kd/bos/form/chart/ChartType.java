// Stand-in of the host platform's chart series type.
package kd.bos.form.chart;

public enum ChartType {
    bar, line, pie
}
