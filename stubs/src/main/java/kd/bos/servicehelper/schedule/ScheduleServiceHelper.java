// Stand-in of the host platform's scheduler service: dispatch records the job under a new task id and runs its
// task class on a pool thread that carries a request context for the job's user (synchronously under
// standin.syncThreads=true), as the host's realtime scheduler does.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import standin.Host;
import standin.Store;

public class ScheduleServiceHelper {
    private static final List<JobInfo> DISPATCHED = new ArrayList<>();

    static {
        Store.onReset(() -> {
            synchronized (DISPATCHED) {
                DISPATCHED.clear();
            }
        });
    }

    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        jobInfo.setId(taskId);
        synchronized (DISPATCHED) {
            DISPATCHED.add(jobInfo);
        }
        ThreadPools.executeOnceIncludeRequestContext(jobInfo.getNumber(), () -> {
            if (jobInfo.getRunByUserId() != 0L) {
                RequestContext.get().setCurrUserId(jobInfo.getRunByUserId());
            }
            AbstractTask task = Host.instantiate(jobInfo.getTaskClassname());
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), new HashMap<>(jobInfo.getParams()));
        });
        return taskId;
    }

    /** The jobs dispatched since the store was last reset, in order. */
    public static List<JobInfo> dispatched() {
        synchronized (DISPATCHED) {
            return new ArrayList<>(DISPATCHED);
        }
    }
}
