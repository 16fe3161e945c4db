/*
 * Builds a new eafc_tax_declaration entity from one transferred file record. The Base64
 * fpy_data_tag is deserialized into a map, and each tax field is read from that map by path. Date
 * fields pass through DateUtils.parseDate. The encrypt type and storage period come from the file
 * record through the inherited getEncryptType and getStoragePeriod, while setCommonField fills the
 * shared columns from the caller's map.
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
 * @title：报税解析处理服务
 */
public class TaxReportAnalysisService extends AbstractAnalysisService{


	@Override
	protected DynamicObject doAnalysis(DynamicObject file, Map<String, Object> map) {
		//解析data-xml
		String base64Data = file.getString("fpy_data_tag");
		// Without a data tag no entity is created and null is returned.
		if(StringUtil.isNotEmpty(base64Data)){
			Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64Data);
			//报税档案主表
			DynamicObject taxReport = BusinessDataServiceHelper.newDynamicObject("eafc_tax_declaration");
			setCommonField(taxReport, map);
			//主键**数据包xml的ID（必填）
			taxReport.set("eafc_uniqueid",getBusinessType()+MapPathQuery.getValueByPath(dataXmlMap, "ID"));
			//期属（必填）
			taxReport.set("eafc_period",PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(dataXmlMap, "\u671f\u5c5e")));
			// Both period columns derive from one data-xml value, each through its own PeriodUtils
			// format routine.
			taxReport.set("eafc_period_new",PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(dataXmlMap, "\u671f\u5c5e")));
			//档案号（必填）
			taxReport.set("eafc_archivenum",MapPathQuery.getValueByPath(dataXmlMap, "\u6863\u6848\u53f7"));
			//申报表类型
			taxReport.set("eafc_type", MapPathQuery.getValueByPath(dataXmlMap, "\u7533\u62a5\u8868\u7c7b\u578b"));
			//税种
			taxReport.set("eafc_tax_type", MapPathQuery.getValueByPath(dataXmlMap, "\u7a0e\u79cd"));
			//税种代码
			taxReport.set("eafc_tax_code", MapPathQuery.getValueByPath(dataXmlMap, "\u7a0e\u79cd\u4ee3\u7801"));
			//税种名称
			taxReport.set("eafc_tax_name",MapPathQuery.getValueByPath(dataXmlMap, "\u7a0e\u79cd\u540d\u79f0"));
			//业务日期
			taxReport.set("eafc_business_date",DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "\u4e1a\u52a1\u65e5\u671f")));
			//核算单位名称（必填）
			taxReport.set("eafc_voucherorgname", MapPathQuery.getValueByPath(dataXmlMap, "\u6838\u7b97\u5355\u4f4d\u540d\u79f0"));
			//核算单位代码
			taxReport.set("eafc_voucherorgnumber",MapPathQuery.getValueByPath(dataXmlMap, "\u6838\u7b97\u5355\u4f4d\u4ee3\u7801"));
			//备注
			taxReport.set("eafc_desc", MapPathQuery.getValueByPath(dataXmlMap, "\u5907\u6ce8"));
			//归档人
			taxReport.set("eafc_register",MapPathQuery.getValueByPath(dataXmlMap, "\u5f52\u6863\u4eba"));
			//归档时间
			taxReport.set("eafc_register_time",DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "\u5f52\u6863\u65f6\u95f4")));
			//加密类型
			taxReport.set("eafc_encrypt_type",getEncryptType(file.getString("fpy_encrypttype")));
			//保管期限
			taxReport.set("eafc_storage_period",getStoragePeriod(file.getString("fpy_storageperiod")));
			return taxReport;
		}
		return null;
	}

	@Override
	protected String getBusinessType() {
		return AWSTransferBusinessTypeEnum.TAXDECLARATION.getAwsBusinessType();
	}

}
