/*
 * Computes paging figures from a fixed row count and page size. The only mutable state is the
 * current page, which both getCurrStart and getCurrSize read, so set it before asking for either.
 */
package kd.eafc.common.dto.query;

/**
 * Pages of a result of {@code count} rows shown {@code pageSize} at a time. Pages are numbered
 * from 1; an empty result still has one (empty) page. The current page's start is its first row
 * index and its size is trimmed to the rows that exist, so start + size never passes count.
 */
public class DataPager {

    private final int pageSize;
    private final int count;
    private int currentHtmlPages = 1;

    public DataPager(int pageSize, int count) {
        this.pageSize = pageSize;
        this.count = count;
    }

    /**
     * @return the number of pages, at least 1
     */
    public int getHtmlPages() {
        // Ceiling division: 25 rows at 10 per page give (25 + 9) / 10 = 3. 0 rows give 0, which
        // the max lifts to 1.
        int pages = (count + pageSize - 1) / pageSize;
        return Math.max(pages, 1);
    }

    public void setCurrentHtmlPages(int currentHtmlPages) {
        this.currentHtmlPages = currentHtmlPages;
    }

    /**
     * @return index of the first row of the current page
     */
    public int getCurrStart() {
        return (currentHtmlPages - 1) * pageSize;
    }

    /**
     * @return rows on the current page: pageSize, fewer on the last page, 0 past the end
     */
    public int getCurrSize() {
        // With 25 rows at 10 per page, page 3 starts at 20 and holds min(10, 5) = 5 rows. On page
        // 4, count minus start is -5, so the outer max gives 0.
        return Math.max(0, Math.min(pageSize, count - getCurrStart()));
    }
}
