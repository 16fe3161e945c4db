/*
 * Keeps everything in two static in-process maps. STORE holds texts, counters, lists and sets
 * under keys prefixed by the enum name, and its public methods are synchronized on the class; the
 * private helpers rely on that lock. Expiry is lazy: live drops an expired entry only when it is
 * looked up. Since all kinds share one key space, the list and set helpers treat an entry of
 * another kind as absent and replace it when creating. LOCAL is a separate map without the class
 * lock.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.eafc.common.enumz.CacheDbEnum;

/**
 * Shared cache of texts, lists, sets and counters, one space per {@link CacheDbEnum}. Entries put
 * with a time-out vanish once it has passed. The local values live in this JVM only.
 */
public class CacheHelper {

    /**
     * The kind of value (String, List or Set) decides which methods can read an entry.
     */
    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

    private static final Map<String, Object> LOCAL = new ConcurrentHashMap<>();

    /**
     * The value and expireAt fields are mutable. An expireAt of Long.MAX_VALUE means no time-out.
     */
    private static final class Entry {
        Object value;
        long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private CacheHelper() {
    }

    private static String key(CacheDbEnum db, String key) {
        // For example, key "a" in a space whose enum name is X becomes "X:a".
        return db.name() + ":" + key;
    }

    private static long expireAt(int seconds) {
        // A time-out of 0 or less never expires; 30 gives now plus 30000 ms. Multiplying by 1000L
        // keeps large time-outs from overflowing int.
        return seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : Long.MAX_VALUE;
    }

    /** The live entry under the key, dropping it when expired. Callers hold the class lock. */
    private static Entry live(String fullKey) {
        Entry entry = STORE.get(fullKey);
        // Entries that are never read again stay in the map after expiring.
        if (entry != null && entry.expireAt < System.currentTimeMillis()) {
            STORE.remove(fullKey);
            return null;
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(CacheDbEnum db, String key, boolean create) {
        String fullKey = key(db, key);
        Entry entry = live(fullKey);
        // With create set, an entry of another kind under the same key is overwritten, and its old
        // value is lost.
        if (entry == null || !(entry.value instanceof List)) {
            if (!create) {
                // Read-only callers get an immutable empty list, and the removal methods change
                // nothing on it.
                return Collections.emptyList();
            }
            // Lists are created without a time-out and never expire.
            entry = new Entry(new ArrayList<String>(), Long.MAX_VALUE);
            STORE.put(fullKey, entry);
        }
        // The stored list itself is returned, so callers change the cache directly.
        return (List<String>) entry.value;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> set(CacheDbEnum db, String key, boolean create, int seconds) {
        String fullKey = key(db, key);
        Entry entry = live(fullKey);
        if (entry == null || !(entry.value instanceof Set)) {
            if (!create) {
                return Collections.emptySet();
            }
            entry = new Entry(new LinkedHashSet<String>(), expireAt(seconds));
            STORE.put(fullKey, entry);
        } else if (create && seconds > 0) {
            entry.expireAt = expireAt(seconds);
        }
        return (Set<String>) entry.value;
    }

    // ------------------------------------------------------------------ texts and counters

    public static synchronized String get(CacheDbEnum db, String key) {
        Entry entry = live(key(db, key));
        return entry == null || entry.value == null ? null : entry.value.toString();
    }

    public static synchronized void put(CacheDbEnum db, String key, String value, int timeoutSeconds) {
        // Replaces any entry under the key, whatever its kind or remaining life.
        STORE.put(key(db, key), new Entry(value, expireAt(timeoutSeconds)));
    }

    public static synchronized void put(CacheDbEnum db, String key, String value) {
        put(db, key, value, 0);
    }

    public static synchronized void remove(CacheDbEnum db, String key) {
        STORE.remove(key(db, key));
    }

    /** Adds one to the counter under the key (0 when absent) and returns the new value. */
    public static synchronized long inc(CacheDbEnum db, String key, int timeoutSeconds) {
        return incrBy(db, key, 1, timeoutSeconds);
    }

    public static synchronized long incrBy(CacheDbEnum db, String key, long step, int timeoutSeconds) {
        String current = get(db, key);
        // Text that is not a number throws NumberFormatException. For example, "4" with step 3
        // stores "7". Every increment rewrites the entry, so the time-out restarts, and a time-out
        // of 0 makes the counter permanent.
        long next = (current == null ? 0L : Long.parseLong(current)) + step;
        put(db, key, String.valueOf(next), timeoutSeconds);
        return next;
    }

    // ------------------------------------------------------------------ lists

    /** Appends the values at the end of the list. */
    public static synchronized void addList(CacheDbEnum db, String key, String... values) {
        if (values == null || values.length == 0) {
            return;
        }
        // Creates the list when it is absent.
        Collections.addAll(list(db, key, true), values);
    }

    public static synchronized String[] getList(CacheDbEnum db, String key) {
        // Returns a copy as an array, so later list changes do not show in it.
        return list(db, key, false).toArray(new String[0]);
    }

    public static synchronized int getListLength(CacheDbEnum db, String key) {
        return list(db, key, false).size();
    }

    /** The value at the index, or null past the end. */
    public static synchronized String getListObject(CacheDbEnum db, String key, int index) {
        List<String> list = list(db, key, false);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static synchronized boolean isListMember(CacheDbEnum db, String key, String value) {
        return list(db, key, false).contains(value);
    }

    /** Removes the value at the index. */
    public static synchronized void removeListObject(CacheDbEnum db, String key, int index) {
        List<String> list = list(db, key, false);
        if (index >= 0 && index < list.size()) {
            // Later values move down one index.
            list.remove(index);
        }
    }

    /** Removes every occurrence of the value. */
    public static synchronized void removeListObject(CacheDbEnum db, String key, String value) {
        list(db, key, false).removeIf(v -> v.equals(value));
    }

    public static synchronized void removeAllListObjects(CacheDbEnum db, String key) {
        STORE.remove(key(db, key));
    }

    // ------------------------------------------------------------------ sets

    /** Adds the values to the set and returns how many were not there yet. */
    public static synchronized int addToSet(CacheDbEnum db, String key, String... values) {
        return addToSet(db, key, values, 0);
    }

    /** As addToSet; a positive time-out (seconds) renews the whole set's life. */
    public static synchronized int addToSet(CacheDbEnum db, String key, String[] values, int timeoutSeconds) {
        // A set created with time-out 0 never expires.
        Set<String> set = set(db, key, true, timeoutSeconds);
        int added = 0;
        if (values != null) {
            for (String value : values) {
                // A value given twice is counted only once, because set.add reports false the
                // second time.
                if (set.add(value)) {
                    added++;
                }
            }
        }
        return added;
    }

    public static synchronized boolean isSetMember(CacheDbEnum db, String key, String value) {
        // Reads pass create as false, so they never change a set's expiry.
        return set(db, key, false, 0).contains(value);
    }

    public static synchronized String[] getSetValues(CacheDbEnum db, String key) {
        return set(db, key, false, 0).toArray(new String[0]);
    }

    public static synchronized void removeSetValue(CacheDbEnum db, String key, String value) {
        set(db, key, false, 0).remove(value);
    }

    public static synchronized void removeAllSetValues(CacheDbEnum db, String key) {
        // Removes any entry under the key, since sets share the map with the other kinds.
        STORE.remove(key(db, key));
    }

    // ------------------------------------------------------------------ this JVM only

    public static Object getLocalVal(String key) {
        return LOCAL.get(key);
    }

    public static void setLocalVal(String key, Object value) {
        // A null value removes the key, because ConcurrentHashMap does not accept null values.
        if (value == null) {
            LOCAL.remove(key);
        } else {
            LOCAL.put(key, value);
        }
    }
}
