// Stand-in of the host's print template plug-in base: the host calls beforeLoadData and afterLoadData
// for the main data source, then loadCustomData for each custom data source of the template.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    private MainDataVisitor mainDataVisitor;

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public MainDataVisitor getMainDataVisitor() {
        return mainDataVisitor;
    }

    public void setMainDataVisitor(MainDataVisitor mainDataVisitor) {
        this.mainDataVisitor = mainDataVisitor;
    }
}
