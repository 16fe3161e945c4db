/*
 * Supplies the rows for the voucher picker report. It reads CUS_TYPE from the query's custom
 * parameters and queries eafc_voucher in one of two ways: grouped by voucher type, or as
 * individual vouchers ordered by number. Both queries start with a fixed data status filter and
 * then append the filters the form plugin left in the query's filter info. Any other CUS_TYPE,
 * including a missing one that defaults to an empty string, returns a null data set.
 */
package kd.eafc.collect.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.base.EafcBaseBillConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 单据类型
 */
public class ManualSelectVouReportListDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object extraParam) throws Throwable {
        Map<String, Object> customParam = queryParam.getCustomParam();
        String cusType = (String)customParam.getOrDefault("CUS_TYPE","");
        DataSet dataSet = null;
        if("eafc_voucher_type".equals(cusType)){
            dataSet = getVoucherDataType();
        }else if("eafc_vouchernum".equals(cusType)){
            dataSet = getVoucherDataNum();
        }
        return dataSet;
    }

    private DataSet getVoucherDataNum(){
        FilterInfo filter = this.getQueryParam().getFilter();
        List<QFilter> qFilters = filter.getQFilters();
        List<QFilter> filters = new ArrayList<>();
        // The status condition is placed first and the form plugin's filters are appended, so all
        // of them are applied together as one filter array.
        filters.add(new QFilter("eafc_data_stauts","=",EafcBaseBillConstant.DataStauts.VAR_2.getValue()));
        filters.addAll(qFilters);
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getBillClumn(), ","), filters.toArray(new QFilter[0])).orderBy(new String[]{"eafc_vouchernum asc"});
    }

    private DataSet getVoucherDataType(){
        FilterInfo filter = this.getQueryParam().getFilter();
        List<QFilter> qFilters = filter.getQFilters();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_data_stauts","=",EafcBaseBillConstant.DataStauts.VAR_2.getValue()));
        filters.addAll(qFilters);
        // Grouping on voucher type gives one row per distinct type, sorted by type; for example,
        // three vouchers spread over two types become two rows.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getBillClumn(), ","), filters.toArray(new QFilter[0]))
                .groupBy(new String[]{"eafc_voucher_type"}).finish().orderBy(new String[]{"eafc_voucher_type asc"});
    }

    /**
     * The columns selected by both queries, joined with commas into the select list.
     */
    private List<String> getBillClumn(){
        return Lists.newArrayList("eafc_voucher_type"
                ,"eafc_vouchernum"
                ,"eafc_data_stauts"
        );
    }
}
