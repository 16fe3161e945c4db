/*
 * Looks up the ids of eafc_business_type records, either by business-type code or by number. Found
 * ids for codes are cached in a static synchronized map shared by all callers, so repeat lookups
 * skip the query; the String overload parses its input and delegates to the Integer one. Lookup by
 * number always queries. Every method returns 0 when no row matches.
 */
package kd.eafc.collect.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.StringUtil;

public class EafcBusinessTypeHelper {
    /**
     * Holds only ids that were found; misses are never stored, so an unknown code is queried again
     * on each call.
     */
    private static Map<Integer,Long> businessTypeIdMap;

    static{
        businessTypeIdMap = Collections.synchronizedMap(new HashMap<>());
    }


   public static Long getBusinessTypeId(Integer businessType) {
        Long id = businessTypeIdMap.get(businessType);
        if(id != null)
        {
            return id;
        }

        // Row limit 1: only the first match is read, even if several rows share the code.
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_business_type",
                "id", new QFilter[]{new QFilter("eafc_businesstype", "=", businessType)}, null, 1);
       if(data != null && !data.isEmpty())
       {
           id = data.get(0).getLong("id");
           businessTypeIdMap.put(businessType, id);
           return id;
       }
       // 0L, not null, means not found and is never cached.
       return 0L;
    }

   public static Long getBusinessTypeId(String businessTypeStr) {
       // An empty string falls back to type 1; a non-numeric string makes Integer.valueOf throw
       // NumberFormatException.
       Integer businessType = 1;
       if(StringUtil.isNotEmpty(businessTypeStr))
       {
           businessType = Integer.valueOf(businessTypeStr);
       }
       return getBusinessTypeId(businessType);
   }

    /**
     * Not cached: each call runs a new query by number.
     */
    public static Long getBusinessTypeIdByNumber(String busNum) {
        //根据编码查找id
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_business_type",
                "id", new QFilter[]{new QFilter("number", "=", busNum)}, null, 1);
        if(data != null && !data.isEmpty())
        {
            return data.get(0).getLong("id");
        }
        return 0L;
    }
}
