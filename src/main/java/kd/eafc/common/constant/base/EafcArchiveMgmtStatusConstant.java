/*
 * Maps the stored management-status code of a file or volume to an enum with a display name.
 * getEnumByValue turns a stored code back into its constant.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * Management status of an archived file or volume.
 */
public class EafcArchiveMgmtStatusConstant {
    public enum MgmtStatus {
        /**
         * Each name is loaded through ResManager while the enum class initializes, and it then
         * stays unchanged.
         */
        BORROWED("1", ResManager.loadKDString("借出", "EafcArchiveMgmtStatusConstant_0", "eafc-common")),
        PENDING_DISPOSAL("2", ResManager.loadKDString("待处置", "EafcArchiveMgmtStatusConstant_1", "eafc-common")),
        DESTROYED("3", ResManager.loadKDString("已销毁", "EafcArchiveMgmtStatusConstant_2", "eafc-common"));

        private final String value;
        private final String name;

        MgmtStatus(String value, String name) {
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
        public static MgmtStatus getEnumByValue(String value) {
            // Scans the constants in declaration order using item.value.equals(value). A null or
            // unknown code therefore returns null instead of throwing; for example, "2" gives
            // PENDING_DISPOSAL.
            for (MgmtStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
