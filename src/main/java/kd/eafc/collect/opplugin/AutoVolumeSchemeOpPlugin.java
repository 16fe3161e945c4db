/*
 * Operation plugin for the auto-volume scheme entity. During property preparation it has EafcUtil
 * add fields to the event. It registers AutoVolumeSchemeValidator for the operation. Inside the
 * save transaction it empties the allocated-organization entries of every scheme whose control
 * strategy is "5".
 */
package kd.eafc.collect.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.util.EafcUtil;

public class AutoVolumeSchemeOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(AutoVolumeSchemeOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The validator and the save step below read ctrlstrategy, eafc_business_type and several
		// entry collections from the data entities, so those fields need to be loaded.
		EafcUtil.addFields(e, billEntityType);
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AutoVolumeSchemeValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String optKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only save clears the allocation entries. Enable and any other operation leave them as
		// they are.
		if ("save".equals(optKey)) {
			for (DynamicObject dataEntity : dataEntities) {
				String ctrlStrategy = dataEntity.getString("ctrlstrategy");
				// Strategy "5" is the global case that the validator limits to one enabled scheme
				// per category, so allocations are dropped before the data is written.
				if ("5".equals(ctrlStrategy)) {
					//全局共享情况，分配组织删除
					dataEntity.set("allo_arcorg_entryentity", null);
				}
			}
		}
	}

}
