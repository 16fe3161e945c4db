/*
 * Monthly-report analysis that keeps the inherited ReportAnalysisService flow and only overrides
 * the business type, taken from REPORTMONTH.
 */
package kd.eafc.collect.service.transfer.aws;

import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;

/**
 * @title：月报解析处理 
 */
public class ReportMonthAnalysisService extends ReportAnalysisService{


	@Override
	protected String getBusinessType() {
		return AWSTransferBusinessTypeEnum.REPORTMONTH.getAwsBusinessType();
	}



}
