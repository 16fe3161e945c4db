// Stand-in of the host platform's thread pools: tasks run on daemon threads that carry the caller's request
// context. With the system property standin.syncThreads=true every task runs in the caller's thread before the call
// returns, so a test sees its effects at once; a failing task is logged, never thrown at the caller.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.util.concurrent.MoreExecutors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private static boolean sync() {
        return Boolean.getBoolean("standin.syncThreads");
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LOG.error("task " + name + " failed", e);
            }
        };
        if (sync()) {
            guarded.run();
            return;
        }
        Thread t = new Thread(() -> {
            RequestContext.set(context);
            guarded.run();
        }, name);
        t.setDaemon(true);
        t.start();
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        if (sync()) {
            return MoreExecutors.newDirectExecutorService();
        }
        AtomicInteger n = new AtomicInteger();
        return Executors.newFixedThreadPool(Math.max(1, threads), r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }
}
