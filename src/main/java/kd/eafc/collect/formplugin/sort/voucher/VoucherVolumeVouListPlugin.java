/*
 * Points the shared volume list behaviour at form eafc_voucher_volume_vou with input form type
 * TYPE_PZ, the same type string VoucherVolumeVouBillPlugin returns.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeListPlugin;

/**
 * 整理案卷，凭证类案卷列表：新增、编辑打开凭证类案卷界面（VoucherVolumeVouBillPlugin）
 */
public class VoucherVolumeVouListPlugin extends AbstractVoucherVolumeListPlugin {

	@Override
	protected String getVolumeFormId() {
		return "eafc_voucher_volume_vou";
	}

	@Override
	protected String getInputFormType() {
		return "TYPE_PZ";
	}
}
