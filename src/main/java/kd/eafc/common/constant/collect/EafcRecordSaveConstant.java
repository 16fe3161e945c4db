/*
 * Holds the codes an archive record stores for its status, dimension, line type and each
 * inspection result, with its entity metadata loaded once on first use of the class. Status and
 * Dimension also map a stored code back to its constant through getEnumByValue. That method is a
 * linear scan that yields null for an unknown or null code; the other enums only hand codes out.
 */
package kd.eafc.common.constant.collect;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values of the archive record (eafc_record_save).
 */
public class EafcRecordSaveConstant {
    /** Metadata of the eafc_record_save entity. */
    public static final DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_record_save");

    /**
     * Status (eafc_status).
     */
    public enum Status {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3"),
        VAR_4("4"),
        VAR_5("5"),
        VAR_6("6");

        /**
         * Code as stored in eafc_status; never null, since every constant passes a literal, which
         * lets getEnumByValue call equals on it.
         */
        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The constant whose value equals the given one, or null. */
        public static Status getEnumByValue(String value) {
            // values() returns a fresh array on each call, so every lookup scans all six
            // constants.
            for (Status item : values()) {
                // The constant's value is the receiver of equals, so a null argument simply never
                // matches. For example, "4" gives VAR_4 and "7" gives null.
                if (item.value.equals(value)) {
                    return item;
                }
            }
            // Callers must null-check the result before calling getValue on it.
            return null;
        }
    }

    /**
     * Dimension (eafc_dimension): 1 by volume, 2 by file.
     */
    public enum Dimension {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        Dimension(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The constant whose value equals the given one, or null. */
        public static Dimension getEnumByValue(String value) {
            // Same scan as Status.getEnumByValue: "2" gives VAR_2, while any code other than "1"
            // or "2", or null, gives null.
            for (Dimension item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Four-property inspection result (eafc_inspect): 1 passed, 2 failed.
     */
    public enum Inspect {
        /**
         * The same codes "1" and "2" recur in the four single-check enums below. Each enum belongs
         * to its own field, so values are compared only within that field.
         */
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        Inspect(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Authenticity result (eafc_inspect_trust): 1 passed, 2 failed.
     */
    public enum InspectTrust {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        InspectTrust(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Completeness result (eafc_inspect_completeness): 1 passed, 2 failed.
     */
    public enum InspectCompleteness {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        InspectCompleteness(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Usability result (eafc_inspect_usability): 1 passed, 2 failed.
     */
    public enum InspectUsability {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        InspectUsability(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Safety result (eafc_inspect_safety): 1 passed, 2 failed.
     */
    public enum InspectSafety {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        InspectSafety(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Format check result (eafc_inspect_form).
     */
    public enum InspectForm {
        /**
         * Only code "1" has a constant, and this enum has no lookup, so other stored codes cannot
         * be turned into a constant here.
         */
        VAR_1("1");

        private final String value;

        InspectForm(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Virus check result (eafc_inspect_virus).
     */
    public enum InspectVirus {
        VAR_1("1");

        private final String value;

        InspectVirus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Line type (eafc_line_type): 1 online, 2 offline, 3 mixed.
     */
    public enum LineType {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        LineType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
