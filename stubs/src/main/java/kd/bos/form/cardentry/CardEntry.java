// Stand-in of the host platform's card entry control: an entry shown as cards, with its selection and cell listeners.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;

public class CardEntry extends EntryGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    /** Selects the row; with clearOthers the other rows lose the selection. */
    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            selectRows(row);
        } else {
            int[] old = getSelectRows();
            int[] rows = java.util.Arrays.copyOf(old, old.length + 1);
            rows[old.length] = row;
            selectRows(rows);
        }
    }
}
