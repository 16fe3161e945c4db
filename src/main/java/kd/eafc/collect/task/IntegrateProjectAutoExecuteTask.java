/*
 * Scheduled job that runs the enabled integration projects whose codes appear, comma-separated, in
 * the "number" parameter. Projects with execute type "2" are logged and skipped. Every other
 * project is executed in turn through the ProjectService instance, and the description it returns
 * is logged. A null map or an empty code ends in a KDBizException.
 */
package kd.eafc.collect.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 方案自动执行定时任务
 */
public class IntegrateProjectAutoExecuteTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(IntegrateProjectAutoExecuteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("进入自动执行方案调度,编码:{}", map.get("number"));
        if (map != null && !StringUtil.isEmpty(map.get("number"))) {
            Object number = map.get("number");
            // "A,B" becomes ["A","B"]. Parts are not trimmed, so "A, B" looks for " B". Disabled
            // projects are filtered out here.
            QFilter qFilter = new QFilter("number", "in", number.toString().split(",")).and("enable", "=", "1");
            DynamicObject[] projects = BusinessDataServiceHelper.load("eafc_im_project", EafcUtil.getAllFieldSql("eafc_im_project", new String[0]), qFilter.toArray());
            for (DynamicObject project : projects) {
                String executeType = project.getString("eafc_execute_type");
                // A skipped project only logs an error, and the loop continues with the remaining
                // projects.
                if (StringUtil.equals(executeType, "2")) {
                    logger.error("该方案的执行类型不是自动启动,编码:{}", project.getString("number"));
                } else {
                    logger.info("开始执行方案,编码:{}", project.getString("number"));
                    ProjectService service = ProjectService.getInstance();
                    // The project id is passed as loaded, and only the result's description is
                    // used.
                    Map<String, String> result = service.execute(project.get("id"));
                    logger.info("结束执行方案,返回:{}", result.get("description"));
                }
            }
            return;
        }
        // This point is reached only when the map is null or the code is empty, because the branch
        // above always returns.
        logger.error("方案编码number为空");
        throw new KDBizException(ResManager.loadKDString("方案编码number为空", "IntegrateProjectAutoExecuteTask_0", "eafc-collect"));
    }
}
