// Stand-in of the host platform's HistogramChart control: a chart of bar series.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }
}
