/*
 * Reads every business type once, in the constructor, into a list of BusinessTypeDto sorted by
 * number. It then answers lookups by number or by type code from that list without further
 * queries. While building the list, it gives the voucher type PZ the numbers of all non-system
 * types as its relation types. Every instance is a fresh snapshot, so later changes to
 * eafc_business_type are seen only by a new instance.
 */
package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

/**
 * The business types (eafc_business_type) as they stand when the config is built. Custom
 * (non-system) types are the ones related to vouchers: they are the relation types of PZ.
 */
public class BusinessTypeConfig {

    private static final String FIELDS = "id,number,name,eafc_businesstype,eafc_businesscode,eafc_billid,"
            + "eafc_fis_system,fpy_layout_file,fpy_layout_volume,fpy_im_template";

    private final List<BusinessTypeDto> businessDtoList = new ArrayList<>();

    public BusinessTypeConfig() {
        // There is no filter, so all types are read, ordered by number; that order decides which
        // type the first-match lookups below return.
        for (DynamicObject row : QueryServiceHelper.query("eafc_business_type", FIELDS, new QFilter[0], "number")) {
            BusinessTypeDto dto = new BusinessTypeDto();
            dto.setId(row.getString("id"));
            dto.setNumber(row.getString("number"));
            dto.setName(row.getString("name"));
            dto.setBusinessType(row.getInt("eafc_businesstype"));
            dto.setBusinessCode(row.getString("eafc_businesscode"));
            dto.setFormId(row.getString("eafc_billid"));
            dto.setSystem(row.getBoolean("eafc_fis_system"));
            dto.setLayoutFile(row.getString("fpy_layout_file"));
            dto.setLayoutVolume(row.getString("fpy_layout_volume"));
            dto.setImTemplate(row.getString("fpy_im_template"));
            businessDtoList.add(dto);
        }
        // This runs after the loop so the custom list covers every type. If no type has the number
        // PZ, no relation list is set anywhere.
        BusinessTypeDto voucher = getBusinessObjByBusNum("PZ");
        if (voucher != null) {
            voucher.setRelationBusNums(getCustomBusNumList());
        }
    }

    /**
     * Looks a type up by number in the business types as they stand now.
     */
    public static BusinessTypeDto getBusinessObjCacheByBusNum(String busNum) {
        // Builds a whole new config on every call, so each lookup reads all the business types
        // again.
        return new BusinessTypeConfig().getBusinessObjByBusNum(busNum);
    }

    public List<BusinessTypeDto> getBusinessDtoList() {
        return businessDtoList;
    }

    public BusinessTypeDto getBusinessObjByBusNum(String busNum) {
        // A null number, or one that matches no type, gives null; the number check skips types
        // stored without a number.
        return businessDtoList.stream().filter(dto -> dto.getNumber() != null && dto.getNumber().equals(busNum))
                .findFirst().orElse(null);
    }

    public BusinessTypeDto getBusinessObjByBusType(int businessType) {
        // When several types share a code, the first one in number order is returned.
        return businessDtoList.stream().filter(dto -> dto.getBusinessType() == businessType).findFirst().orElse(null);
    }

    /**
     * @return whether the type with this number has this business type code
     */
    public boolean isMatch(int businessType, String busNum) {
        BusinessTypeDto dto = getBusinessObjByBusNum(busNum);
        return dto != null && dto.getBusinessType() == businessType;
    }

    /**
     * @return numbers of the types defined by users
     */
    public List<String> getCustomBusNumList() {
        return businessDtoList.stream().filter(dto -> !dto.isSystem()).map(BusinessTypeDto::getNumber)
                .collect(Collectors.toList());
    }

    /**
     * @return a new map of type number to form id, which the caller may change
     */
    public Map<String, String> getEntityMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (BusinessTypeDto dto : businessDtoList) {
            // A number seen twice keeps its first position in the map but takes the later form id.
            map.put(dto.getNumber(), dto.getFormId());
        }
        return map;
    }
}
