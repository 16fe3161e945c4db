// Stand-in of the host's print data source: its name in the template and the key of the bill printed.
package kd.bos.print.core.data.datasource;

public class PrtDataSource {
    private final String dsName;
    private final Object pkId;

    public PrtDataSource(String dsName, Object pkId) {
        this.dsName = dsName;
        this.pkId = pkId;
    }

    public String getDsName() {
        return dsName;
    }

    public Object getPkId() {
        return pkId;
    }
}
