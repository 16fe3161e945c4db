// Stand-in of the host platform's import row: one bill's data read from the import file, as JSON (base-data fields
// as {"importprop": "id"|"number", "id"|"number": value}, entries as arrays of rows).
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /** The file row the bill starts on. */
    public int getStartIndex() {
        return startIndex;
    }
}
