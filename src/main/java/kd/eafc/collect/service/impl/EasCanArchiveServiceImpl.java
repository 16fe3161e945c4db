/*
 * Asks a remote EAS service whether the bills linked to the given volumes may be archived. Bills
 * are grouped by archive org number, business type and period, and each group becomes one request
 * entry with a sequence number. Report business types 10, 11, 14 and 12 also send their distinct
 * currency and report type pairs. The method returns null on a service error, an unexpected status
 * or any exception, an empty array for status "0", and otherwise the returned entries that match a
 * request seq and are not in status "0".
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.service.CanArchivedService;
import kd.eafc.common.util.EasApiUtil;
import kd.eafc.common.util.StringUtil;

public class EasCanArchiveServiceImpl implements CanArchivedService {
    private static Log logger = LogFactory.getLog(EasCanArchiveServiceImpl.class);

    @Override
    public JSONArray isCanArchived(List<Object> volumeIds) {
        try {
            JSONArray resultArray = new JSONArray();
            QFilter filterFile = new QFilter("eafc_volume_relationid", "in", volumeIds);
            DynamicObjectCollection files =
                    QueryServiceHelper.query("eafc_base_bill", "id,eafc_arcorg.name,eafc_arcorg.number,eafc_period_new,eafc_business.eafc_businesstype", filterFile.toArray());
            // Group key is org number, business type and period joined by "-", e.g. org A, type
            // 10, period P gives "A-10-P".
            Map<String, List<DynamicObject>> fileMap = files.stream().collect(Collectors.groupingBy(file -> file.get("eafc_arcorg.number") + "-" + file.get("eafc_business.eafc_businesstype") + "-"
                    + file.get("eafc_period_new")));
            JSONArray dataJsonArray = new JSONArray();
            JSONArray dataReqArray = new JSONArray();
            // A counter object is needed because the lambda cannot reassign a local; groups get
            // seq 1, 2, 3 in map iteration order.
            AtomicInteger i = new AtomicInteger();
            fileMap.forEach((key, value) -> {
                JSONObject questData = createRequestData(value, i.incrementAndGet());
                dataJsonArray.add(questData);
            });
            // The whole entry list is sent as the single element of an outer array.
            dataReqArray.add(dataJsonArray);
            JSONObject response = getIsCanArchived(dataReqArray);
            // Any non-zero errCode or missing data yields null rather than an empty result.
            if (null == response || !(0L == response.getLong("errCode")) || null == response.getString("data")) {
                return null;
            }
            JSONObject dataStr = JSONObject.parseObject(response.getString("data"));
            JSONObject result = JSONObject.parseObject(dataStr.getString("result"));
            String status = result.getString("status");
            // Status "0" means nothing was rejected, so an empty array is returned.
            if ("0".equals(status)) {
                return resultArray;
            }
            // 批量返回正确返回提示信息、错误返回错误信息 ,给用户的返回值
            if (null == result.getString("data") || !("2".equals(status) || "1".equals(status))) {
                return null;
            }
            JSONArray errorDatas = JSONArray.parseArray(result.getString("data"));
            errorDatas.forEach(errorData -> {
                JSONObject errorDataJson = (JSONObject) JSON.toJSON(errorData);
                dataJsonArray.forEach(requestData -> {
                    JSONObject requestDataJson = (JSONObject) JSON.toJSON(requestData);
                    // Entries are kept only when their seq matches a request and their status is
                    // not "0"; seqs are unique, so each entry is added at most once.
                    if (requestDataJson.getString("seq").equals(errorDataJson.getString("seq")) && !"0".equals(errorDataJson.getString("status"))) {
                        resultArray.add(errorDataJson);
                    }
                });
            });
            return resultArray;
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Org, period and business type come from the first bill of the group, since all bills in a
     * group share the key; empty values are left out of the entry.
     */
    private JSONObject createRequestData(List<DynamicObject> value, int i) {
        JSONObject data = new JSONObject();
        data.put("seq", i + "");
        if (StringUtil.isNotEmpty(value.get(0).get("eafc_arcorg.number"))) {
            data.put("orgNo", value.get(0).get("eafc_arcorg.number"));
        }
        if (StringUtil.isNotEmpty(value.get(0).get("eafc_arcorg.name"))) {
            data.put("orgName", value.get(0).get("eafc_arcorg.name"));
        }
        if (StringUtil.isNotEmpty(value.get(0).get("eafc_period_new"))) {
            // Strips "-", "T" and the localized year and period markers, leaving only the digits
            // of the period.
            data.put("period", value.get(0).getString("eafc_period_new").replace("-", "").replace("T", "")
                    .replace(ResManager.loadKDString("年", "EasCanArchiveServiceImpl_0", "eafc-collect"), "")
                    .replace(ResManager.loadKDString("期", "EasCanArchiveServiceImpl_1", "eafc-collect"), ""));
        }
        if (StringUtil.isNotEmpty(value.get(0).get("eafc_business.eafc_businesstype"))) {
            data.put("businessType", value.get(0).get("eafc_business.eafc_businesstype") + "");
        }
        // A missing business type becomes "" and takes the default branch, so no report pairs are
        // added.
        switch (Objects.toString(data.getString("businessType"), "")) {
            case "10":
                reportTypeCurrency(data, value, "eafc_report_month");
                break;
            case "11":
                reportTypeCurrency(data, value, "eafc_report_quarter");
                break;
            case "14":
                reportTypeCurrency(data, value, "eafc_report_half_year");
                break;
            case "12":
                reportTypeCurrency(data, value, "eafc_report_year");
                break;
            default:
        }
        return data;
    }

    /**
     * Queries the report entity with the bills' own ids and keeps one entry per distinct currency
     * name and report type pair.
     */
    private void reportTypeCurrency(JSONObject data, List<DynamicObject> value, String entityName) {
        List<Long> billIds = value.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        QFilter filterFile = new QFilter("id", "in", billIds);
        DynamicObjectCollection reports = QueryServiceHelper.query(entityName, "id,eafc_currency.name,eafc_type", filterFile.toArray());
        Map<String, List<DynamicObject>> fileMap = reports.stream().collect(Collectors.groupingBy(file -> file.get("eafc_currency.name") + "-" + file.get("eafc_type")));
        JSONArray reportJsons = new JSONArray();
        fileMap.forEach((key, list) -> {
            DynamicObject report = list.get(0);
            JSONObject reportJson = new JSONObject();
            reportJson.put("currency", report.get("eafc_currency.name"));
            reportJson.put("reportType", report.get("eafc_type"));
            reportJsons.add(reportJson);
        });
        data.put("reportTypeCurrency", reportJsons);
    }

    /**
     * 查询归档完成状态
     */
    private JSONObject getIsCanArchived(JSONArray data) {
        JSONObject requestData = new JSONObject();
        // The remote operation name; the caller reads errCode and data from the reply.
        requestData.put("api", "ElrecOpenAPIFacade-getArchiveCompleteStatue");
        requestData.put("data", data);
        return EasApiUtil.getEasData(requestData);
    }
}
