// Stand-in of the host platform's join of two DataSets: an inner join on the "on" field pairs, giving the selected
// fields ("field [as name]") of both sides.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private String[] anyFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Fields taken from the left side where it has them, else from the right. */
    public JoinDataSet select(String[] fields) {
        this.anyFields = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        // each output column as {side (0 left, 1 right), index}
        List<int[]> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (anyFields != null) {
            for (String item : anyFields) {
                String[] f = parse(item);
                boolean onLeft = left.getRowMeta().indexOf(f[0]) >= 0;
                columns.add(new int[]{onLeft ? 0 : 1, onLeft ? left.indexOf(f[0]) : right.indexOf(f[0])});
                names.add(f[1]);
            }
        } else {
            String[] l = leftFields != null ? leftFields : left.getRowMeta().getFieldNames();
            String[] r = rightFields != null ? rightFields : right.getRowMeta().getFieldNames();
            for (String item : l) {
                String[] f = parse(item);
                columns.add(new int[]{0, left.indexOf(f[0])});
                names.add(f[1]);
            }
            for (String item : r) {
                String[] f = parse(item);
                columns.add(new int[]{1, right.indexOf(f[0])});
                names.add(f[1]);
            }
        }
        int[][] keys = new int[on.size()][];
        for (int k = 0; k < keys.length; k++) {
            keys[k] = new int[]{left.indexOf(on.get(k)[0]), right.indexOf(on.get(k)[1])};
        }
        List<Object[]> rightRows = right.takeRest();
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.takeRest()) {
            for (Object[] r : rightRows) {
                boolean match = true;
                for (int[] key : keys) {
                    match &= l[key[0]] != null && r[key[1]] != null && Values.same(l[key[0]], r[key[1]]);
                }
                if (match) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = (columns.get(i)[0] == 0 ? l : r)[columns.get(i)[1]];
                    }
                    out.add(row);
                }
            }
        }
        return new DataSet(names.toArray(new String[0]), out);
    }

    /** "field", "field as name" or "field name" as {field, name}. */
    private static String[] parse(String item) {
        String[] words = item.trim().split("\\s+");
        if (words.length >= 3 && "as".equalsIgnoreCase(words[1])) {
            return new String[]{words[0], words[2]};
        }
        return new String[]{words[0], words.length == 2 ? words[1] : words[0]};
    }
}
