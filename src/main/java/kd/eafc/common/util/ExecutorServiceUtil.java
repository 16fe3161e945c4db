/*
 * Keeps one thread pool per name in a static map, creating it on first request and replacing it
 * once it has been shut down. Lookups read the ConcurrentHashMap without locking. Creation locks
 * the map and checks it again, so two callers racing for a new name get the same pool.
 */
package kd.eafc.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.eafc.common.helper.ConfigHelper;

/**
 * Named thread pools, created once per name. The pool size comes from the setting named by the
 * caller, or the caller's default when that setting is empty or not a positive number.
 */
public class ExecutorServiceUtil {

    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

    private ExecutorServiceUtil() {
    }

    public static ExecutorService getOrCreateExecutor(String name, String threadsConfigKey, String defaultThreads) {
        ExecutorService executor = EXECUTORS.get(name);
        // Fast path: a live pool is returned without taking the lock.
        if (executor != null && !executor.isShutdown()) {
            return executor;
        }
        synchronized (EXECUTORS) {
            executor = EXECUTORS.get(name);
            if (executor == null || executor.isShutdown()) {
                // The size is read only when a pool is created, so a later change to the setting
                // applies only after that pool has been shut down and replaced.
                int threads = threadCount(ConfigHelper.getValueIfEmpty(threadsConfigKey, defaultThreads), defaultThreads);
                AtomicInteger seq = new AtomicInteger();
                // Threads are named eafc-name-1, eafc-name-2 and so on; as daemon threads they do
                // not keep the JVM alive.
                ThreadFactory factory = r -> {
                    Thread t = new Thread(r, "eafc-" + name + "-" + seq.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                };
                // Fixed size with an unbounded queue: tasks beyond the thread count wait in the
                // queue and are never rejected for lack of capacity.
                ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(), factory);
                // Idle threads, core ones included, end after 60 seconds, so an unused pool holds
                // no threads.
                pool.allowCoreThreadTimeOut(true);
                executor = pool;
                EXECUTORS.put(name, executor);
            }
            return executor;
        }
    }

    private static int threadCount(String value, String defaultThreads) {
        // Tries the setting, then the default: a setting of "abc" with default "4" gives 4
        // threads, and when neither is a positive integer the pool gets 1 thread.
        for (String text : new String[]{value, defaultThreads}) {
            if (StringUtil.isInteger(text) && Integer.parseInt(text.trim()) > 0) {
                return Integer.parseInt(text.trim());
            }
        }
        return 1;
    }
}
