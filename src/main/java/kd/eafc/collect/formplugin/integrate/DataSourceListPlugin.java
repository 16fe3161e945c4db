/*
 * Runs the default pre-open handling for the data source list, then passes the same event to
 * LicenseService.preOpenForm.
 */
package kd.eafc.collect.formplugin.integrate;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.eafc.common.license.LicenseService;

public class DataSourceListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		LicenseService.preOpenForm(e);
	}

}
