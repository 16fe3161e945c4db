// Stand-in of the host platform's BarChart control: a chart of bar series.
package kd.bos.form.chart;

public class BarChart extends Chart {
    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }
}
