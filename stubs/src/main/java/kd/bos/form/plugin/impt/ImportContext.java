// Stand-in of the host platform's import context: the form imported into, the import options ("importtype": new,
// override, overridenew) and the rows read from the file.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportContext {
    private final String billFormId;
    private final Map<String, Object> option = new HashMap<>();
    private final List<ImportBillData> rows = new ArrayList<>();

    public ImportContext(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public List<ImportBillData> getRows() {
        return rows;
    }
}
