/*
 * Fixes the input form type to TYPE_QT for the shared bill behaviour of
 * AbstractVoucherVolumeBillPlugin; nothing else is overridden.
 */
package kd.eafc.collect.formplugin.sort.accounts;

import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeBillPlugin;

/**
 * 整理案卷，其他类单据界面（银行对账单、余额调节表、纳税申报）
 */
public class VoucherVolumeQtBillPlugin extends AbstractVoucherVolumeBillPlugin {

	@Override
	protected String getInputFormType() {
		return "TYPE_QT";
	}
}
