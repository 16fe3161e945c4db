/*
 * List plugin for content types whose only own step is calling LicenseService.preOpenForm after
 * the base open handling.
 */
package kd.eafc.collect.formplugin.integrate;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.eafc.common.license.LicenseService;

/**
 * @Description 数据接入内容类型列表插件
 * */
public class ContentListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }
}
