/*
 * Answers, for each requested item, whether matching archive records are formally archived or
 * boxed. getArchiveStatus sends each item through checkArchiveStatus, which validates the required
 * fields and resolves the numeric business type through BusinessTypeConfig. It normalises the
 * period with PeriodUtils and collects the filter values in a params map. It then picks either a
 * dimension query (checkArchiveStatusByItem) or a unique-id query (checkArchiveStatusByBillUniId).
 * Both return a map holding "operationCode" and "operationRes", which getArchiveStatus turns into
 * one ArchiveRecordDataResult per item. setCurrency rewrites the currency value in params before
 * the dimension query filters report entities by it.
 */
package kd.eafc.collect.service.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.openapi.v2.data.ArchiveRecordDataResult;
import kd.eafc.collect.openapi.v2.model.ArchiveReqItemModel;
import kd.eafc.collect.service.ArchiveRecordService;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 归档状态校验
 */
public class ArchiveRecordServiceImpl implements ArchiveRecordService {

    private Log log = LogFactory.getLog(ArchiveRecordServiceImpl.class);
    /**
     * Maps a business type number to the report entity to query; any number not listed falls back
     * to eafc_base_bill in checkArchiveStatusByItem.
     */
    private static final Map<String, String> BUSINESS_TYPE_MAP;

    static {
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("YB", "eafc_report_month");
        tempMap.put("NB", "eafc_report_year");
        tempMap.put("BNB", "eafc_report_half_year");
        tempMap.put("JB", "eafc_report_quarter");
        // 使用Collections.unmodifiableMap来防止修改
        BUSINESS_TYPE_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Builds one result per request item, in request order; a null list throws
     * NullPointerException from the loop.
     */
    @Override
    public List<ArchiveRecordDataResult> getArchiveStatus(List<ArchiveReqItemModel> archiveitems) {

        List<ArchiveRecordDataResult> dataResult = new ArrayList<>();
        for (ArchiveReqItemModel item : archiveitems) {

            Map<String, Object> operationResult = checkArchiveStatus(item);
            // Codes 0, -1 and -2 all give status "1", code 1 gives "0", and -3 gives an empty
            // status; the message text is passed through unchanged.
            if (operationResult.get("operationCode") == "0") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(), "1", operationResult.get("operationRes").toString()));
            } else if (operationResult.get("operationCode") == "-1") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(), "1", operationResult.get("operationRes").toString()));
            } else if (operationResult.get("operationCode") == "-2") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(), "1", operationResult.get("operationRes").toString()));
            } else if (operationResult.get("operationCode") == "1") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(), "0", operationResult.get("operationRes").toString()));
            } else if (operationResult.get("operationCode") == "-3") {
                dataResult.add(new ArchiveRecordDataResult(item.getRecordId(), "", operationResult.get("operationRes").toString()));
            }
        }
        return dataResult;
    }

    /**
     * Returns the code map; codes -1 (bad input), -2, -3, 0 and 1 come from the checks here or in
     * the two query methods.
     */
    private Map<String, Object> checkArchiveStatus(ArchiveReqItemModel archiveItem) {
        Map<String, Object> result = Maps.newHashMap();
        // 初步校验接口参数
        log.info("开始校验接口参数：{}", archiveItem);
        // A blank account book number, business type or period stops the check before any lookup.
        if (!isValidArchiveItem(archiveItem)) {
            result.put("operationCode", "-1");
            result.put("operationRes", ResManager.loadKDString("必填参数缺失", "ArchiveRecordServiceImpl_0", "eafc-collect", new Object[0]));
            return result;
        }
        // 初始化参数准备
        Map<String, Object> params = new HashMap<>();
        // 获取业务类型
        BusinessTypeDto typeDto = null;
        // The business type must be an integer string; a non-numeric value throws
        // NumberFormatException, is swallowed here, leaves typeDto null and yields the same -1
        // "missing parameter" result.
        try {
            typeDto = new BusinessTypeConfig()
                    .getBusinessObjByBusType(Integer.parseInt(archiveItem.getBusinessType()));
        } catch (NumberFormatException e) {
            // 非数字业务类型按参数缺失处理
        }
        if (typeDto == null) {
            result.put("operationCode", "-1");
            result.put("operationRes", ResManager.loadKDString("必填参数缺失", "ArchiveRecordServiceImpl_0", "eafc-collect", new Object[0]));
            return result;
        }
        // 规范期间格式
        String periodStr = PeriodUtils.formatPeriodNew(archiveItem.getPeriod());
        // 参数类赋值
        params.put("accountBookNo", archiveItem.getAccountBookNo());
        // Stores the resolved type's number, not the request's numeric code; this number is both
        // the filter value and the key looked up in BUSINESS_TYPE_MAP.
        params.put("businessType", typeDto.getNumber());
        params.put("period", periodStr);
        // Optional fields are only put when non-blank, so the query methods can treat a null
        // lookup as "no filter".
        if (StringUtils.isNotBlank(archiveItem.getInstitutionIssuesNo())) {
            params.put("institutionIssuesNo", archiveItem.getInstitutionIssuesNo());
        }
        if (StringUtils.isNotBlank(archiveItem.getDataSource())) {
            params.put("dataSource", archiveItem.getDataSource());
        }
        if (StringUtils.isNotBlank(archiveItem.getCurrency())) {
            params.put("currency", archiveItem.getCurrency());
        }
        if (StringUtils.isNotBlank(archiveItem.getReportType())) {
            params.put("reportType", archiveItem.getReportType());
        }
        // 校验1：按维度查询报表是否正式归档
        if (isBillIdsEmpty(archiveItem)) {
            // billids that are null, empty or made only of "" select the dimension query;
            // otherwise the unique ids drive the lookup.
            result = checkArchiveStatusByItem(archiveItem, params);
        } else {
            // 校验2：按单据唯一标识查询报表是否正式归档
            result = checkArchiveStatusByBillUniId(archiveItem.getBillids(), params);
        }
        return result;
    }

    /**
     * An entry that is null or only whitespace is not "", so a list such as [null] or [" "] still
     * counts as non-empty.
     */
    private boolean isBillIdsEmpty(ArchiveReqItemModel archiveItem) {
        List<String> billIds = archiveItem.getBillids();
        return billIds == null || billIds.isEmpty() || billIds.stream()
                .allMatch(billId -> "".equals(billId));
    }

    private boolean isValidArchiveItem(ArchiveReqItemModel archiveItem) {
        return StringUtils.isNotBlank(archiveItem.getAccountBookNo())
                && StringUtils.isNotBlank(archiveItem.getBusinessType())
                && StringUtils.isNotBlank(archiveItem.getPeriod());
    }

    /**
     * Queries by business type, account book and period plus any optional filters. It returns -3
     * when nothing matches, otherwise 0 or 1 depending on whether any row is archived or boxed.
     */
    private Map<String, Object> checkArchiveStatusByItem(ArchiveReqItemModel archiveItem, Map<String, Object> params) {
        List<QFilter> qFilters = new ArrayList<>();
        Map<String, Object> result = Maps.newHashMap();

        // 根据业务类型获取单据类型
        String entityType = BUSINESS_TYPE_MAP.getOrDefault(params.get("businessType").toString(), "eafc_base_bill");

        // 从请求参数取值 作为查询条件
        QFilter qFilter1 = new QFilter("eafc_business.number", "=", params.get("businessType"));
        // The three mandatory filters are always added; the optional ones below are appended only
        // when present in params.
        QFilter qFilter2 = new QFilter("eafc_arcorg.number", "=", params.get("accountBookNo"));
        QFilter qFilter3 = new QFilter("eafc_period_new", "=", params.get("period"));
        qFilters.add(qFilter1);
        qFilters.add(qFilter2);
        qFilters.add(qFilter3);
        // 使用Optional来减少空值检查
        Optional.ofNullable(params.get("institutionIssuesNo")).ifPresent(value -> qFilters.add(new QFilter("eafc_book_type.number", "=", value)));
        // The data source is upper-cased here, while the unique-id query compares it as given.
        Optional.ofNullable(params.get("dataSource")).ifPresent(value -> qFilters.add(new QFilter("eafc_source_system", "=", value.toString().toUpperCase())));
        // Only report entities get currency and report-type filters; the base bill entity is
        // filtered without them.
        if(!"eafc_base_bill".equals(entityType)){
            // Must run before the currency filter is read, because it replaces the request's
            // currency code or name with the stored currency number.
            this.setCurrency(params);
            // 对于非基础单据，添加货币和类型过滤条件
            Optional.ofNullable(params.get("currency")).ifPresent(value -> qFilters.add(new QFilter("eafc_currency.number", "=", value)));
            Optional.ofNullable(params.get("reportType")).ifPresent(value -> qFilters.add(new QFilter("eafc_type", "=", value)));
        }

        // 查询数据库记录
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityType, "id,eafc_data_stauts,eafc_box_status", qFilters.toArray(new QFilter[0]));
        // No matching rows gives -3, which getArchiveStatus reports with an empty status.
        if (bills == null || bills.length == 0) {
            result.put("operationCode", "-3");
            result.put("operationRes", ResManager.loadKDString("未查询到数据，请检查入参", "ArchiveRecordServiceImpl_1", "eafc-collect", new Object[0]));
            return result;
        }

        // 检查是否有正式归档或已装盒的数据
        boolean hasArchivedData = Arrays.stream(bills).anyMatch(bill ->
                EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(bill.getString("eafc_data_stauts"))
                        || EafcBaseBillConstant.BoxStatus.VAR_3.getValue().equals(bill.getString("eafc_box_status")));

        // One matching row is enough: with three rows of which one has box status VAR_3, the
        // result is 0.
        if (hasArchivedData) {
            result.put("operationCode", "0");
            result.put("operationRes", ResManager.loadKDString("存在正式归档或已装盒数据", "ArchiveRecordServiceImpl_2", "eafc-collect", new Object[0]));
        } else {
            result.put("operationCode", "1");
            result.put("operationRes", ResManager.loadKDString("不存在正式归档或已装盒数据", "ArchiveRecordServiceImpl_3", "eafc-collect", new Object[0]));
        }
        return result;
    }


    /**
     * 按单据唯一标识查询报表是否正式归档
     */
    private Map<String, Object> checkArchiveStatusByBillUniId(List<String> billIds, Map<String, Object> params) {
        // Always queries eafc_base_bill, restricted by the mandatory filters, the optional
        // account-book type and data source, and the supplied unique ids.
        List<QFilter> qFilters = new ArrayList<>();
        Map<String, Object> result = Maps.newHashMap();

        // 从请求参数取值 作为查询条件
        QFilter qFilter1 = new QFilter("eafc_business.number", "=", params.get("businessType"));
        QFilter qFilter2 = new QFilter("eafc_arcorg.number", "=", params.get("accountBookNo"));
        QFilter qFilter3 = new QFilter("eafc_period_new", "=", params.get("period"));
        qFilters.add(qFilter1);
        qFilters.add(qFilter2);
        qFilters.add(qFilter3);
        // These null checks rely on checkArchiveStatus having put the keys only for non-blank
        // values.
        if (params.get("institutionIssuesNo") != null) {
            QFilter qFilter4 = new QFilter("eafc_book_type.number", "=", params.get("institutionIssuesNo"));
            qFilters.add(qFilter4);
        }
        if (params.get("dataSource") != null) {
            QFilter qFilter5 = new QFilter("eafc_source_system", "=", params.get("dataSource"));
            qFilters.add(qFilter5);
        }

        // 从接口入参取值 作为查询条件
        QFilter qFilter6 = new QFilter("eafc_uniqueid", "in", billIds.toArray());
        // The "in" filter matches any of the ids, so one query can return several rows.
        qFilters.add(qFilter6);
        // 根据条件查询报表

        DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_data_stauts,eafc_box_status", qFilters.toArray(new QFilter[0]));
        if (bills == null || bills.length == 0) {
            result.put("operationCode", "-3");
            result.put("operationRes", ResManager.loadKDString("未查询到数据，请检查入参", "ArchiveRecordServiceImpl_1", "eafc-collect", new Object[0]));
            return result;
        }
        // Compares the row count with the list size. Three ids returning two rows gives -2, and so
        // does a list that repeats an id or holds "" alongside real ids, since those entries count
        // toward the size but match no extra row.
        if (bills.length != billIds.size()) {
            result.put("operationCode", "-2");
            result.put("operationRes", ResManager.loadKDString("存在错误的单据唯一标识,请检查billIds", "ArchiveRecordServiceImpl_4", "eafc-collect", new Object[0]));
            return result;
        }
        // 判断数据是否正式归档
        for (DynamicObject bill : bills) {
            // Returns 0 at the first row whose data status is VAR_5 or box status is VAR_3; 1 is
            // returned only after every row fails both tests.
            if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(bill.getString("eafc_data_stauts")) || EafcBaseBillConstant.BoxStatus.VAR_3.getValue().equals(bill.getString("eafc_box_status"))) {
                result.put("operationCode", "0");
                result.put("operationRes", ResManager.loadKDString("存在正式归档数据", "ArchiveRecordServiceImpl_5", "eafc-collect", new Object[0]));
                return result;
            }
        }
        result.put("operationCode", "1");
        result.put("operationRes", ResManager.loadKDString("不存在正式归档数据", "ArchiveRecordServiceImpl_6", "eafc-collect", new Object[0]));
        return result;
    }


    /**
     * 将货币编码或者名称转换为数据库的货币编码
     */
    public void setCurrency(Map<String, Object> xmlDataMap) {
        // Leaves the map untouched when the currency is absent or blank.
        if (xmlDataMap.get("currency") == null || !StringUtil.isNotBlank(xmlDataMap.get("currency").toString())) {
            return;
        }
        // The upper-cased value is matched against both the currency number and the currency name.
        String currency = xmlDataMap.get("currency").toString().toUpperCase();
        DynamicObject currencyObject = QueryServiceHelper.queryOne(
                "bd_currency",
                "id,number",
                new QFilter("number", "=", currency)
                        .or("name", "=", currency)
                        .toArray()
        );
        // When no currency matches, the original, non-upper-cased value stays in the map and is
        // used as the filter as given.
        if (null != currencyObject) {
            xmlDataMap.put("currency", currencyObject.get("number"));
        }
    }
}
