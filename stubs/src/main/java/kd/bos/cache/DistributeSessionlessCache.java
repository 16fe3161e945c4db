// Stand-in of the host platform's distributed cache: one in-process map per region, with time-outs.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expireAt = new ConcurrentHashMap<>();

    private synchronized boolean live(String key) {
        Long at = expireAt.get(key);
        if (at != null && at < System.currentTimeMillis()) {
            values.remove(key);
            expireAt.remove(key);
        }
        return values.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return live(key) ? (T) values.get(key) : null;
    }

    public void put(String key, Object value) {
        expireAt.remove(key);
        values.put(key, value);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
        expireAfter(key, timeoutSeconds);
    }

    public void remove(String key) {
        values.remove(key);
        expireAt.remove(key);
    }

    public boolean contains(String key) {
        return live(key);
    }

    public synchronized long incrBy(String key, long step) {
        long next = (live(key) ? Long.parseLong(values.get(key).toString()) : 0L) + step;
        values.put(key, next);
        return next;
    }

    public synchronized long inc(String key) {
        return incrBy(key, 1);
    }

    public void expireAfter(String key, int seconds) {
        expireAt.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    void clear() {
        values.clear();
        expireAt.clear();
    }
}
