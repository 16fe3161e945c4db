/*
 * After the operation's transaction completes, passes the id of the first data entity to
 * VolumeOfflineReceptionService.execute. Any other entities in the same operation are not
 * processed, and nothing runs when the operation carries no entities.
 */
package kd.eafc.collect.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.eafc.collect.service.VolumeOfflineReceptionService;

/**
 * “接收”操作后，对首张单据执行线下接收处理
 */
public class EafcHandoverAcceptFileReceiveOp extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities.length > 0) {
			long id = dataEntities[0].getLong("id");
			new VolumeOfflineReceptionService().execute(id);
		}
	}

}
