// Stand-in of the host platform's EntryGrid: an entry's grid with its selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public void selectRows(int row) {
        this.selectRows = new int[]{row};
    }

    public String getEntryKey() {
        return key;
    }
}
