/*
 * Runs after a patch SQL script as an upgrade hook and appends permission-item authorisations for
 * a fixed set of collect forms. It first reads the installed platform version. It returns success
 * without changing anything when the major version is 5 or lower, or when that version cannot be
 * read or parsed. Otherwise each colon-separated config string becomes a five-element row, and all
 * rows are passed in one call to PermissionServiceHelper.appendPermItemAuthUpgrade. Any exception
 * from that step is returned as a failed result that carries the stack trace text.
 */
package kd.eafc.collect.upgrade.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @Description 权限升级
 */
public class PermissionUpgradeService implements IUpgradeService {

	private static final Log log = LogFactory.getLog(PermissionUpgradeService.class);

	/**
	 * 处理升级的方法
	 * @param ver       实例的industry标识符
	 * @param iteration 当前实例的迭代版本标识符
	 * @param dbKey     数据库标识符
	 * @param sqlFileName 参数是补丁的sql文件名，执行到脚本时会自动触发
	 * @return 升级结果
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// One result object serves every exit path, and each path sets the success flag explicitly
		// before returning it.
		UpgradeResult upgradeResult = new UpgradeResult();
		// 判断升级版本 小于等于5.0 直接跳过
		try {
			IndustryVersionInfo version = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
			// Only the text before the first dot is compared: "5.0" gives 5 and skips the upgrade,
			// while "6.1" gives 6 and continues. A null version or a non-numeric major part throws
			// and falls into the catch below.
			if (Integer.parseInt(version.getVersion().split("\\.")[0]) <= 5) {
				log.info("当前苍穹版本小于等于5.0 不升级权限。");
				upgradeResult.setSuccess(true);
				return upgradeResult;
			}
		} catch (Exception e) {
			// A failed version lookup is still reported as success, so the caller sees no error
			// and permissions are left unchanged.
			log.error("升级程序获取版本号失败，默认不升级权限。", e);
			upgradeResult.setSuccess(true);
			return upgradeResult;
		}

		// 升级 权限到3.0
		Set<String> permCfgSet = Sets.newHashSetWithExpectedSize(16);
		// Each entry has three colon-separated parts. The set drops exact duplicates, and its
		// iteration order, not this listing order, decides the order of the rows passed on.
		permCfgSet.add("fpy_match_relation_conf:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("fpy_match_relation_conf:47150e89000000ac:0=KX5+QVF5+R");
		permCfgSet.add("eafc_archive_log:47150e89000000ac:0=KX5+QVF5+R");
		permCfgSet.add("eafc_autovolume_scheme:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_autovolume_scheme:47150e89000000ac:0=KX5+QVF5+R");
		permCfgSet.add("eafc_volume:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_archive_info:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_archive_info:47150e89000000ac:0=KX5+QVF5+R");
		permCfgSet.add("eafc_image_syn_log:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_image_syn_log:47150e89000000ac:0=KX5+QVF5+R");
		permCfgSet.add("eafc_im_ds_request_log:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_im_project_exec_log:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_im_project_exec_log:47150e89000000ac:0=KX5+QVF5+R");
		permCfgSet.add("eafc_im_fs:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_im_system:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_im_project:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_im_content:47150e89000000ac:47156aff000000ac");
		permCfgSet.add("eafc_voucher_soft_box:47150e89000000ac:50Z77N/V/7RJ");
		permCfgSet.add("eafc_voucher_soft_box:47150e89000000ac:51DUMUR3Q7++");
		permCfgSet.add("eafc_voucher_soft_box:47150e89000000ac:51DUKDWXUU7N");
		permCfgSet.add("eafc_voucher_soft_box:47150e89000000ac:51G01Z/P0QSW");
		permCfgSet.add("eafc_voucher_soft_box:47150e89000000ac:51DUJ954R8IT");
		permCfgSet.add("eafc_volume:47150e89000000ac:51D6OV1A57K6");
		permCfgSet.add("eafc_volume:47150e89000000ac:50Z77N/V/7RJ");
		permCfgSet.add("eafc_volume:47150e89000000ac:51DUFOWQ=B2V");
		permCfgSet.add("eafc_volume:47150e89000000ac:51GZGV14=Y8T");
		try {
			log.info("eafc_collect 开始升级权限 ......");
			List<Object[]> oldEntPerItem2NewMapList = Lists.newArrayListWithExpectedSize(permCfgSet.size());
			for (String permCfg : permCfgSet) {
				String[] split = permCfg.split(":");
				// Row layout is the first part, the second part, the first part again, the third
				// part, then a one-element array holding the three-strategy security entry id. For
				// example, "eafc_volume:A:B" becomes {eafc_volume, A, eafc_volume, B, [id]}.
				Object[] data = {split[0], split[1], split[0], split[2],
						new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}};
				oldEntPerItem2NewMapList.add(data);
			}
			// All rows go in a single call with null as the second argument, and an exception from
			// it sends control to the catch below.
			PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, null);
			log.info("eafc_collect 升级权限结束 ......");
		} catch (Exception e) {
			upgradeResult.setSuccess(false);
			log.error("eafc_collect 权限升级失败");
			// The full stack trace text is returned as error info, while the log line itself
			// carries no exception.
			upgradeResult.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
			return upgradeResult;
		}
		upgradeResult.setSuccess(true);
		return upgradeResult;
	}
}
