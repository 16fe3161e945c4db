// Stand-in of the host platform's tree entry grid: an entry grid whose rows form a tree, with its paging state.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private final AbstractGrid.GridState entryState = new AbstractGrid.GridState();

    public AbstractGrid.GridState getEntryState() {
        return entryState;
    }
}
