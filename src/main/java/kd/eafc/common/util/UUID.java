/*
 * Generates identifiers: random hex ids, time-stamped batch numbers from a counter in this JVM,
 * and zero-padded serials kept as counters in the EAFC cache through CacheHelper. getNumber seeds
 * its cache counter from the highest bill number already stored, and getSerialNo only increments.
 * getFixedNumber is the shared padding; when a value is too long for its width, the callers fall
 * back to the plain digits instead of cutting them.
 */
package kd.eafc.common.util;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.enumz.CacheDbEnum;

/**
 * Identifiers, batch numbers and serial numbers.
 */
public class UUID {

    /** Digits of the serial that getNumber puts after its prefix. */
    public static final int NUMBER_SERIAL_LENGTH = 4;

    /**
     * The counter is shared by all callers in this JVM. Batch numbers made in other JVMs are not
     * told apart by it.
     */
    private static final AtomicLong BATCH_SEQ = new AtomicLong();

    private UUID() {
    }

    /** A random id of 32 lower-case hex digits. */
    public static String randomUuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A batch number: the time as yyyyMMddHHmmssSSS followed by a 4-digit sequence of this JVM, so
     * two batches started in the same millisecond still differ.
     */
    public static String getBatchNumber() {
        // The remainder keeps the sequence at four digits and wraps it: the 10000th call gives
        // 0000, and the 10001st gives 0001.
        long seq = BATCH_SEQ.incrementAndGet() % 10000;
        return DateUtils.format(new Date(), "yyyyMMddHHmmssSSS") + getFixedNumber(seq, 4);
    }

    /** The number left-padded with zeros to the width, or "" when it has more digits than that. */
    public static String getFixedNumber(long number, int width) {
        String text = String.valueOf(number);
        // A value that is too wide gives "" rather than being cut, and the callers test for that.
        if (text.length() > width) {
            return "";
        }
        StringBuilder sb = new StringBuilder(width);
        for (int i = text.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }

    /**
     * The next serial under the key, advanced by the step and written with the given number of
     * digits (key "k", 4, 1 gives "0001", then "0002"). The counter lives for two days; callers put
     * the date into the key.
     */
    public static String getSerialNo(String key, int length, int step) {
        // The counter key is "serial:" plus the key. The cache raises it by the step and keeps it
        // for two days, given in seconds (172800).
        long next = CacheHelper.incrBy(CacheDbEnum.EAFC, "serial:" + key, step, 2 * 24 * 3600);
        String fixed = getFixedNumber(next, length);
        // A serial wider than the length is returned in full: length 4 and serial 12345 give
        // "12345".
        return fixed.isEmpty() ? String.valueOf(next) : fixed;
    }

    /**
     * The next bill number with the prefix: prefix plus a 4-digit serial. The serial continues
     * from the highest number with that prefix already stored in the entity's field, so numbers
     * stay unique after a restart.
     */
    public static synchronized String getNumber(String prefix, String cacheKey, String entityName, String field) {
        String counterKey = "number:" + cacheKey + ":" + prefix;
        // Only when no counter is cached, on first use or after it expires, are the stored numbers
        // scanned. The method is synchronized, so within this JVM the check and the seeding cannot
        // interleave.
        if (CacheHelper.get(CacheDbEnum.EAFC, counterKey) == null) {
            long max = 0L;
            DynamicObjectCollection rows = QueryServiceHelper.query(entityName, field,
                    new QFilter[]{new QFilter(field, "like", prefix + "%")});
            for (DynamicObject row : rows) {
                String number = row.getString(field);
                // Counts only numbers whose rest after the prefix is a whole number: with prefix
                // "AB", "AB0012" gives 12 and "AB-X" is skipped.
                if (number != null && number.startsWith(prefix) && StringUtil.isLong(number.substring(prefix.length()))) {
                    max = Math.max(max, Long.parseLong(number.substring(prefix.length())));
                }
            }
            // The seed is the highest stored serial itself, so the increment below hands out that
            // serial plus 1.
            CacheHelper.put(CacheDbEnum.EAFC, counterKey, String.valueOf(max), 2 * 24 * 3600);
        }
        long next = CacheHelper.incrBy(CacheDbEnum.EAFC, counterKey, 1, 2 * 24 * 3600);
        String fixed = getFixedNumber(next, NUMBER_SERIAL_LENGTH);
        return prefix + (fixed.isEmpty() ? String.valueOf(next) : fixed);
    }
}
