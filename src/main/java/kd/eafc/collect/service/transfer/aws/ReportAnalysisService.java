/*
 * Holds the bill building shared by the report types. Subclasses supply getBusinessType, and
 * getBusinessTypeEnum provides the form to create. The decoded fpy_data_tag map fills the common
 * report fields. The 期属 value is then split on '-' into a year and a period number, and the
 * business type decides whether that number becomes a month, a quarter or a half year.
 */
package kd.eafc.collect.service.transfer.aws;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @Description: 分析aws报告结果
 */
public abstract class ReportAnalysisService extends AbstractAnalysisService {

    @Override
    protected DynamicObject doAnalysis(DynamicObject file, Map<String, Object> requestParam) {
        String base64Data = file.getString("fpy_data_tag");
        if (StringUtil.isNotEmpty(base64Data)) {
            Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64Data);
            // The form id comes from the business type enum, so this one implementation serves
            // every report subclass.
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(this.getBusinessTypeEnum().getFormId());
            setCommonField(bill, requestParam);
            bill.set("eafc_uniqueid", this.getBusinessType() + MapPathQuery.getValueByPath(dataXmlMap, "ID"));
            bill.set("eafc_period", PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(dataXmlMap, "期属")));
            bill.set("eafc_period_new", PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(dataXmlMap, "期属")));
            bill.set("eafc_archivenum", MapPathQuery.getValueByPath(dataXmlMap, "档案号"));
            bill.set("eafc_type", MapPathQuery.getValueByPath(dataXmlMap, "报告类型"));
            bill.set("eafc_voucherorgname", MapPathQuery.getValueByPath(dataXmlMap, "核算单位名称"));
            bill.set("eafc_voucherorgnumber", MapPathQuery.getValueByPath(dataXmlMap, "核算单位代码"));
            bill.set("eafc_desc", MapPathQuery.getValueByPath(dataXmlMap, "报告内容描述"));
            bill.set("eafc_register", MapPathQuery.getValueByPath(dataXmlMap, "归档人"));
            bill.set("eafc_register_time", DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "归档时间")));
            bill.set("eafc_encrypt_type", getEncryptType(file.getString("fpy_encrypttype")));
            bill.set("eafc_storage_period", getStoragePeriod(file.getString("fpy_storageperiod")));
            // 期属 is expected as a year, then '-', then a period number that may carry a T, such as
            // "T08".
            String[] period = StringUtil.split(MapPathQuery.getValueByPath(dataXmlMap, "期属"), "-");
            bill.set("eafc_year", period[0]);
            // The T is removed before parsing, so "T08" gives 8.
            int month = Integer.parseInt(period[1].replace("T", ""));
            // At most one of month, quarter or half year is set, chosen by the subclass's business
            // type. Other report types get only the year.
            if (AWSTransferBusinessTypeEnum.REPORTMONTH.getAwsBusinessType().equals(this.getBusinessType())) {
                // 期数大于12时按12月处理
                bill.set("eafc_month", (Math.min(month, 12)) + "");
            } else if (AWSTransferBusinessTypeEnum.REPORTQUARTER.getAwsBusinessType().equals(this.getBusinessType())) {
                // The quarter follows month ranges: 8 is not below 7 but is below 10, so it maps
                // to quarter "3". Periods above 12 fall into quarter "4".
                bill.set("eafc_quarter", month < 4 ? "1" : month < 7 ? "2" : month < 10 ? "3" : "4");
            } else if (AWSTransferBusinessTypeEnum.REPORTHALFYEAR.getAwsBusinessType().equals(this.getBusinessType())) {
                // Periods 1 to 6 give half "1", and anything from 7 up, including periods above
                // 12, gives half "2".
                bill.set("eafc_half_year", month < 7 ? "1" : "2");
            }
            return bill;
        }
        return null;
    }
}
