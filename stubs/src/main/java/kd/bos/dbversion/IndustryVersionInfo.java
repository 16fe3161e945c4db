// Stand-in of the host's record of an installed product's version.
package kd.bos.dbversion;

public class IndustryVersionInfo {
    private final String industry;
    private final String version;

    public IndustryVersionInfo(String industry, String version) {
        this.industry = industry;
        this.version = version;
    }

    public String getIndustry() {
        return industry;
    }

    public String getVersion() {
        return version;
    }
}
