/*
 * Checks DateUtils parsing and month bounds, VolumeUtil's cycle of a month per report type, and
 * ArchiveUtil's expiry from a storage period. f prints to the millisecond so that end bounds at
 * 23:59:59.999 show.
 */
package kd.eafc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * Period and date arithmetic that the receive, volume and archive jobs rest on.
 */
class PeriodRulesTest {

    private static String f(Date date) {
        return DateUtils.format(date, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    @Test
    void incomingDatesAreReadInEveryLayoutTheSourcesSend() {
        // A year and month alone means day 1 at midnight, and six digits are read as year and
        // month, so 202112 is December 2021.
        assertEquals("2021-01-01 00:00:00.000", f(DateUtils.parseDate("2021-01")));
        assertEquals("2021-03-31 00:00:00.000", f(DateUtils.parseDate("20210331")));
        assertEquals("2021-03-31 08:15:00.000", f(DateUtils.parseDate("2021-03-31 08:15:00")));
        assertEquals("2021-03-31 00:00:00.000", f(DateUtils.parseDate("2021年03月31日")));
        assertEquals("2021-12-01 00:00:00.000", f(DateUtils.parseDate("202112")));
        // Blank input gives null, an impossible month and day throws, and text without a date
        // gives null from getTradeDate.
        assertNull(DateUtils.parseDate(" "));
        assertThrows(IllegalArgumentException.class, () -> DateUtils.parseDate("2021-13-45"));
        assertNull(DateUtils.getTradeDate("no date"));
    }

    @Test
    void monthAndCycleBoundsAreInclusiveFromFirstToLastMoment() {
        // 2024 is a leap year, so February ends on the 29th.
        Date[] feb = DateUtils.getStartAndEndDateMonth(DateUtils.parseDate("2024-02-10"));
        assertEquals("2024-02-01 00:00:00.000", f(feb[0]));
        assertEquals("2024-02-29 23:59:59.999", f(feb[1]));

        // months are 0-based: April to June is the second quarter
        Date[] q2 = DateUtils.getStartAndEndDate(2023, 3, 5);
        assertEquals("2023-04-01 00:00:00.000", f(q2[0]));
        assertEquals("2023-06-30 23:59:59.999", f(q2[1]));

        // getMonth is 0-based, so January gives 0.
        assertEquals(0, DateUtils.getMonth(DateUtils.parseDate("2023-01-15")));
        assertEquals("2023-01-15", DateUtils.format(DateUtils.stringToDate(DateUtils.format(DateUtils.parseDate("2023-01-15")))));
    }

    @Test
    void aMonthFallsInTheCycleOfItsReportType() {
        // In BB with JB the month is 1-based: 4 is in quarter 2 and 12 in quarter 4. With BNB, 6
        // falls in half 1 and 7 in half 2, and NB has no cycle.
        assertEquals("2", VolumeUtil.getCycleStr("BB", "JB", 4));
        assertEquals("4", VolumeUtil.getCycleStr("BB", "JB", 12));
        assertEquals("1", VolumeUtil.getCycleStr("BB", "BNB", 6));
        assertEquals("2", VolumeUtil.getCycleStr("BB", "BNB", 7));
        assertEquals("", VolumeUtil.getCycleStr("BB", "NB", 7));
        // For KJPZ with JB the month itself comes back, and PZ with month 0 gives no cycle.
        assertEquals("7", VolumeUtil.getCycleStr("KJPZ", "JB", 7));
        assertEquals("", VolumeUtil.getCycleStr("KJPZ", "PZ", 0));
        // The year is taken from the date and the month from the string, on day 1.
        assertEquals("2022-09-01 00:00:00.000",
                f(VolumeUtil.getPeriodByYearAndMonth(DateUtils.parseDate("2022-05-20"), "9")));
    }

    @Test
    void retentionRunsWholeYearsAfterTheRecordsYear() {
        Date period = DateUtils.parseDate("2020-06-30");
        // Period 1 runs ten whole years after the record's year to its last day, so 2020 gives
        // 2030-12-31. Period 2 runs thirty years, to 2050-12-31.
        assertEquals("2030-12-31", DateUtils.format(ArchiveUtil.getExpireTimeByStoragePeriod(period, "1"), "yyyy-MM-dd"));
        assertEquals("2050-12-31", DateUtils.format(ArchiveUtil.getExpireTimeByStoragePeriod(period, "2"), "yyyy-MM-dd"));
        // Period 3 and a null date both give no expiry.
        assertNull(ArchiveUtil.getExpireTimeByStoragePeriod(period, "3"));
        assertNull(ArchiveUtil.getExpireTimeByStoragePeriod(null, "1"));
    }
}
