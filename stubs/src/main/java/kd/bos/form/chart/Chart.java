// Stand-in of the host platform's chart control: it keeps what it is to draw (axes, series, legend, tooltip,
// margins) so that a test can read the picture; refresh counts the redraws.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    protected final List<Axis> xAxes = new ArrayList<>();
    protected final List<Axis> yAxes = new ArrayList<>();
    protected final List<Series> series = new ArrayList<>();
    private final Map<String, Object> tooltip = new LinkedHashMap<>();
    private final Map<String, Object> legend = new LinkedHashMap<>();
    private final Map<Position, String> margins = new LinkedHashMap<>();
    private boolean showLegend;
    private boolean showTooltip;
    private boolean legendVertical;
    private int refreshed;

    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<Series> getSeries() {
        return series;
    }

    /** The series with this name, or null. */
    public Series getSeries(String name) {
        return series.stream().filter(s -> name.equals(s.getName())).findFirst().orElse(null);
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public boolean isShowTooltip() {
        return showTooltip;
    }

    public void setLegendVertical(boolean legendVertical) {
        this.legendVertical = legendVertical;
    }

    public boolean isLegendVertical() {
        return legendVertical;
    }

    public void addTooltip(String key, Object value) {
        tooltip.put(key, value);
    }

    public Map<String, Object> getTooltip() {
        return tooltip;
    }

    public void setLegendPropValue(String key, Object value) {
        legend.put(key, value);
    }

    public Map<String, Object> getLegend() {
        return legend;
    }

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    public Map<Position, String> getMargins() {
        return margins;
    }

    /**
     * Nothing is drawn or sent to the client here, unlike the host, whose refresh pushes the
     * chart's axes and series to the page.
     */
    public void refresh() {
        refreshed++;
    }

    public int getRefreshed() {
        return refreshed;
    }
}
