/*
 * Turns one transferred file record into a new eafc_subledger entity. The Base64 value of
 * fpy_data_tag is deserialized into a map, and MapPathQuery reads each field from that map by
 * path. The encrypt type and storage period come from the file record itself. The inherited
 * setCommonField fills the shared columns from the caller's map, and getBusinessType supplies the
 * SUBLEDGER prefix for the unique id.
 */
package kd.eafc.collect.service.transfer.aws;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.util.MapPathQuery;
import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @title：明细账解析处理服务
 */
public class SubLedgerAnalysisService extends AbstractAnalysisService{

	private static final Log LOGGER = LogFactory.getLog(LedgerAnalysisService.class);

	@Override
	protected DynamicObject doAnalysis(DynamicObject file, Map<String, Object> map) {
		//解析data-xml
		String base64Data = file.getString("fpy_data_tag");
		// A blank data tag builds nothing and returns null, so callers must handle a null result.
		if(StringUtil.isNotEmpty(base64Data)){
			Map<String, Object> dataXmlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(base64Data);
			//明细账档案主表
			DynamicObject subLedger = BusinessDataServiceHelper.newDynamicObject("eafc_subledger");
			setCommonField(subLedger, map);
			//主键**数据包xml的ID（必填）
			subLedger.set("eafc_uniqueid",getBusinessType()+MapPathQuery.getValueByPath(dataXmlMap, "ID"));
			//期属（必填）
			subLedger.set("eafc_period",PeriodUtils.formatPeriod(MapPathQuery.getValueByPath(dataXmlMap, "\u671f\u5c5e")));
			// The same data-xml period value feeds both period columns, once through formatPeriod
			// and once through formatPeriodNew.
			subLedger.set("eafc_period_new",PeriodUtils.formatPeriodNew(MapPathQuery.getValueByPath(dataXmlMap, "\u671f\u5c5e")));
			//档案号（必填）
			subLedger.set("eafc_archivenum",MapPathQuery.getValueByPath(dataXmlMap, "\u6863\u6848\u53f7"));
			//核算单位名称（必填）
			subLedger.set("eafc_voucherorgname", MapPathQuery.getValueByPath(dataXmlMap, "\u6838\u7b97\u5355\u4f4d\u540d\u79f0"));
			//明细账 核算单位代码 / 凭证核算单位代码
			subLedger.set("eafc_voucherorgnumber",MapPathQuery.getValueByPath(dataXmlMap, "\u6838\u7b97\u5355\u4f4d\u4ee3\u7801"));

			//币种
			subLedger.set("eafc_currency",getCurrency(MapPathQuery.getValueByPath(dataXmlMap, "\u5e01\u79cd")));
			//归档人
			subLedger.set("eafc_register",MapPathQuery.getValueByPath(dataXmlMap, "\u5f52\u6863\u4eba"));
			//归档时间
			subLedger.set("eafc_register_time",DateUtils.parseDate(MapPathQuery.getValueByPath(dataXmlMap, "\u5f52\u6863\u65f6\u95f4")));
			//加密类型
			subLedger.set("eafc_encrypt_type",getEncryptType(file.getString("fpy_encrypttype")));
			//保管期限
			subLedger.set("eafc_storage_period",getStoragePeriod(file.getString("fpy_storageperiod")));
			return subLedger;
		}
		return null;

	}

	@Override
	protected String getBusinessType() {
		return AWSTransferBusinessTypeEnum.SUBLEDGER.getAwsBusinessType();
	}


}
