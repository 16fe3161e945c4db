// Stand-in of the host platform's scheduled-task base: the scheduler (standin.Host.runTask, or
// ScheduleServiceHelper.dispatch) calls execute with the request context and the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    /** The id of the run of the task, set by the scheduler before execute. */
    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
