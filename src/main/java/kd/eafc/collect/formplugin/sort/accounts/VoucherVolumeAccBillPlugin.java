/*
 * Fixes the input form type to TYPE_ZB for the shared bill behaviour of
 * AbstractVoucherVolumeBillPlugin; nothing else is overridden.
 */
package kd.eafc.collect.formplugin.sort.accounts;

import kd.eafc.collect.formplugin.sort.AbstractVoucherVolumeBillPlugin;

/**
 * 整理案卷，账簿类单据界面（总账、明细账、日记账、固定资产卡片）
 */
public class VoucherVolumeAccBillPlugin extends AbstractVoucherVolumeBillPlugin {

	@Override
	protected String getInputFormType() {
		return "TYPE_ZB";
	}
}
