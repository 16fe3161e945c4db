// Stand-in of the host's custom print data source: rows a print plug-in supplies itself.
package kd.bos.print.core.data.datasource;

public class CustomDataSource extends PrtDataSource {
    public CustomDataSource(String dsName, Object pkId) {
        super(dsName, pkId);
    }
}
