/*
 * Holds one business type as read from eafc_business_type, including its id as text and the form
 * its records live in. BusinessTypeConfig fills it field by field and fills the relation numbers
 * only for the voucher type PZ; for every other type they stay an empty list. In that config, the
 * system flag is what separates built-in types from user types.
 */
package kd.eafc.common.dto.category;

import java.util.ArrayList;
import java.util.List;

/**
 * A business type (eafc_business_type): its number and code, the form its records are kept in,
 * and the layouts and template used for it.
 */
public class BusinessTypeDto {

    /** Primary key, as text. */
    private String id;
    private String number;
    private String name;
    /** Business type code (eafc_businesstype); 500 and above are custom types. */
    private int businessType;
    /** Code used in archive paths (eafc_businesscode). */
    private String businessCode;
    /** Form id of the records (eafc_billid). */
    private String formId;
    /** Built into the product (eafc_fis_system) rather than defined by a user. */
    private boolean system;
    /**
     * These three are read as text from the fpy_layout_file, fpy_layout_volume and fpy_im_template
     * fields.
     */
    private String layoutFile;
    private String layoutVolume;
    private String imTemplate;
    /** Numbers of the business types whose records hang under records of this type. */
    private List<String> relationBusNums = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBusinessType() {
        return businessType;
    }

    /**
     * Set from row.getInt and compared with == by the config's lookups.
     */
    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getLayoutFile() {
        return layoutFile;
    }

    public void setLayoutFile(String layoutFile) {
        this.layoutFile = layoutFile;
    }

    public String getLayoutVolume() {
        return layoutVolume;
    }

    public void setLayoutVolume(String layoutVolume) {
        this.layoutVolume = layoutVolume;
    }

    public String getImTemplate() {
        return imTemplate;
    }

    public void setImTemplate(String imTemplate) {
        this.imTemplate = imTemplate;
    }

    public List<String> getRelationBusNums() {
        return relationBusNums;
    }

    /**
     * BusinessTypeConfig passes a newly collected list of custom numbers here, so changing it
     * later does not affect that config's type list.
     */
    public void setRelationBusNums(List<String> relationBusNums) {
        this.relationBusNums = relationBusNums;
    }
}
