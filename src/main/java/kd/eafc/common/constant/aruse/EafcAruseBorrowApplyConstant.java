/*
 * Gives the borrow application its bill-status and borrow-way codes as enums. Callers compare or
 * store the string from getValue. Bill statuses also carry a display name, loaded through
 * ResManager once, when the enum is first initialized.
 */
package kd.eafc.common.constant.aruse;

import kd.bos.dataentity.resource.ResManager;

/**
 * Values of the borrow application (eafc_aruse_borrow_apply).
 */
public class EafcAruseBorrowApplyConstant {
    /**
     * Bill status (billstatus).
     */
    public enum Billstatus {
        /**
         * Only the codes 2, 3, 5 and 7 are declared, so a stored status with any other code has no
         * constant here.
         */
        VAR_2("2", ResManager.loadKDString("已提交", "EafcAruseBorrowApplyConstant_0", "eafc-common")),
        VAR_3("3", ResManager.loadKDString("审核中", "EafcAruseBorrowApplyConstant_1", "eafc-common")),
        VAR_5("5", ResManager.loadKDString("审核通过", "EafcAruseBorrowApplyConstant_2", "eafc-common")),
        VAR_7("7", ResManager.loadKDString("借出中", "EafcAruseBorrowApplyConstant_3", "eafc-common"));

        private final String value;
        private final String name;

        /**
         * The name passed in is the text already loaded, so later getName calls return that same
         * string.
         */
        Billstatus(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Borrow way (eafc_borrow_way): 1 by file, 2 by volume, 3 by box file entry.
     */
    public enum BorrowWay {
        /**
         * Borrow ways carry no display name and no lookup, so a stored code is matched by
         * comparing it with getValue.
         */
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        BorrowWay(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
