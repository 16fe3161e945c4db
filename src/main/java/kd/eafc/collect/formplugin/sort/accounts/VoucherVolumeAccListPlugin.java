/*
 * Points the shared volume list behaviour at form eafc_voucher_volume_acc with input form type
 * TYPE_ZB, the same type string VoucherVolumeAccBillPlugin returns.
 */
package kd.eafc.collect.formplugin.sort.accounts;

import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeListPlugin;

/**
 * 整理案卷，账簿类案卷列表：新增、编辑打开账簿类案卷界面（VoucherVolumeAccBillPlugin）
 */
public class VoucherVolumeAccListPlugin extends AbstractVoucherVolumeListPlugin {

	@Override
	protected String getVolumeFormId() {
		return "eafc_voucher_volume_acc";
	}

	@Override
	protected String getInputFormType() {
		return "TYPE_ZB";
	}
}
