/*
 * Groups four enums used to describe integration interfaces: request method, protocol, column data
 * type and interface kind. Each constant carries an int val starting at 1 and a desc string. For
 * the request and protocol enums desc is a fixed lowercase literal, while column and interface
 * descriptions are localized through ResManager once, when each enum initializes.
 */
package kd.eafc.collect.common.enums;

import kd.bos.dataentity.resource.ResManager;

public class IntegrateEnum {

    /**
     * val gives GET 1 and POST 2; desc holds the lowercase method name, not the uppercase form
     * used on the HTTP wire.
     */
    public enum RequestTypeEnum {
        GET(1, "get"),
        POST(2, "post")
        ;

        private int val;
        private String desc;

        RequestTypeEnum(int val, String desc) {
            this.val = val;
            this.desc = desc;
        }

        public int getVal() {
            return val;
        }

        public String getDesc() {
            return desc;
        }

    }

    /**
     * desc holds the lowercase scheme name; val is 1 for http and 2 for https.
     */
    public enum RequestHeaderEnum {
        HTTP(1, "http"),
        HTTPS(2, "https")
        ;

        private int val;
        private String desc;

        RequestHeaderEnum(int val, String desc) {
            this.val = val;
            this.desc = desc;
        }

        public int getVal() {
            return val;
        }

        public String getDesc() {
            return desc;
        }

    }

    /**
     * Only string and integer columns are defined; desc is the localized type label.
     */
    public enum ColumnType {
        STRING(1, ResManager.loadKDString("字符串", "IntegrateEnum_0","eafc-collect")),
        INTEGER(2, ResManager.loadKDString("整数", "IntegrateEnum_1","eafc-collect"))
        ;

        private int val;
        private String desc;

        ColumnType(int val, String desc) {
            this.val = val;
            this.desc = desc;
        }

        public int getVal() {
            return val;
        }

        public String getDesc() {
            return desc;
        }

    }

    /**
     * val runs 1 to 5 in declaration order, so it is one more than ordinal here, but stored codes
     * should use val because reordering constants would shift ordinals.
     */
    public enum InterfaceTypeEnum {
        AUTH(1, ResManager.loadKDString("授权接口", "IntegrateEnum_2","eafc-collect")),
        LIST(2, ResManager.loadKDString("数据清单接口", "IntegrateEnum_3","eafc-collect")),
        DOWNLOAD(3, ResManager.loadKDString("文件下载接口", "IntegrateEnum_4","eafc-collect")),
        COUNT(4, ResManager.loadKDString("应归总数接口", "IntegrateEnum_5","eafc-collect")),
        PUSHSTATUS(5, ResManager.loadKDString("归档状态回传接口", "IntegrateEnum_6","eafc-collect"))
        ;

        private int val;
        private String desc;

        InterfaceTypeEnum(int val, String desc) {
            this.val = val;
            this.desc = desc;
        }

        /**
         * No reverse lookup exists, so turning a stored val such as 3 back into DOWNLOAD means
         * scanning values() for a matching getVal().
         */
        public int getVal() {
            return val;
        }

        public String getDesc() {
            return desc;
        }

    }

}
