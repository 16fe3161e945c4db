/*
 * Annual-report analysis that keeps the inherited ReportAnalysisService flow and only overrides
 * the business type, taken from REPORYEAR.
 */
package kd.eafc.collect.service.transfer.aws;

import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;

/**
 * @title：年报解析处理服务 
 */
public class ReportYearAnalysisService extends ReportAnalysisService{

	@Override
	protected String getBusinessType() {
		return AWSTransferBusinessTypeEnum.REPORYEAR.getAwsBusinessType();
	}


}
