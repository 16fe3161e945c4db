/*
 * Pairs each way of organising paper documents with its stored code, returned by getValue, and its
 * display text, returned by getName. BOXING is stored as "1" and UNBIND_BOX_NUMBER as "2". The
 * text is loaded once, when the enum is initialised.
 */
package kd.eafc.common.constant.store;

import kd.bos.dataentity.resource.ResManager;

/**
 * How paper documents were organised, as written to the paper document log.
 */
public enum OrganizationWayEnum {
    BOXING("1", ResManager.loadKDString("装盒", "OrganizationWayEnum_0", "eafc-common")),
    UNBIND_BOX_NUMBER("2", ResManager.loadKDString("解绑盒号", "OrganizationWayEnum_1", "eafc-common"));

    private final String value;
    private final String name;

    OrganizationWayEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
