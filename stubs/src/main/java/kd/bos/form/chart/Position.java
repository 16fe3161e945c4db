// Stand-in of the host platform's chart position (margins, axis ticks).
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
