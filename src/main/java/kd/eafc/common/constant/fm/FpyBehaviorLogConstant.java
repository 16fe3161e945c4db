/*
 * Holds the metadata type of the behaviour log entity and the stored codes of its behaviour field,
 * each paired with a display text. DT is read from the entity metadata cache when the class is
 * initialised, so the first use of any member needs the fpy_behavior_log metadata to be available.
 * getEnumByValue turns a code read from a log row back into its constant, so the row can be shown
 * as text.
 */
package kd.eafc.common.constant.fm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values of the behaviour log (fpy_behavior_log).
 */
public class FpyBehaviorLogConstant {
    /** Metadata of the fpy_behavior_log entity. */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("fpy_behavior_log");

    /**
     * Behaviour (eafc_behavior).
     */
    public enum Behavior {
        /**
         * The codes run "0" to "6" in declaration order, and the lookup below walks the constants
         * in that order.
         */
        VAR_0("0", ResManager.loadKDString("删除", "FpyBehaviorLogConstant_0", "eafc-common")),
        VAR_1("1", ResManager.loadKDString("采集", "FpyBehaviorLogConstant_1", "eafc-common")),
        VAR_2("2", ResManager.loadKDString("检测", "FpyBehaviorLogConstant_2", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("关联", "FpyBehaviorLogConstant_3", "eafc-common")),
        VAR_4("4", ResManager.loadKDString("组卷", "FpyBehaviorLogConstant_4", "eafc-common")),
        VAR_5("5", ResManager.loadKDString("归档检测", "FpyBehaviorLogConstant_5", "eafc-common")),
        VAR_6("6", ResManager.loadKDString("归档", "FpyBehaviorLogConstant_6", "eafc-common"));

        private final String value;
        private final String name;

        Behavior(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The constant whose value equals the given one, or null. */
        public static Behavior getEnumByValue(String value) {
            for (Behavior item : values()) {
                // Codes are compared exactly, so "01" or " 1" match nothing, and a code that
                // matches no constant gives null.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
