/*
 * Fixes the input form type to TYPE_PZ for the shared bill behaviour of
 * AbstractVoucherVolumeBillPlugin; nothing else is overridden.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeBillPlugin;

/**
 * 整理案卷，凭证类单据界面（凭证、单据、银行回单、发票）
 */
public class VoucherVolumeVouBillPlugin extends AbstractVoucherVolumeBillPlugin {

	@Override
	protected String getInputFormType() {
		return "TYPE_PZ";
	}
}
