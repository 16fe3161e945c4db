/*
 * Holds the two operation codes a volume operation log stores, save and delete, each read as a
 * string through getValue.
 */
package kd.eafc.common.constant.collect;

/**
 * Values of the volume operation log (fpy_volume_operation).
 */
public class FpyVolumeOperateConstant {
    /**
     * Operation type: 1 save, 2 delete.
     */
    public enum FpyOperationType {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        FpyOperationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
