/*
 * Points the shared volume list behaviour at form eafc_voucher_volume_qt with input form type
 * TYPE_QT, the same type string VoucherVolumeQtBillPlugin returns.
 */
package kd.eafc.collect.formplugin.sort.accounts;

import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeListPlugin;

/**
 * 整理案卷，其他类案卷列表：新增、编辑打开其他类案卷界面（VoucherVolumeQtBillPlugin）
 */
public class VoucherVolumeQtListPlugin extends AbstractVoucherVolumeListPlugin {

	@Override
	protected String getVolumeFormId() {
		return "eafc_voucher_volume_qt";
	}

	@Override
	protected String getInputFormType() {
		return "TYPE_QT";
	}
}
