/*
 * Maps an archiving business type code to its service. Only code "1" yields a new
 * ArcVoucherServiceImpl; every other code, including null, returns null.
 */
package kd.eafc.collect.servicehelper;

import kd.eafc.collect.service.AbstractArcBusinessService;
import kd.eafc.collect.service.impl.ArcVoucherServiceImpl;

/**
 * @Description 归档业务工厂
 */
public class ArchiveBusinessFactory {

        public static AbstractArcBusinessService getBusinessService(String businessType){
            if("1".equals(businessType)){
                return new ArcVoucherServiceImpl();
            }else {
                return null;
            }
        }


}
