// Stand-in of the host platform's custom chart control: a chart of bar series with graphic elements.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class CustomChart extends Chart {
    private final List<Object> graphics = new ArrayList<>();

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public void clearGraphic() {
        graphics.clear();
    }

    public List<Object> getGraphics() {
        return graphics;
    }
}
