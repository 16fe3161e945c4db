/*
 * Two-level holder: the header as an XmlHeaderDTO and, inside the nested DataList, each data node
 * as a fastjson JSONObject. Data rows therefore keep whatever fields they had, without a fixed
 * class.
 */
package kd.eafc.collect.model;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * The "docinfo" node of an archive XML: its header and the data list, one JSON object per data
 * node.
 */
public class XmlDocinfo {
    private XmlHeaderDTO header;
    private DataList dataList;

    public XmlHeaderDTO getHeader() {
        return header;
    }

    public void setHeader(XmlHeaderDTO header) {
        this.header = header;
    }

    public DataList getDataList() {
        return dataList;
    }

    public void setDataList(DataList dataList) {
        this.dataList = dataList;
    }

    /** The "dataList" node: its "data" children. */
    public static class DataList {
        /**
         * Reaching a row goes through getDataList().getData(), and either step is null until set.
         */
        private List<JSONObject> data;

        public List<JSONObject> getData() {
            return data;
        }

        public void setData(List<JSONObject> data) {
            this.data = data;
        }
    }
}
