// Stand-in of the host platform's point-line chart control: a chart of line series.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }
}
