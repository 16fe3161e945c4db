/*
 * Report plugins that extend this get the license check on opening, run after the base class's own
 * preOpenForm.
 */
package kd.eafc.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 需许可校验的报表插件基类。
 */
public abstract class LicenseReportPlugin extends AbstractReportFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseService.preOpenForm(e);
    }
}
