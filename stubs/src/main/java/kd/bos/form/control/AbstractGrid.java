// Stand-in of the host platform's grid base: the grid's paging state.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

    /** Stand-in of the grid's state: the page the grid shows. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 20;

        public Object getState() {
            return this;
        }

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }
    }
}
