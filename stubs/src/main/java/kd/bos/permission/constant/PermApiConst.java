// Stand-in of the host's permission constants.
package kd.bos.permission.constant;

public class PermApiConst {
    /** The entry of the three-role security strategy that upgraded permission items are given. */
    public static final long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
