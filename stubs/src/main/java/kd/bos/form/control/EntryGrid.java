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

    /** The rows the grid shows: its entry's rows in the view's data. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /** Stand-in of the host's grid data: the rows of the grid. */
    public static class EntryData {
        private final kd.bos.dataentity.entity.DynamicObject[] dataEntitys;

        public EntryData(kd.bos.dataentity.entity.DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public kd.bos.dataentity.entity.DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new java.util.ArrayList<>();
    private final java.util.List<Control> items = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public java.util.List<kd.bos.form.events.HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The grid's column controls (the layout's, and those a plug-in adds at run time). */
    public java.util.List<Control> getItems() {
        return items;
    }

    private final java.util.List<kd.bos.form.events.PagerClickListener> pagerClickListeners = new java.util.ArrayList<>();
    private final java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent>> packageDataListeners = new java.util.ArrayList<>();

    public void addPagerClickListener(kd.bos.form.events.PagerClickListener listener) {
        pagerClickListeners.add(listener);
    }

    public java.util.List<kd.bos.form.events.PagerClickListener> getPagerClickListeners() {
        return pagerClickListeners;
    }

    /** Hears each cell the grid packages for the client. */
    public void addPackageDataListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent>> getPackageDataListeners() {
        return packageDataListeners;
    }

    private final java.util.List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new java.util.ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    /** The data model of the grid's view. */
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }
}
