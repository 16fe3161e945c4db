/*
 * Carries the four keys a volume number is drawn from, filled through setters and read back by
 * whatever builds the number. All four fields are object types, so a key left unset reads as null,
 * not 0, and callers must check before unboxing the ids.
 */
package kd.eafc.common.dto.category;

import java.util.Date;

/**
 * Where a volume number is drawn from: archive org, book type, business type and year.
 */
public class VolumeGenDto {

    private Long orgId;
    private Long bookTypeId;
    private Long businessId;
    private Date year;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public Date getYear() {
        return year;
    }

    public void setYear(Date year) {
        this.year = year;
    }
}
