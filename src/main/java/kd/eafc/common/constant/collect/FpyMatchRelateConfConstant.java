/*
 * Holds the enable flag and rule type codes of a match relation setting, and the source-system
 * names that mark a relation as made by hand.
 */
package kd.eafc.common.constant.collect;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Values of the match relation settings (fpy_match_relation_conf) and of the relations they make.
 */
public class FpyMatchRelateConfConstant {

    /** Source systems of relations made by hand rather than by a matching rule. */
    public static final List<String> MANUAL_SOURCE = Collections.singletonList(
            ResManager.loadKDString("手工", "FpyMatchRelateConfConstant_0", "eafc-common"));

    /**
     * Enable flag (enable): 1 enabled.
     */
    public enum Enable {
        /**
         * The stored flag must be compared with getValue as a string, since the code is "1" and
         * not a number.
         */
        VAR_1("1");

        private final String value;

        Enable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Rule type (fpy_ruletype).
     */
    public enum FpyRuletype {
        VAR_1("1");

        private final String value;

        FpyRuletype(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
