/*
 * Pairs the ids of the permitted archive orgs with a default org record; callers fill it through
 * the setters and read both back.
 */
package kd.eafc.common.dto.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Archive orgs the current user may use for a form and permission item, and the org a new
 * record starts with.
 */
public class HasEafcPermOrgResult {

    /**
     * Starts as an empty list, so a result with no permitted orgs reads as empty, not null. The
     * setter stores whatever list it is given, null included.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();
    private DynamicObject defaultOrg;

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    public DynamicObject getDefaultOrg() {
        return defaultOrg;
    }

    public void setDefaultOrg(DynamicObject defaultOrg) {
        this.defaultOrg = defaultOrg;
    }
}
