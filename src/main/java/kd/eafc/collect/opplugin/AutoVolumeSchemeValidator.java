/*
 * Validates auto-volume scheme data entities for the save and enable operations by adding error
 * messages to each offending entity, never by throwing. Both operations run two uniqueness checks
 * against stored eafc_autovolume_scheme records. For strategy "5", no other enabled scheme may
 * share the same applicable category. For strategy "8", no other enabled scheme of that category
 * may allocate any of the same organizations. Save also checks required fields and the rule
 * entries. Each entity is checked on its own and can collect several messages.
 */
package kd.eafc.collect.opplugin;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.collect.EafcAutovolumeSchemeConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 自动组卷方案校验
 */
public  class AutoVolumeSchemeValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Any operation key other than save or enable adds no messages, so this validator lets it
		// through.
		String opKey = this.getOperateKey();
		if ("save".equals(opKey)) {
			checkSave();
		} else if ("enable".equals(opKey)) {
			checkEnable();
		}

	}



	/**
	 * @description 启用操作校验
	 */
	private void checkEnable() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			// 全局只有一条全局共享控制策略启用的组卷方案
			checkCtrlStrategy(dataEntity, dynamicObject);
			//分配组织重复性校验
			checkAllocationArcOrg(dataEntity,dynamicObject);
		}
	}

	/**
	 * @description 保存操作校验
	 */
	private void checkSave() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			//全局只有一条全局共享控制策略启用的组卷方案
			checkCtrlStrategy(dataEntity, dynamicObject);
			//被分配组织重复性校验
			checkAllocationArcOrg(dataEntity,dynamicObject);
			//自动组卷规则校验
			checkAutoRuleCondition(dataEntity, dynamicObject);
            // 适用分类
            if (null == dynamicObject.getDynamicObject("eafc_business_type")) {
                // The uniqueness checks return early when the category is missing, so this message
                // is the only one a save gets for it.
                this.addErrorMessage(dataEntity,ResManager.loadKDString("请录入适用分类", "AutoVolumeSchemeValidator_0", "eafc-collect"));
            }
            // 排序规则
            if (dynamicObject.getDynamicObjectCollection("eafc_sort_entryentity").isEmpty()) {
                // At least one sort rule row is required, whatever the other settings are.
                this.addErrorMessage(dataEntity,ResManager.loadKDString("请录入卷(册)内排序规则", "AutoVolumeSchemeValidator_1", "eafc-collect"));
            }
            // 组卷规则(必录)
            if (dynamicObject.getDynamicObjectCollection("eafc_entryentity").isEmpty()
				&& dynamicObject.getBoolean("eafc_is_auto_pack_vol")) {
                // Reached only when the rule list is empty and automatic packing is on. With
                // automatic packing off, an empty rule list passes.
                this.addErrorMessage(dataEntity,ResManager.loadKDString("请录入自动组卷(册)规则", "AutoVolumeSchemeValidator_2", "eafc-collect"));
            }
			// 规则明细维度必录
			if (!dynamicObject.getDynamicObjectCollection("eafc_entryentity").isEmpty()
				&& dynamicObject.getBoolean("eafc_is_auto_pack_vol")) {
				// These per-entry checks run only when there are rules and automatic packing is
				// on.
				DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
				// Counts entries not marked as control rules. When it reaches the entry total, for
				// example 3 unmarked out of 3, no automatic rule exists and the message below is
				// added once.
				int noControlRuleCnt = 0;
				for (DynamicObject entry : entrys) {
					if (!entry.getBoolean("set_control_rule")) {
						noControlRuleCnt++;
                        continue;
                    }
					String archCondition = entry.getString("eafc_arch_condition");
					// Entries whose condition equals ArchCondition.VAR_1 need no detail
					// dimensions. Any other condition needs at least one subentry, and each
					// failing entry adds its own copy of the message.
					if (!EafcAutovolumeSchemeConstant.ArchCondition.VAR_1.getValue().equals(archCondition)) {
						DynamicObjectCollection archCol = entry.getDynamicObjectCollection("eafc_subentryentity");
						if (archCol.isEmpty()) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("明细维度设置不能为空!", "AutoVolumeSchemeValidator_3", "eafc-collect"));
						}
					}
				}
				if (noControlRuleCnt == entrys.size()) {
					this.addErrorMessage(dataEntity,ResManager.loadKDString("开启在线接收自动组卷，至少需要一条规则设为自动规则。", "AutoVolumeSchemeValidator_4", "eafc-collect"));
				}
			}
		}
	}

	/**
	 * @description 自动组卷规则校验
	 */
	private void checkAutoRuleCondition(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
		// Runs for every save whether or not automatic packing is on. Entries without
		// set_control_rule are skipped, so their condition and detail may stay blank.
		DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
		for (DynamicObject entry : entrys) {
			boolean setAutoRule = entry.getBoolean("set_control_rule");
			if (!setAutoRule) {
				continue;
			}
			String condition = entry.getString("eafc_arch_condition");
			String detail = entry.getString("eafc_arch_detail");
			if (StringUtils.isEmpty(condition)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("设置自动规则时，自动规则条件不能为空。", "AutoVolumeSchemeValidator_5", "eafc-collect"));
			} else if ("2".equals(condition) || "3".equals(condition)) {
				if (StringUtils.isEmpty(detail)) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("设置自动规则时，自动规则条件为等于或不等于时，自动规则明细不能为空。", "AutoVolumeSchemeValidator_6", "eafc-collect"));
				}
			}
		}
	}

	/**
	 * @description 分配组织重复性校验
	 */
	private void checkAllocationArcOrg(ExtendedDataEntity dataEntity, DynamicObject dynamicObject){

		String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
		// Only strategy "8" is checked here. Every other strategy returns without a query or a
		// message.
		if (!"8".equals(ctrlStrategy)) {
			return;
		}
		DynamicObjectCollection allocationEntryEntity = dynamicObject.getDynamicObjectCollection("allo_arcorg_entryentity");
		// An empty allocation list is an error in itself and ends the check before the duplicate
		// query.
		if(allocationEntryEntity.size() == 0) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("控制策略为：按组织分配，至少分配一家组织。", "AutoVolumeSchemeValidator_7", "eafc-collect"));
			return;
		}
		DynamicObject businessTypeDyn = dynamicObject.getDynamicObject("eafc_business_type");
		// 未录入适用分类时由保存校验单独提示
		if (businessTypeDyn == null) {
			return;
		}
		// Collects the primary key of the organization on each allocation row for the in filter
		// below.
		List<DynamicObject> arcOrgDynList = allocationEntryEntity.stream().map(item -> item.getDynamicObject("arc_org")).collect(Collectors.toList());
		List<Object> arcOrgIdList = arcOrgDynList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());

		//同时满足组织也在其他方案中有配置，并且方案是启用，并且是同一组织则报错
		List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(4);
		// The four filters are combined: a different scheme id, any shared allocated organization,
		// enabled, and the same category.
		qFilterList.add(new QFilter("id", "!=", dynamicObject.get("id")));
		qFilterList.add(new QFilter("allo_arcorg_entryentity.arc_org", "in", arcOrgIdList));
		qFilterList.add(new QFilter("enable", "=", "1"));
		qFilterList.add(new QFilter("eafc_business_type","=",businessTypeDyn.getPkValue()));
		// The organization name is selected alongside the scheme number so that the message can
		// list the names.
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_autovolume_scheme", "number,allo_arcorg_entryentity.arc_org.name", qFilterList.toArray(new QFilter[0]));
		if (dynamicObjectCollection.size() > 0) {
			Set<String> nameSet = new HashSet<>();
			// Only the first row's scheme number is reported, even when several schemes match.
			// nameSet gathers names from every row, drops duplicates, and they are joined with a
			// full-width comma.
			String schemeName = dynamicObjectCollection.get(0).getString("number");
			for (DynamicObject dyn : dynamicObjectCollection) {
				nameSet.add(dyn.getString("allo_arcorg_entryentity.arc_org.name"));
			}
			this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分配组织：%s，已经存在于方案：%s，不可重复配置。", "AutoVolumeSchemeValidator_8", "eafc-collect"), String.join("，", nameSet), schemeName));
		}
	}

	/**
	 * @description 全局只有一条全局共享控制策略启用的组卷方案
	 */
	private void checkCtrlStrategy(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {

		String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
		// Only strategy "5" schemes are limited to one enabled scheme per category. Other
		// strategies return without a query.
		if (!"5".equals(ctrlStrategy)) {
			return;
		}

		DynamicObject businessTypeDyn = dynamicObject.getDynamicObject("eafc_business_type");
		// 未录入适用分类时由保存校验单独提示
		if (businessTypeDyn == null) {
			return;
		}
		// Looks for any other enabled strategy "5" scheme with the same category. Finding one
		// fails this entity for both save and enable.
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(4);
		qFilters.add(new QFilter("ctrlstrategy", "=", "5"));
		qFilters.add(new QFilter("eafc_business_type", "=", businessTypeDyn.getPkValue()));
		qFilters.add(new QFilter("enable", "=", "1"));
		//过滤自身方案（已经启用的方案校验自己会校验出来是重复的）
		qFilters.add(new QFilter("id", "!=", dynamicObject.getLong("id")));

		// exists only reports whether a match is present, so the message cannot name the
		// conflicting scheme.
		if (QueryServiceHelper.exists("eafc_autovolume_scheme", qFilters.toArray(qFilters.toArray(new QFilter[0])))) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("一个适用分类只能存在一条控制策略为全局共享的已启用的组卷方案配置。", "AutoVolumeSchemeValidator_9", "eafc-collect"));
		}

	}

}
