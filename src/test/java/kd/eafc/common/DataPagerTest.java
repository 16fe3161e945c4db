/*
 * Checks DataPager's page count and the start and size of each 1-based page, for 25 rows in pages
 * of 10.
 */
package kd.eafc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.eafc.common.dto.query.DataPager;

/**
 * The tree pages slice their id list with start and size, so the last page must be trimmed.
 */
class DataPagerTest {

    @Test
    void pagesAreTrimmedToTheRowsThatExist() {
        DataPager pager = new DataPager(10, 25);
        assertEquals(3, pager.getHtmlPages());

        pager.setCurrentHtmlPages(2);
        assertEquals(10, pager.getCurrStart());
        assertEquals(10, pager.getCurrSize());

        pager.setCurrentHtmlPages(3);
        assertEquals(20, pager.getCurrStart());
        // Page 3 starts at row 20 and holds only 25 - 20 = 5 rows.
        assertEquals(5, pager.getCurrSize());

        pager.setCurrentHtmlPages(4);
        // A page past the end has size 0.
        assertEquals(0, pager.getCurrSize());

        // No rows still counts as one page.
        assertEquals(1, new DataPager(10, 0).getHtmlPages());
    }
}
