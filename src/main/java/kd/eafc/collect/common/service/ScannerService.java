/*
 * Builds the JSON data for a custom scanner control and reads back the events it sends. init and
 * scanner both fill the page id, an upload save path from getAttachDir with the page id appended,
 * the upload address, a timestamp and the form entity id. They also add scanner settings from
 * setScannerParam and the installer address from getJsScanner, then push the object with setData.
 * uploadFinish and scannerFail sort the event strings the control returns.
 */
package kd.eafc.collect.common.service;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;

public class ScannerService {

	/**
	 * Format arguments are tenant, account, year, day and type. This pattern gives
	 * /tenant/account/yyyy/eafc/yyyyMMdd/type/; the _1 pattern moves the year after "eafc".
	 */
	private static final String FMT_ATT_PATH = "/%s/%s/%s/eafc/%s/%s/";
	private static final String FMT_ATT_PATH_1 = "/%s/%s/eafc/%s/%s/%s/";
	public static final String OPERATE_ATTACH = "attach";
	public static final String JS_SCANNER_LOCATE = "kingdee/imc/scanner/rq-scanner/lib/JsScanner.msi";

	public static void init(CustomControl control, String pageId) {

		RequestContext request = RequestContext.get();
		JSONObject map1 = new JSONObject();
		map1.put("pageId", pageId);

		map1.put("init", "init");

		map1.put("savePath", getAttachDir(ScannerService.OPERATE_ATTACH) + pageId);
		// Unlike scanner, init joins the context path and "attachment/upload.do" with no slash
		// handling, so it depends on the path already ending in "/".
		map1.put("uploadUrl", request.getClientFullContextPath() + "attachment/upload.do");
		map1.put("time", System.currentTimeMillis());
		map1.put("fid", control.getView().getEntityId());

		setScannerParam(map1);
		map1.put("downloadUrl", getJsScanner());

		control.setData(map1);
	}

	public static void scanner(CustomControl control, String pageId, String operate) {

		RequestContext request = RequestContext.get();
		JSONObject map1 = new JSONObject();
		map1.put("pageId", pageId);
		map1.put("operate", operate);

		map1.put("savePath", getAttachDir(ScannerService.OPERATE_ATTACH) + pageId);
		String contextPath = request.getClientFullContextPath();
		// The trailing slash is stripped so contextPath can be sent alone and
		// "/attachment/upload.do" does not produce a double slash.
		if (contextPath.endsWith("/")) {
			contextPath = contextPath.substring(0, contextPath.length() - 1);
		}

		map1.put("contextPath", contextPath);
		map1.put("uploadUrl", contextPath + "/attachment/upload.do");
		map1.put("time", System.currentTimeMillis());
		map1.put("fid", control.getView().getEntityId());

		setScannerParam(map1);

		map1.put("downloadUrl", getJsScanner());

		control.setData(map1);
	}

	private static void setScannerParam(JSONObject param) {
		// 扫描参数
		Map<String, String> map = null;
		String resolution = null;
		String scannerType = null;
		String limitpixel = null;

		// As written, map is null, so these branches never run. The control gets scannerType "rq",
		// resolution "100" and fileLimitPixel "2000", and no productKey.
		if (map != null) {
			resolution = StringUtils.trimToEmpty(map.get("resolution"));
			scannerType = StringUtils.trimToEmpty(map.get("scanner_type"));
			limitpixel = StringUtils.trimToEmpty(map.get("limitpixel"));
		}
		if (StringUtils.isEmpty(scannerType)) {
			scannerType = "rq";
		}
		if (map != null && "dm".equals(scannerType)) {
			param.put("productKey", map.get("productkey"));
		}
		if (StringUtils.isEmpty(resolution)) {
			resolution = "100";
		}
		if (StringUtils.isEmpty(limitpixel)) {
			limitpixel = "2000";
		}

		param.put("scannerType", scannerType);
		param.put("resolution", resolution);
		param.put("fileLimitPixel", limitpixel);
	}

	/**
	 * 关闭窗口
	 * @param eventArgs
	 */
	public static boolean uploadFinish(String eventArgs) {
		// indexOf(...) > 0 matches only when a marker occurs after the first character of the
		// event string.
		if (eventArgs != null && (eventArgs.indexOf("cancelSelectSource") > 0
				|| eventArgs.indexOf("confirmDownload") > 0 || eventArgs.indexOf("cancelDownload") > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the event is JSON with a non-empty description, shown as a tip. Known
	 * installer, connection and driver messages get specific prompts and return false. Anything
	 * else, including null, is shown raw as an error and returns false.
	 */
	public static boolean scannerFail(AbstractFormPlugin plugin, String eventArgs) {
		if (eventArgs != null) {
			if (eventArgs.indexOf("JsScanner.msi") > 0) {
				// The "downJsScanner" callback id goes back to the plugin when the user answers
				// the install prompt.
				plugin.getView().showConfirm(
						ResManager.loadKDString("扫描仪需要安装JsScanner，是否安装？", "ScannerService_0", "eafc-collect"),
						MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("downJsScanner", plugin));
				return false;
			}else if (eventArgs.indexOf("websocket connect error") > 0) {
				plugin.getView().showTipNotification(ResManager.loadKDString("请确认已经连接并打开扫描仪！", "ScannerService_1", "eafc-collect"), 3000);
				return false;
			}else if(eventArgs.indexOf("No data source found in this environment") > 0){
				plugin.getView().showTipNotification(ResManager.loadKDString("请检查是否正确安装扫描仪驱动！", "ScannerService_2", "eafc-collect"), 3000);
				return false;
			}
			JSONObject js = null;
			try {
				js = JSONObject.parseObject(eventArgs);
			} catch (JSONException e) {
				js = null;
			}
			if (js != null) {
				String description = js.getString("description");
				if (!StringUtils.isEmpty(description)) {
					plugin.getView().showTipNotification(description, 3000);
					return true;
				}
			}
		}
		plugin.getView().showErrorNotification(eventArgs);
		return false;
	}

	public static String getAttachDir(String type) {
		RequestContext context = RequestContext.get();
		// The pattern is chosen by EafcUtil.isConfigFileUploadPath(); false selects FMT_ATT_PATH.
		// The year and the day each come from a separate new Date().
		return String.format((!EafcUtil.isConfigFileUploadPath() ? FMT_ATT_PATH : FMT_ATT_PATH_1),
				context.getTenantId(), context.getAccountId(), DateUtils.format(new Date(), "yyyy"),
				DateUtils.format(new Date(), "yyyyMMdd"), type);
	}

	public static String getJsScanner() {
		RequestContext request = RequestContext.get();
		// The installer path has no leading slash, so this relies on the context path ending in
		// "/".
		return request.getClientFullContextPath() + JS_SCANNER_LOCATE;
	}
}
