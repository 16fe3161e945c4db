// Stand-in of the host platform's chart axis type.
package kd.bos.form.chart;

public enum AxisType {
    category, value, time, log
}
