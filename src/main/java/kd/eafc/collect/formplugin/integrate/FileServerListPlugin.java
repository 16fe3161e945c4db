/*
 * Before the file-server list opens, runs the base preOpenForm handling and then passes the same
 * event to LicenseService.preOpenForm.
 */
package kd.eafc.collect.formplugin.integrate;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.eafc.common.license.LicenseService;

/**
 * @desc: 文件服务器 列表插件
 */
public class FileServerListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }


}
