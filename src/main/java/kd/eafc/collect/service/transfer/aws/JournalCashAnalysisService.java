/*
 * Builds an eafc_journal_cash bill from one transferred AWS file record. The Base64-serialized map
 * in fpy_data_tag is decoded, setCommonField fills the shared fields from requestParam, and values
 * looked up by label in the map fill the account, accounting unit, subject, currency, period and
 * archive data. Encryption type and storage period are read from the file record rather than the
 * decoded map.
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
 * @Description: 分析aws库存现金日记账结果
 */
public class JournalCashAnalysisService extends AbstractAnalysisService {

    @Override
    protected DynamicObject doAnalysis(DynamicObject file, Map<String, Object> requestParam) {
        String base64Data = file.getString("fpy_data_tag");
        // With an empty data tag, no bill is created and null is returned.
        if (StringUtil.isNotEmpty(base64Data)) {
            Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64Data);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eafc_journal_cash");
            setCommonField(bill, requestParam);
            // The unique id is getBusinessType followed by the AWS ID, so records with equal IDs
            // under other business types stay distinct.
            bill.set("eafc_uniqueid", this.getBusinessType() + MapPathQuery.getValueByPath(dataXmlMap, "ID"));
            // 期属 is read twice and formatted once for each period field.
            bill.set("eafc_period", PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(dataXmlMap, "期属")));
            bill.set("eafc_period_new", PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(dataXmlMap, "期属")));
            bill.set("eafc_archivenum", MapPathQuery.getValueByPath(dataXmlMap, "档案号"));
            bill.set("eafc_bank_account", MapPathQuery.getValueByPath(dataXmlMap, "银行账号"));
            bill.set("eafc_voucherorgname", MapPathQuery.getValueByPath(dataXmlMap, "核算单位名称"));
            bill.set("eafc_voucherorgnumber", MapPathQuery.getValueByPath(dataXmlMap, "核算单位代码"));
            bill.set("eafc_subjcode", MapPathQuery.getValueByPath(dataXmlMap, "科目代码"));
            bill.set("eafc_subjname", MapPathQuery.getValueByPath(dataXmlMap, "科目名称"));
            bill.set("eafc_desc", MapPathQuery.getValueByPath(dataXmlMap, "备注"));
            // Currency, encryption type and storage period pass through inherited converters, and
            // the archive time is parsed to a date. All other values are stored as the looked-up
            // strings.
            bill.set("eafc_currency", getCurrency(MapPathQuery.getValueByPath(dataXmlMap, "币种")));
            bill.set("eafc_register", MapPathQuery.getValueByPath(dataXmlMap, "归档人"));
            bill.set("eafc_register_time", DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "归档时间")));
            bill.set("eafc_encrypt_type", getEncryptType(file.getString("fpy_encrypttype")));
            bill.set("eafc_storage_period", getStoragePeriod(file.getString("fpy_storageperiod")));
            return bill;
        }
        return null;
    }

    @Override
    protected String getBusinessType() {
        return AWSTransferBusinessTypeEnum.JOURNALCASH.getAwsBusinessType();
    }
}
