package kd.eafc.common.constant.collect;

/**
 * Links at which the four-property inspection runs.
 */
public class InspectConstant {

    /** Inspection when the data is received. */
    public static final Integer INSPECT_LINK_RECEIVE = 1;

    /** Inspection when the data is archived. */
    public static final Integer INSPECT_LINK_ARCHIVE = 2;
}
