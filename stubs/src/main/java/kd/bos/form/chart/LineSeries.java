// Stand-in of the host platform's line series of a chart.
package kd.bos.form.chart;

public class LineSeries extends Series {
    private Label label;

    public LineSeries(String name) {
        super(name);
        setType(ChartType.line);
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }
}
