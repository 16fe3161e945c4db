// Stand-in of the host platform's grouping of a DataSet: one row per distinct value of the group fields, in the
// order the groups first appear, with the sums and counts asked for.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Values;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    /** Each aggregate as {kind ("sum" or "count"), source field, output name}. */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[]{"count", null, alias});
        return this;
    }

    public DataSet finish() {
        int[] keyIndex = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keyIndex[i] = source.indexOf(fields[i]);
        }
        Map<List<String>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.takeRest()) {
            List<String> key = new ArrayList<>();
            for (int i : keyIndex) {
                key.add(Values.toStr(row[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<String> names = new ArrayList<>(Arrays.asList(fields));
        for (String[] a : aggregates) {
            names.add(a[2]);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : groups.values()) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < keyIndex.length; i++) {
                row[i] = rows.get(0)[keyIndex[i]];
            }
            for (int a = 0; a < aggregates.size(); a++) {
                String[] agg = aggregates.get(a);
                row[fields.length + a] = "count".equals(agg[0]) ? (Object) rows.size() : sum(rows, source.indexOf(agg[1]));
            }
            out.add(row);
        }
        return new DataSet(names.toArray(new String[0]), out);
    }

    /** The sum of the set values: a Long where all are whole-number types, else a BigDecimal; null if none is set. */
    private static Object sum(List<Object[]> rows, int index) {
        BigDecimal total = null;
        boolean whole = true;
        for (Object[] row : rows) {
            Object v = row[index];
            if (v != null) {
                whole &= v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
                total = (total == null ? BigDecimal.ZERO : total).add(Values.toDecimal(v));
            }
        }
        return total == null ? null : whole ? (Object) total.longValue() : total;
    }
}
