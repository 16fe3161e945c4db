// Stand-in of the host platform's licence service. No licence server is reachable here, so it always
// refuses: no key, switch, setting or date lets a check pass.
package kd.bos.servicehelper.license;

import kd.bos.license.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String appId, String formId) {
        return new LicenseCheckResult(false, "未获得应用“" + appId + "”的许可，无法打开“" + formId + "”。");
    }
}
