/*
 * Draws a point-line chart that compares current and previous period counts per category.
 * drawChart takes everything from one map: "categoryAxisNameList" supplies the x categories, and
 * "currentCollNumList" and "lastCollNumList" supply the two series, each paired with the
 * categories by index. It builds a category x axis and a value y axis with tick and style maps,
 * adds the two labelled line series, then setPointLineChartProp sets margins and legend style and
 * refreshes. Unlike the bar chart helper, it neither checks the chart for null nor clears earlier
 * data first.
 */
package kd.eafc.collect.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

public class PointLineChartHelper {
    /**
     * A null map or a missing key gives empty lists, so the chart is drawn with no categories or
     * points rather than failing; a null chart throws.
     */
    public static void drawChart(PointLineChart pointLineChart, Map<String,Object> businessTypeNumMap){
        // 创建x轴和y轴
        final boolean isX = true;
        final boolean isCurrent = true;
        Axis categoryAxis = createCategoryAxis(pointLineChart, ResManager.loadKDString("种类", "PointLineChartHelper_0",
                "eafc-collect", new Object[]{}), isX);
        categoryAxis.setPropValue("nameTextStyle",getTextStyle());
        categoryAxis.setPropValue("nameLocation","end");
        categoryAxis.setPropValue("position","bottom");
        Map<String,Object> axisLabelMap = getAxisLabelMap();
        categoryAxis.setPropValue("axisLabel",axisLabelMap);
        categoryAxis.setCategorys(contructCatetoryData(businessTypeNumMap));

        // With !isX the helper creates a value-type y axis; it also turns on the tooltip for the
        // whole chart.
        Axis valueAxis = createValueAxis(pointLineChart, ResManager.loadKDString("数量(条)", "PointLineChartHelper_1",
                "eafc-collect", new Object[]{}), !isX);
        valueAxis.setPropValue("nameTextStyle",getTextStyle());

        // 创建序列 --- 数据
        createLineSeries(pointLineChart, ResManager.loadKDString("本期", "PointLineChartHelper_2", "eafc-collect", new Object[]{}), contructValueData(businessTypeNumMap,isCurrent), "red");
        // !isCurrent makes contructValueData read lastCollNumList; the current line is drawn in
        // red and the previous line in a different colour.
        createLineSeries(pointLineChart, ResManager.loadKDString("上期", "PointLineChartHelper_3", "eafc-collect", new Object[]{}), contructValueData(businessTypeNumMap,!isCurrent), "#ffb44a");

        setPointLineChartProp(pointLineChart);
    }

    private static void setPointLineChartProp(PointLineChart pointLineChart) {
        // Right and top margins are widened to 80px, and the legend is placed at 8% from the top.
        pointLineChart.setMargin(Position.right, "80px");
        pointLineChart.setMargin(Position.top, "80px");

        pointLineChart.setLegendPropValue("top","8%");
        Map<String,Object> textStyle = getTextStyle();
        pointLineChart.setLegendPropValue("textStyle",textStyle);

        // Refresh is the last step, after all axes, series, margins and legend settings are in
        // place.
        pointLineChart.refresh();
    }


    private static Map<String, Object> getAxisLabelMap() {
        Map<String,Object> axisLabel = Maps.newHashMap();
        Map<String,Object> textStyle = Maps.newHashMap();
        textStyle.put("color","#000000");
        textStyle.put("fontSize","12");
        axisLabel.put("textStyle",textStyle);
        return axisLabel;
    }


    private  static Map<String,Object> getTextStyle(){
        Map<String,Object> nameTextStyle = Maps.newHashMap();
        nameTextStyle.put("color", "#000000");
        nameTextStyle.put("fontSize", 12);
        return nameTextStyle;
    }

    /**
     * Only ever called with isx true here, so it always yields a category x axis; every axis it
     * makes gets a shown tick map with interval 0.
     */
    private static Axis createCategoryAxis(PointLineChart pointLineChart, String name, boolean isx) {
        Axis axis = null;

        if(isx){
            axis = pointLineChart.createXAxis(name, AxisType.category);
        }else{
            axis = pointLineChart.createYAxis(name, AxisType.category);
        }
        // The value axis gets a simpler tick map with only show set.
        Map<String,Object> axisTick = Maps.newHashMap();
        axisTick.put("interval",0);
        axisTick.put("show",true);
        axisTick.put("grid",Position.left);
        axis.setPropValue("axisTick",axisTick);
        return axis;
    }

    private static Axis createValueAxis(PointLineChart pointLineChart, String name, boolean isx) {
        Axis axis = null;
        if(isx){
            axis = pointLineChart.createXAxis(name, AxisType.value);
        }else{
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }
        Map<String,Object> axisTick = Maps.newHashMap();
        axisTick.put("show",true);
        axis.setPropValue("axisTick",axisTick);

        //分割线
        Map<String,Object> splitLine = Maps.newHashMap();
        Map<String,Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type","dotted");
        lineStyle.put("color","#E2E2E2");
        splitLine.put("lineStyle",lineStyle);
        axis.setPropValue("splitLine",splitLine);

        pointLineChart.setShowTooltip(true);
        return axis;
    }

    /**
     * The stored value is cast without a copy, so the caller's own list becomes the categories; a
     * value that is not a List throws ClassCastException.
     */
    private static List<String> contructCatetoryData(Map<String,Object> businessTypeNumMap){
        List<String> categoryAxisNameList = new ArrayList<>(10);
        if(null == businessTypeNumMap){
            return categoryAxisNameList;
        }
        Object categoryAxisNameObj = businessTypeNumMap.get("categoryAxisNameList");
        if(null == categoryAxisNameObj){
            return categoryAxisNameList;
        }
        categoryAxisNameList = (List<String>)categoryAxisNameObj;
        return categoryAxisNameList;
    }

    /**
     * The element type is not checked by the cast; an element that is not a Number makes
     * toArray(new Number[0]) in createLineSeries throw ArrayStoreException.
     */
    private static List<BigDecimal> contructValueData(Map<String,Object> businessTypeNumMap,boolean isCurrent){
        List<BigDecimal> valueData = new ArrayList<>(10);
        if(null == businessTypeNumMap){
            return valueData;
        }
        Object collNumList = null;
        if(isCurrent){
            collNumList = businessTypeNumMap.get("currentCollNumList");
        }else{
            collNumList = businessTypeNumMap.get("lastCollNumList");
        }
        if(null ==  collNumList){
            return valueData;
        }
        valueData = (List<BigDecimal>)collNumList;
        return valueData;
    }

    private static void createLineSeries(PointLineChart pointLineChart, String name, List<BigDecimal> values, String color) {
        // Each call adds a new series, so calling drawChart twice on the same chart adds a second
        // pair of lines. Every point shows its value label in black, with an animation duration of
        // 2000.
        LineSeries expireSeries = pointLineChart.createSeries(name);
        Label label = new Label();
        label.setShow(true);
        label.setColor("#000000");
        expireSeries.setLabel(label);
        expireSeries.setItemColor(color);
        expireSeries.setAnimationDuration(2000);
        expireSeries.setData(values.toArray(new Number[0]));
    }
}
