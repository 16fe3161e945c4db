/*
 * Pairs each sealing-status code with a fixed literal name rather than a ResManager-loaded text.
 */
package kd.eafc.common.constant.collect;

/**
 * 封档管理（eafc_archive_closure）常量。
 */
public class EafcArchiveClosureConstant {

    /**
     * 封档状态：eafc_archived_status 的取值，名称即写入 eafc_operate_type 的操作类型。
     */
    public enum ArchivedStatus {
        /**
         * There is no lookup, so a stored code is matched against getValue.
         */
        VAR_0("0", "解封档"),
        VAR_1("1", "封档");

        private final String value;
        private final String name;

        ArchivedStatus(String value, String name) {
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
}
