/*
 * Checks the numbering helpers: fixed-width padding in UUID, splitting voucher numbers into a
 * prefix and a trailing serial, and expanding a voucher range. It also covers per-key serial
 * counters, batch numbers, and bill numbers that continue from the highest stored one of a prefix.
 */
package kd.eafc.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Voucher numbers, fixed-width serials and batch numbers.
 */
class NumberRulesTest {

    @Test
    void serialsArePaddedAndOverflowGivesNothing() {
        assertEquals("0042", UUID.getFixedNumber(42, 4));
        assertEquals("9999", UUID.getFixedNumber(9999, 4));
        // 10000 needs five digits, more than width 4 allows, so no truncated number is returned.
        assertEquals("", UUID.getFixedNumber(10000, 4));
    }

    @Test
    void voucherNumbersSplitIntoPrefixAndTrailingSerial() {
        // 2 is the index where the digits after the prefix begin. A trailing non-digit gives -1.
        assertEquals(2, StringUtil.getVoucherNoStartIndex("记-0012"));
        assertEquals(-1, StringUtil.getVoucherNoStartIndex("记-12a"));
        // Sorting by prefix, then by numeric serial, puts 9 before 10, which a plain string sort
        // would not.
        List<String> sorted = Arrays.asList("记-10", "收-2", "记-9").stream()
                .sorted((a, b) -> {
                    VoucherNumParser.ParseResult r1 = VoucherNumParser.parse(a);
                    VoucherNumParser.ParseResult r2 = VoucherNumParser.parse(b);
                    int cmp = r1.getPrefix().compareTo(r2.getPrefix());
                    return cmp != 0 ? cmp : Long.compare(r1.getSeq(), r2.getSeq());
                })
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("收-2", "记-9", "记-10"), sorted);
    }

    @Test
    void aVoucherRangeListsEveryNumberWithTheStartsWidth() {
        // Every number keeps the width of the start's serial, three digits, from 008 to 011.
        assertEquals(Arrays.asList("记-008", "记-009", "记-010", "记-011"), EafcUtil.generatorNumber("记-008", "记-011"));
        assertEquals(Arrays.asList("7"), EafcUtil.generatorNumber("7", "7"));
    }

    @Test
    void serialNumbersCountUpPerKeyAndBatchNumbersDiffer() {
        // A random key keeps counters left by other runs from shifting the expected 0001.
        String key = "test:" + UUID.randomUuid();
        assertEquals("0001", UUID.getSerialNo(key, 4, 1));
        assertEquals("0002", UUID.getSerialNo(key, 4, 1));
        // Another key has its own counter, which starts again at 1.
        assertEquals("0001", UUID.getSerialNo(key + ":other", 4, 1));
        assertNotEquals(UUID.getBatchNumber(), UUID.getBatchNumber());
    }

    @Test
    void billNumbersContinueAfterTheHighestStoredOneOfTheirPrefix() {
        String prefix = "DJ" + UUID.randomUuid().substring(0, 8);
        // ZS followed by the prefix does not start with the prefix, so its 0050 is ignored. The
        // highest match is 0007 and the next number is 0008.
        for (String billNo : new String[]{prefix + "0007", prefix + "0003", "ZS" + prefix + "0050"}) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eafc_record_save");
            record.set("billno", billNo);
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        assertEquals(prefix + "0008", UUID.getNumber(prefix, "NumberRulesTest", "eafc_record_save", "billno"));
        // 0008 was never saved, yet the next call gives 0009, so the helper itself remembers what
        // it handed out.
        assertEquals(prefix + "0009", UUID.getNumber(prefix, "NumberRulesTest", "eafc_record_save", "billno"));
    }
}
