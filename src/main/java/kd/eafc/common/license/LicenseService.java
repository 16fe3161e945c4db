/*
 * The three license plugin bases call this from preOpenForm; it can only cancel the opening, never
 * change the form shown.
 */
package kd.eafc.common.license;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 电子档案采集模块的许可校验：打开页面前向平台许可服务校验本应用的许可，未获许可则取消打开并提示原因。
 */
public class LicenseService {

    public static final String APP_ID = "eafc";

    private LicenseService() {
    }

    public static void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        // The check is made per form id within the eafc app and runs on every opening, since
        // nothing here keeps the result.
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(APP_ID, parameter.getFormId());
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }
}
