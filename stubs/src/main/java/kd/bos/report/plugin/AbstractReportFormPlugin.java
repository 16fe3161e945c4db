// Stand-in of the host platform's report form plug-in: a form plug-in with the report's query events.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void afterQuery(ReportQueryParam queryParam) {
    }
}
