/*
 * Fills chart controls with bar data for two views: drawCustomChart draws up to four count series
 * (should-archive, executed, received, archived) over one category axis, and drawChart compares
 * current and previous period counts per organization. Both follow the same order: stop on an
 * empty chart, clear old data, build the category axis from the names list, add one bar series per
 * number list, set legend and tooltip options, then refresh. Each number list pairs with the name
 * at the same index. The private helpers build new style maps on every call and create axes or
 * series on the chart they are given.
 */
package kd.eafc.collect.helper;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.HistogramChart;

public class CustomChartDrawHelper {

    /**
     * Shared bar width for every series in both charts, given as a pixel string.
     */
    private static final String xBarWidth = "20px";
    /**
     * 设置图标颜色
     */
    private static final String[] colors = {"#78D7D0","#62A8F8", "#ED8155","#77c404"};

    /**
     * Series are created in a fixed order: should (only when isShowShould is true), then execute,
     * receive and archive. names and the three always-drawn lists must be non-null because toArray
     * is called on each of them, while shouldNums is read only when isShowShould is true.
     */
    public static void drawCustomChart(CustomChart chart, List<String> names, List<Number> receiveNums, List<Number> shouldNums,
                                       List<Number> executeNums, List<Number> archiveNums, boolean isShowShould) {
        // A null or empty chart ends the call at once, with nothing cleared and no refresh.
        if (ObjectUtils.isEmpty(chart)) {
            return;
        }
        // Both data and graphics are cleared so that series from an earlier draw on the same
        // control do not stay beside the new ones.
        chart.clearData();
        chart.clearGraphic();

        chart.setShowLegend(true);
        chart.setShowTooltip(true);
        chart.setLegendVertical(false);

        chart.addTooltip("confine", Boolean.TRUE);
        // 创建x轴和y轴
        Axis categoryAxis = chart.createXAxis("", AxisType.category);
        // Category labels come straight from names, so value i of every list is drawn over
        // names.get(i); names [A, B] with executeNums [5, 7] puts 5 over A and 7 over B.
        categoryAxis.setCategorys(names.toArray(new String[0]));
        chart.createYAxis(ResManager.loadKDString("数量：件", "CustomChartDrawHelper_11", "eafc-collect", new Object[0]), AxisType.value);

        // When the flag is false no should series is created, so the chart shows three series and
        // shouldNums is never touched.
        if(isShowShould){
            BarSeries shouldBarSeries = chart.createBarSeries(ResManager.loadKDString("应归总数", "CustomChartDrawHelper_10", "eafc-collect", new Object[0]));
            shouldBarSeries.setItemColor(colors[2]);
            shouldBarSeries.setType(ChartType.bar);
            shouldBarSeries.setBarWidth(xBarWidth);
            shouldBarSeries.setData(shouldNums.toArray(new Number[0]));
        }

        BarSeries executeBarSeries = chart.createBarSeries(ResManager.loadKDString("执行总数", "CustomChartDrawHelper_8", "eafc-collect", new Object[0]));
        executeBarSeries.setItemColor(colors[1]);
        executeBarSeries.setType(ChartType.bar);
        executeBarSeries.setBarWidth(xBarWidth);
        executeBarSeries.setData(executeNums.toArray(new Number[0]));

        BarSeries receiveBarSeries = chart.createBarSeries(ResManager.loadKDString("接收总数", "CustomChartDrawHelper_3", "eafc-collect", new Object[0]));
        receiveBarSeries.setItemColor(colors[0]);
        receiveBarSeries.setType(ChartType.bar);
        receiveBarSeries.setBarWidth(xBarWidth);
        receiveBarSeries.setData(receiveNums.toArray(new Number[0]));

        BarSeries archiveBarSeries = chart.createBarSeries(ResManager.loadKDString("归档总数", "CustomChartDrawHelper_9", "eafc-collect", new Object[0]));
        archiveBarSeries.setItemColor(colors[3]);
        archiveBarSeries.setType(ChartType.bar);
        archiveBarSeries.setBarWidth(xBarWidth);
        archiveBarSeries.setData(archiveNums.toArray(new Number[0]));

        // Together with confine above, these are the same three tooltip entries that drawChart
        // sets, so both charts behave alike on hover.
        chart.addTooltip("trigger", "axis");
        chart.addTooltip("axisPointer", Collections.singletonMap("type", "shadow"));

        // Called once, after all axes, series and options are set.
        chart.refresh();
    }

    /**
     * 绘制各组织本期与上期数量对比柱状图
     */
    public static void drawChart(HistogramChart chart,List<String> names, List<Number> currentNums, List<Number> lastNums,String name) {
        if (ObjectUtils.isEmpty(chart)) {
            return;
        }
        // Only data is cleared here; unlike drawCustomChart, graphics are left in place.
        chart.clearData();
        // 创建x轴和y轴
        final boolean isX = true;
        // With isX true the helper returns a category x axis titled for organizations; its name
        // style, name location, position and label style are then set as raw property maps.
        Axis categoryAxis = createCategoryAxis(chart, ResManager.loadKDString("组织", "CustomChartDrawHelper_5", "eafc-collect", new Object[0]), isX);
        categoryAxis.setPropValue("nameTextStyle",getTextStyle());
        categoryAxis.setPropValue("nameLocation","end");
        categoryAxis.setPropValue("position","bottom");
        Map<String,Object> axisLabelMap = getAxisLabelMap();
        categoryAxis.setPropValue("axisLabel",axisLabelMap);
        categoryAxis.setCategorys(names.toArray(new String[0]));

        // !isX makes the same helper create a value-type y axis, titled with the caller's name
        // argument.
        Axis valueAxis = createCategoryAxis(chart, name, !isX);
        valueAxis.setPropValue("nameTextStyle",getTextStyle());

        // Current period uses colors[1] and previous period uses colors[0], the same entries the
        // executed and received series use in drawCustomChart.
        setHistogramChartData(chart, currentNums, ResManager.loadKDString("本期", "CustomChartDrawHelper_6", "eafc-collect", new Object[0]), colors[1]);
        setHistogramChartData(chart, lastNums, ResManager.loadKDString("上期", "CustomChartDrawHelper_7", "eafc-collect", new Object[0]), colors[0]);

        chart.setShowLegend(true);
        chart.setShowTooltip(true);
        chart.setLegendVertical(false);
        chart.addTooltip("confine", Boolean.TRUE);
        chart.addTooltip("trigger", "axis");
        chart.addTooltip("axisPointer", Collections.singletonMap("type", "shadow"));
        // The legend is moved down to 8% from the top and uses the same text style as the axis
        // names.
        chart.setLegendPropValue("top","8%");
        Map<String,Object> textStyle = getTextStyle();
        chart.setLegendPropValue("textStyle",textStyle);

        chart.refresh();
    }

    /**
     * Adds one named bar series with the shared width; a null list throws NullPointerException at
     * toArray.
     */
    private static void setHistogramChartData(HistogramChart chart, List<Number> currentNums, String barSeries, String color) {
        BarSeries shouldBarSeries = chart.createBarSeries(barSeries);
        shouldBarSeries.setItemColor(color);
        shouldBarSeries.setType(ChartType.bar);
        shouldBarSeries.setBarWidth(xBarWidth);
        shouldBarSeries.setData(currentNums.toArray(new Number[0]));
    }

    /**
     * fontSize here is the string "12", while getTextStyle uses the integer 12; both helpers
     * return a new map on each call.
     */
    private static Map<String, Object> getAxisLabelMap() {
        Map<String,Object> axisLabel = Maps.newHashMap();
        Map<String,Object> textStyle = Maps.newHashMap();
        textStyle.put("color","#000000");
        textStyle.put("fontSize","12");
        axisLabel.put("textStyle",textStyle);
        return axisLabel;
    }

    private static Map<String,Object> getTextStyle(){
        Map<String,Object> nameTextStyle = Maps.newHashMap();
        nameTextStyle.put("color", "#000000");
        nameTextStyle.put("fontSize", 12);
        return nameTextStyle;
    }

    /**
     * Despite the name, isx false gives a value-type y axis; only isx true gives a category x
     * axis.
     */
    private static Axis createCategoryAxis( HistogramChart chart, String name,boolean isx) {
        Axis axis = null;
        if(isx){
            axis = chart.createXAxis(name, AxisType.category);
        }else{
            axis = chart.createYAxis(name, AxisType.value);
        }
        return axis;
    }

}
