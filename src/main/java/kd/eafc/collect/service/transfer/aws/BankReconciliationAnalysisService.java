/*
 * Builds a bank-balance reconciliation bill from the transfer record's base64-serialized XML map,
 * mirroring the asset-card flow. The shared fields come first. Then the account, every balance and
 * adjustment amount, the remark and the currency are read from the XML by key. The encryption type
 * and storage period come from the transfer record's own fields. The base class then adds
 * attachments, saves the bill and logs the result.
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
 * 跨境互通-AWS转档信息解析服务-银行存款余额调节表
 */
public class BankReconciliationAnalysisService extends AbstractAnalysisService {

    @Override
    protected DynamicObject doAnalysis(DynamicObject file, Map<String, Object> map) {
        String base64Data = file.getString("fpy_data_tag");
        // With an empty data tag this method returns null instead of a bill.
        if (StringUtil.isNotEmpty(base64Data)) {

            Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64Data);

            // The entity name is used exactly as written here. Its fields must match the keys set
            // below.
            DynamicObject reconciliation = BusinessDataServiceHelper.newDynamicObject("eafc_bank_reconciliatio");
            setCommonField(reconciliation, map);

            // The unique id is the AWS business-type code followed by the XML `ID`, and the base
            // class checks it for duplicates before saving.
            reconciliation.set("eafc_uniqueid", getBusinessType() + MapPathQuery.getValueByPath(dataXmlMap, "ID"));                                      // 唯一编码（业务类型 + XML数据里的ID）
            reconciliation.set("eafc_period", PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(dataXmlMap, "期属")));                                 // 期间
            reconciliation.set("eafc_period_new", PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(dataXmlMap, "期属")));                            // 期间(新)
            reconciliation.set("eafc_archivenum", MapPathQuery.getValueByPath(dataXmlMap, "档案号"));                                                     // 档案号
            reconciliation.set("eafc_bank_account", MapPathQuery.getValueByPath(dataXmlMap, "银行账号"));                                                 // 银行账号
            // Every amount goes through `strToDouble`, so a blank or unparseable amount is stored
            // as 0.0, and "1,200.00" is stored as 1200.0 under comma grouping.
            reconciliation.set("eafc_journal_balance", strToDouble(MapPathQuery.getValueByPath(dataXmlMap, "银行日记账余额")));                            // 银行日记账余额
            reconciliation.set("eafc_statement_balance", strToDouble(MapPathQuery.getValueByPath(dataXmlMap, "银行对账单余额")));                          // 银行对账单余额
            // Two additions and two subtractions are read separately, with names following the
            // bank/company received-or-paid split.
            reconciliation.set("eafc_add_bank_receive", strToDouble(MapPathQuery.getValueByPath(dataXmlMap, "银行已收企业未收")));                         // 加：银行已收企业未收
            reconciliation.set("eafc_add_business_receive", strToDouble(MapPathQuery.getValueByPath(dataXmlMap, "银行未收企业已收")));                      // 加：银行未收企业已收
            reconciliation.set("eafc_sub_bank_pay", strToDouble(MapPathQuery.getValueByPath(dataXmlMap, "银行已付企业未付")));                              // 减：银行已付企业未付
            reconciliation.set("eafc_sub_business_pay", strToDouble(MapPathQuery.getValueByPath(dataXmlMap, "企业已付银行未付")));                         // 减：企业已付银行未付
            // The adjusted balances are taken as given in the XML. They are not computed from the
            // journal or statement balances and the four adjustments.
            reconciliation.set("eafc_bank_balance", strToDouble(MapPathQuery.getValueByPath(dataXmlMap, "调整后银行日记账余额")));                            // 调整后银行日记账余额
            reconciliation.set("eafc_business_balance", strToDouble(MapPathQuery.getValueByPath(dataXmlMap, "调整后银行对账单余额")));                       // 调整后银行对账单余额
            reconciliation.set("eafc_desc", MapPathQuery.getValueByPath(dataXmlMap, "备注"));                                                              // 备注
            // Holds the currency row found by upper-cased code or name, or null when the input is
            // blank.
            reconciliation.set("eafc_currency", getCurrency(MapPathQuery.getValueByPath(dataXmlMap, "币种")));                                            // 币种
            reconciliation.set("eafc_register", MapPathQuery.getValueByPath(dataXmlMap, "归档人"));                                                         // 归档人
            reconciliation.set("eafc_register_time", DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "归档时间")));                             // 归档时间
            // These map the record's classification and retention labels to codes, and they give
            // "" for labels they do not recognise.
            reconciliation.set("eafc_encrypt_type", getEncryptType(file.getString("fpy_encrypttype")));                                                     // 加密类型
            reconciliation.set("eafc_storage_period", getStoragePeriod(file.getString("fpy_storageperiod")));                                               // 保存期限
            return reconciliation;
        }
        return null;
    }

    @Override
    protected String getBusinessType() {
        // This code selects both the enum entry and the unique-id prefix.
        return AWSTransferBusinessTypeEnum.BANKRECONCILIATION.getAwsBusinessType();
    }
}
