// Stand-in of the host platform's bar series of a chart.
package kd.bos.form.chart;

public class BarSeries extends Series {
    private String barWidth;

    public BarSeries(String name) {
        super(name);
        setType(ChartType.bar);
    }

    public String getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }
}
