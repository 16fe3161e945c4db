/*
 * Quarterly-report analysis that keeps the inherited ReportAnalysisService flow and only overrides
 * the business type, taken from REPORTQUARTER.
 */
package kd.eafc.collect.service.transfer.aws;

import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;

/**
 * @title：季报解析处理服务
 */
public class ReportQuarterAnalysisService extends ReportAnalysisService{

	@Override
	protected String getBusinessType() {
		return AWSTransferBusinessTypeEnum.REPORTQUARTER.getAwsBusinessType();
	}

}
