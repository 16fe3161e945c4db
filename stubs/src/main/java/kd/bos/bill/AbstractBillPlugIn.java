// Stand-in of the host platform's AbstractBillPlugIn: the base of a bill form's plug-ins; a bill form fires the
// same events as any form, so it adds nothing to AbstractFormPlugin here.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
