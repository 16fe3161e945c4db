/*
 * Backs a picker dialog in which the user chooses either a voucher type or a voucher number from a
 * report list, and the choice is handed back to the form that opened it. The caller's custom
 * parameter CUS_TYPE names the column being picked. beforeQuery copies CUS_TYPE into the query
 * parameters and adds filters built from the other custom parameters and from the search box.
 * Pressing enter in the search box caches the search fields in the page cache and refreshes the
 * view, which runs beforeQuery again. Clicking OK returns the chosen row's value and closes the
 * dialog.
 */
package kd.eafc.collect.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.queryds.ReportFilterField;
import kd.bos.entity.report.queryds.ReportFilterFieldConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.eafc.common.license.LicenseReportPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 手动选择单据类型
 */
public class ManualSelectVouReportFormPlugin extends LicenseReportPlugin implements SearchEnterListener{
    /**
     * Key of the search box control; its enter events are routed to search().
     */
    private static final String SEARCHAP = "eafc_searchap";
    /**
     * Page cache key under which search() stores the search fields as a JSON string and from which
     * beforeQuery reads them back.
     */
    private static final String SEARCHAP_CACHE = "SEARCHAP_CACHE";
    /**
     * Key of the report list control, read for the selected rows on OK and for the columns in
     * hideColumns.
     */
    protected static final String REPORTLIST = "reportlistap";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caption supplied by the caller is shown in the eafc_title field.
        String caption = this.getView().getFormShowParameter().getCaption();
        IDataModel model = this.getModel();
        model.setValue("eafc_title",caption);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<String> hideList = new ArrayList<>();
        hideList.add("filtercontainerap");
        hideList.add("configurereport");
        // The built-in filter container and report configuration controls are hidden in this
        // dialog; filtering is driven by beforeQuery instead.
        getView().setVisible(false, hideList.toArray(new String[0]));
        Search search = this.getView().getControl(SEARCHAP);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("eafc_btn_ok".equals(key)) {
            ReportList reportList = this.getView().getControl(REPORTLIST);
            // Only the first selected row is used. With nothing selected, the returned map still
            // carries the CUS_TYPE key, with a null value.
            int[] rows = reportList.getEntryState().getSelectedRows();
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String cusType = (String) showParameter.getCustomParam("CUS_TYPE");
            JSONObject map = new JSONObject();
            map.put(cusType,null);
            if (rows.length > 0) {
                // The value taken is the row's column named by CUS_TYPE; for example,
                // eafc_voucher_type yields the chosen type.
                map.put(cusType,reportList.getReportModel().getRowData(rows[0]).get(cusType));
            }
            // The return data is set before closing, since the parent receives it when this view
            // closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is registered for click(), and this plugin becomes the search box's enter
        // listener so that entries reach search().
        this.addClickListeners("eafc_btn_ok");

        Search search = this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        super.formatDisplayFilterField(evt);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String cusType = (String) showParameter.getCustomParam("CUS_TYPE");
        queryParam.getCustomParam().put("CUS_TYPE",cusType);
        // Order matters here: index 0 is the voucher type column and index 1 is the voucher number
        // column.
        List<String> colList = Arrays.asList("eafc_voucher_type", "eafc_vouchernum");

        String searchCache = this.getView().getPageCache().get(SEARCHAP_CACHE);
        // When a voucher type is being picked, the number column is hidden, because the list data
        // plugin then returns one grouped row per type.
        if(cusType.equals(colList.get(0))){
            hideColumns(colList.get(1));
        }

        QFilter filterSearch = null;
        // Each cached entry holds a list of field names and a list of values. Every field yields
        // an "in" filter on that entry's values, and all of them are OR-ed together; for example,
        // [{"fieldName":["a","b"],"value":["x"]}] becomes a in (x) OR b in (x).
        if(StringUtil.isNotBlank(searchCache)){
            JSONArray array = JSON.parseArray(searchCache);
            for(int i = 0 ; i < array.size() ; i++){
                JSONObject jsonObj = array.getJSONObject(i);
                JSONArray fieldNames = jsonObj.getJSONArray("fieldName");
                for(int j = 0; j < fieldNames.size(); j++){
                    String fieldName = fieldNames.getString(j);
                    JSONArray jsonArray = jsonObj.getJSONArray("value");
                    // Each value is cast to String, so every cached value must be a JSON string.
                    List<String> values = jsonArray.stream().map(item -> (String) item).collect(Collectors.toList());
                    if(filterSearch == null){
                        filterSearch = new QFilter(fieldName,"in",values);
                    }else{
                        filterSearch = filterSearch.or(fieldName, "in", values);
                    }
                }
            }
        }

        // Existing filters on the voucher number and type fields are removed from the query's
        // filter list, which the list data plugin later reads, so those two fields are constrained
        // only by the filters added below.
        List<String> filterFields = Arrays.asList("eafc_vouchernum", "eafc_voucher_type");
        FilterInfo filterInfo = queryParam.getFilter();
        List<QFilter> qFilters = filterInfo.getQFilters();
        filterFields.forEach(field->{
            List<QFilter> collect = qFilters.stream().filter(item -> field.equals(item.getProperty())).collect(Collectors.toList());
            if(!collect.isEmpty()){
                qFilters.removeAll(collect);
            }
        });

        if(filterSearch!=null){
            qFilters.add(filterSearch);
        }
        String startnum = (String) showParameter.getCustomParam("startnum");
        String type = (String) showParameter.getCustomParam("type");
        Long orgId = (Long) showParameter.getCustomParam("eafc_arcorg");
        Long bookTypeId = (Long) showParameter.getCustomParam("eafc_book_type");
        String periodStr = (String) showParameter.getCustomParam("eafc_period");

        // A starting number keeps only vouchers whose number is strictly greater than it.
        if (StringUtils.isNotBlank(startnum)) {
            qFilters.add(new QFilter("eafc_vouchernum", ">", startnum));
        }

        if (StringUtils.isNotBlank(type)) {
            qFilters.add(new QFilter("eafc_voucher_type", "=", type));
        }

        // An id of 0 skips the organization filter; the book type check below works the same way.
        if (orgId != 0) {
            qFilters.add(new QFilter("eafc_arcorg", "=", orgId));
        }

        if (bookTypeId != 0) {
            qFilters.add(new QFilter("eafc_book_type", "=", bookTypeId));
        }

        // The period string is turned into a date and widened to the bounds DateUtils gives for
        // its month. Both bounds are inclusive, so any eafc_period inside that month matches.
        if(StringUtil.isNotBlank(periodStr)){
            Date period = DateUtils.stringToDate(periodStr);
            Date[] startAndEndDate = DateUtils.getStartAndEndDateMonth(period);
            qFilters.add(new QFilter("eafc_period", ">=", startAndEndDate[0]));
            qFilters.add(new QFilter("eafc_period", "<=", startAndEndDate[1]));
        }
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        ReportFilterFieldConfig reportFilterFieldConfig = queryParam.getReportFilterFieldConfig();
        List<ReportFilterField> reportFilterFields = reportFilterFieldConfig.getReportFilterFields();
        ReportFilterField reportFilterField = reportFilterFields.get(0);
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        //搜索字段
        List<String> fieldNames = evt.getFieldNames();
        // Only enter events coming from the search box are handled.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (SEARCHAP.equals(key)) {
            List<Map<String, Object>> searchFields = evt.getSearchFields();
            // The fields are cached as a JSON string. The refresh reruns the query, and
            // beforeQuery parses the cached string into filters.
            this.getPageCache().put(SEARCHAP_CACHE, searchFields == null ? null : JSON.toJSONString(searchFields));
            ReportList reportList = this.getView().getControl(REPORTLIST);
            this.getView().refresh();
        }
    }

    /**
     * Shorthand that hides the given field keys.
     */
    public void hideColumns(String... fields) {
        this.hideColumns(Arrays.asList(fields),true);
    }

    /**
     * Sets the hidden flag on each top-level ReportColumn whose field key is listed; columns of
     * other types are skipped without looking inside them.
     */
    public void hideColumns(List<String> fields,boolean isHide) {
        ReportList reportList = this.getView().getControl(REPORTLIST);
        reportList.getColumns().forEach(column->{
            if (column instanceof  ReportColumn){
                ReportColumn rcol = (ReportColumn)column;
                if (fields.contains(rcol.getFieldKey())){
                    rcol.setHide(isHide);
                }
            }
        });
    }

}
