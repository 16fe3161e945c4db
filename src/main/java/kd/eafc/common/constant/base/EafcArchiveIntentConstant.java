/*
 * Holds the codes an archive intent stores for the archive kind and the operation type. Each enum
 * only wraps a string that callers read through getValue.
 */
package kd.eafc.common.constant.base;

/**
 * Values of the archive intents: the archive kind and the operation type.
 */
public class EafcArchiveIntentConstant {
    /**
     * Kind of archive an intent is registered on; same codes as the record dimension (1 volume, 2 file).
     */
    public enum ArchiveType {
        /**
         * VOLUME and FILE keep the record dimension's codes, so a value read from one can be
         * compared directly with the other.
         */
        VOLUME("1"),
        FILE("2");

        private final String value;

        ArchiveType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Operation type of an intent.
     */
    public enum OpType {
        /**
         * MGMT is the only operation type declared.
         */
        MGMT("1");

        private final String value;

        OpType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
