/*
 * Selects the half-year report type, so the shared report analysis sets only eafc_half_year from
 * the period.
 */
package kd.eafc.collect.service.transfer.aws;

import kd.eafc.common.enums.AWSTransferBusinessTypeEnum;

/**
 * @Description: 分析aws报告结果
 */
public class ReportHalfYearAnalysisService extends ReportAnalysisService {

    @Override
    protected String getBusinessType() {
        return AWSTransferBusinessTypeEnum.REPORTHALFYEAR.getAwsBusinessType();
    }
}
