/*
 * Scheduled job that calls ShouldCollectDataHelper.initDiffDetail between a start and an end log
 * line, passing the scheduler's parameter map through unchanged.
 */
package kd.eafc.collect.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.eafc.collect.helper.ShouldCollectDataHelper;

public class InitDiffDetailTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(InitDiffDetailTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("开始初始化差异明细表数据");
        // An exception from the helper propagates to the scheduler, so the end log line is written
        // only when the helper returns normally.
        ShouldCollectDataHelper.initDiffDetail(map);
        LOGGER.info("结束初始化差异明细表数据");
    }
}
