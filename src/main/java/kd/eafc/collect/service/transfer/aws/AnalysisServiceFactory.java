/*
 * Hands out one analysis service per AWS business-type code. Each instance is created on first
 * request by a switch over the known codes and then reused from a thread-safe map, so every caller
 * shares the same instance for a given code.
 */
package kd.eafc.collect.service.transfer.aws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 跨境互通-AWS转档信息解析服务工厂
 */
public class AnalysisServiceFactory {

    /** 缓存服务，key：业务类型，value：服务实现 */
    private final Map<String, AnalysisService> analysisServiceMap = new ConcurrentHashMap<>();

    /**
     * 获取服务（没有，创建一个）
     *
     * @param businessType
     * @return
     */
    public AnalysisService getAnalysisServiceByBusinessType(String businessType) {
        // For an unknown code, the creator returns null, so `computeIfAbsent` stores nothing and
        // returns null. That lookup repeats on every later call with the same code. A null code
        // throws `NullPointerException`, because `ConcurrentHashMap` rejects null keys.
        return analysisServiceMap.computeIfAbsent(businessType, this::createAnalysisService);
    }


    /**
     * 创建一个
     *
     * @param businessType
     * @return
     */
    private AnalysisService createAnalysisService(String businessType) {
        // Each code maps to exactly one concrete class. Adding a business type means adding a case
        // here.
        switch (businessType) {
            case "PZ":
                return new VoucherAnalysisService();
            case "ZC":
                return new AssetscardAnalysisService();
            case "ZB.ZZ":
                return new LedgerAnalysisService();
            case "ZB.MX":
                return new SubLedgerAnalysisService();
            case "ZB.CK":
                return new JournalDepositAnalysisService();
            case "ZB.XJ":
                return new JournalCashAnalysisService();
            case "BG.YB":
                return new ReportMonthAnalysisService();
            case "BG.JB":
                return new ReportQuarterAnalysisService();
            case "BG.NB":
                return new ReportYearAnalysisService();
            case "BG.BN":
                return new ReportHalfYearAnalysisService();
            case "QT.NS":
                return new TaxReportAnalysisService();
            case "QT.YE":
                return new BankReconciliationAnalysisService();
            case "QT.DZ":
                return new BankStatementAnalysisService();
            case "ZDY":
                return new CustomBillAnalysisService();
            default:
                return null;
        }
    }
}
