/*
 * Holds the bill-status and operation-type codes of the formal archive application, plus its
 * entity metadata, which is loaded once when the class is first used.
 */
package kd.eafc.common.constant.collect;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values of the formal archive and reverse archive applications.
 */
public class EafcFormalArchiveConstant {
    /** Metadata of the fpy_formal_archive entity. */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("fpy_formal_archive");

    /**
     * Bill status: A to submit, B to audit, C audited.
     */
    public enum Billstatus {
        /**
         * The three bill states follow the application from submission through audit; stored
         * values are compared with the letter from getValue.
         */
        VAR_A("A"),
        VAR_B("B"),
        VAR_C("C");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Operation type (optype): A archive, B reverse archive.
     */
    public enum OpType {
        /**
         * These letters coincide with Billstatus codes but belong to a different field, so a
         * getValue string from one enum must not be compared with the other field.
         */
        VAR_A("A"),
        VAR_B("B");

        private final String value;

        OpType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
