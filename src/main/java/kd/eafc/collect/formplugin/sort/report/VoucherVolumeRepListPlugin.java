/*
 * Points the shared volume list behaviour at form eafc_voucher_volume_rep with input form type
 * TYPE_BB; these two strings are all this subclass adds.
 */
package kd.eafc.collect.formplugin.sort.report;

import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeListPlugin;

/**
 * 整理案卷，报告类案卷列表：新增、编辑打开报告类案卷界面（VoucherVolumeRepBillPlugin）
 */
public class VoucherVolumeRepListPlugin extends AbstractVoucherVolumeListPlugin {

	@Override
	protected String getVolumeFormId() {
		return "eafc_voucher_volume_rep";
	}

	@Override
	protected String getInputFormType() {
		return "TYPE_BB";
	}
}
