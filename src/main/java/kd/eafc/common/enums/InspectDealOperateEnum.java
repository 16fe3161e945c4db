/*
 * Enumerates the deal ids. The getters derive the deal id and the inspect item from the constant
 * name alone. Enum constants are single shared instances, so a dealStep set on a constant is seen
 * by every later reader of that constant.
 */
package kd.eafc.common.enums;

/**
 * Handling of one outcome of an inspect item. The name is the deal id stored in a result's
 * "deal" and in eafc_manual_items (JS2_7_2); the lower-case part before the last "_" is the
 * inspect item (GD3_4_0 -> "gd3_4"), the id the inspect schemas and CompletenessInspect use.
 */
public enum InspectDealOperateEnum {
    JS1_1_0, JS1_1_1,
    JS1_2_0, JS1_2_1,
    JS1_3_0, JS1_3_1,
    JS1_4_0, JS1_4_1,
    JS2_3_0, JS2_3_1,
    JS2_4_0, JS2_4_1,
    JS2_7_0, JS2_7_1, JS2_7_2, JS2_7_3,
    JS2_8_0, JS2_8_1, JS2_8_4, JS2_8_5,
    JS2_11_0, JS2_11_1,
    JS3_2_0, JS3_2_1,
    JS3_3_1,
    JS3_8_0, JS3_8_1,
    JS4_2_0, JS4_2_1,
    GDJ3_4_0, GDJ3_4_1,
    GD2_11_0,
    GD3_4_0;

    /** Steps the user is told to take; set by the inspection that found the fault. */
    private String dealStep;

    public String getInspectId() {
        return name();
    }

    public String getInspectItem() {
        // Cuts at the last underscore and lower-cases, so JS2_7_2 gives js2_7 and GDJ3_4_1 gives
        // gdj3_4.
        return name().substring(0, name().lastIndexOf('_')).toLowerCase();
    }

    public void setDealStep(String dealStep) {
        this.dealStep = dealStep;
    }
}
