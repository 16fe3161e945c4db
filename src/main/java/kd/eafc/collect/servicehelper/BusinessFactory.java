/*
 * Chooses the AbstractBusinessService for a business type code. The code is first resolved through
 * BusinessTypeConfig, and an unknown type returns null. A system type is dispatched on its code
 * string to a freshly created service, and any non-system type goes to CustomBusinessServiceImpl
 * keyed by the type's number. Each call builds a new instance and nothing is cached.
 */
package kd.eafc.collect.servicehelper;

import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.service.impl.AssetscardListServiceImpl;
import kd.eafc.collect.service.impl.AssetscardServiceImpl;
import kd.eafc.collect.service.impl.BankReconciliationServiceImpl;
import kd.eafc.collect.service.impl.BankReturnServiceImpl;
import kd.eafc.collect.service.impl.BankStatementServiceImpl;
import kd.eafc.collect.service.impl.BillServiceImpl;
import kd.eafc.collect.service.impl.CustomBusinessServiceImpl;
import kd.eafc.collect.service.impl.InvoiceServiceImpl;
import kd.eafc.collect.service.impl.JournalCashServiceImpl;
import kd.eafc.collect.service.impl.JournalDepositServiceImpl;
import kd.eafc.collect.service.impl.LedgerServiceImpl;
import kd.eafc.collect.service.impl.ReportServiceImpl;
import kd.eafc.collect.service.impl.SubLedgeServiceImpl;
import kd.eafc.collect.service.impl.TaxReportServiceImpl;
import kd.eafc.collect.service.impl.VoucherServiceImpl;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * @Description 业务工厂
 */
public class BusinessFactory {

    public static AbstractBusinessService getBusinessService(String businessType){
        BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
        //根据业务类型编码查找业务类型对象
        BusinessTypeDto businessTypeDto = businessTypeConfig.getBusinessObjByBusType(Integer.parseInt(businessType));
        if(businessTypeDto==null){
            return null;
        }
        if(businessTypeDto.isSystem()){
            // The switch tests the original string, so a code such as "08" passes the numeric
            // lookup as type 8 yet matches no case and returns null.
            switch (businessType){
                case "1":
                    return new VoucherServiceImpl();
                case "3":
                    return new BillServiceImpl();
                case "7":
                    return new AssetscardServiceImpl();
                case "8":
                    return new LedgerServiceImpl();
                case "9":
                    return new SubLedgeServiceImpl();
                // Codes 10, 11, 12 and 14 share ReportServiceImpl, which is given the code itself.
                case "10":
                case "11":
                case "12":
                case "14":
                    return new ReportServiceImpl(businessType);
                case "13":
                    return new BankReturnServiceImpl();
                case "16":
                    return new TaxReportServiceImpl();
                case "17":
                    return new JournalDepositServiceImpl();
                case "18":
                    return new JournalCashServiceImpl();
                case "19":
                    return new BankReconciliationServiceImpl();
                case "20":
                    return new BankStatementServiceImpl();
                case "25":
                    return new AssetscardListServiceImpl();
                case "99":
                    return new InvoiceServiceImpl();
                // A system type whose code is not listed here gets no service.
                default:
                    return null;
            }
        }else {
            // Non-system types are routed by the configured type's number, not by the code passed
            // in.
            return new CustomBusinessServiceImpl(businessTypeDto.getNumber());
        }
    }


}
