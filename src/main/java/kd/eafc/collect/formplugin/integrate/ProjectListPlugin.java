/*
 * Backs the scheme list. It filters which schemes appear, turns the control strategy code into
 * text, and runs the "execute" and "exedelete" operations. After one of these succeeds,
 * afterDoOperation checks that exactly one approved, enabled scheme was acted on. It then either
 * runs the scheme through ProjectService, shows warning tips, or asks for confirmation. Confirmed
 * choices come back through confirmCallBack by callback id and act on the list's currently
 * selected row. setFilter reads permitted org ids through getOrgMap, which caches them in the page
 * cache.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.license.LicenseService;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc , 集成归档方案 列表插件
 */
public class ProjectListPlugin extends LicenseListPlugin {

	/**
	 * Same cache key text as ProjectFormPlugin. It is read and written through this list view's
	 * page cache.
	 */
	private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";

	/**
	 * Shown in this order by showMessage, one warning line per entry. The texts are loaded when
	 * the class is initialised. The list has a fixed size because it comes from Arrays.asList.
	 */
	public static final List<String> TIPS = Arrays.asList(new String[] {
			ResManager.loadKDString("1、请先前往【集成任务监控】界面，检查当前方案是否存在以下任务：", "ProjectListPlugin_0", "eafc-collect", new Object[0]),
			ResManager.loadKDString("执行中任务（含：待采集、采集中、待解析 状态）", "ProjectListPlugin_1", "eafc-collect", new Object[0]),
			ResManager.loadKDString("退回中任务（含：待退回、退回中 状态）", "ProjectListPlugin_2", "eafc-collect", new Object[0]),
			ResManager.loadKDString("2、若存在上述任务，需手动将其标记为\"失败\"，方可重新进行归档操作。", "ProjectListPlugin_3", "eafc-collect", new Object[0]) 
	});

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		LicenseService.preOpenForm(e);
	}

	/**
	 * 操作执行后
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args){
		String operateKey = args.getOperateKey();
		// 立即执行、重新执行、执行反归档
		if(!(StringUtil.equals(operateKey, "execute") || StringUtil.equals(operateKey, "exedelete"))){
			return;
		}

		// Only rows where the operation succeeded are counted. For example, two selected rows that
		// both succeed give size 2, so only the error is shown and nothing runs.
		List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
		// 仅支持单条数据操作
		if (successPkIds.size() != 1){
			getView().showErrorNotification(ResManager.loadKDString("请选择一条数据", "ProjectListPlugin_4", "eafc-collect", new Object[0]));
			return;
		}

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(successPkIds.get(0),"eafc_im_project");
		// A scheme runs only when its status is "C" and enable is "1"; the first failing check
		// shows its own message and ends the method.
		if (!StringUtil.equals(dynamicObject.getString("status"), "C")){ // 非审核状态的单据不能执行
			getView().showErrorNotification(ResManager.loadKDString("未审核的数据不能立即执行。", "ProjectListPlugin_5", "eafc-collect", new Object[0]));
			return;
		}
		if (!StringUtil.equals(dynamicObject.getString("enable"), "1")){ // 未启用的单据不能执行
			getView().showErrorNotification(ResManager.loadKDString("未启用的数据不能立即执行。", "ProjectListPlugin_6", "eafc-collect", new Object[0]));
			return;
		}

		// The running-task check comes before the executed check. So a scheme with both a running
		// task and a completed log gets the tips, not the re-run confirmation.
		if(StringUtil.equals(operateKey, "execute")){
			// 执行归档时，判断是否存在正在执行的方案，如果有，则提示
			if(isInExecution(successPkIds.get(0))){
				showMessage();
				return;
			}
			// 重新执行，提醒用户 会全量覆盖已归档数据
			if(isExecuted(successPkIds.get(0))){
				// The re-run itself happens in confirmCallBack under this same id; this method
				// only asks.
				ConfirmCallBackListener listener = new ConfirmCallBackListener("EAFC_RE_EXE_CONFIRM_BACK", this);
				getView().showConfirm(ResManager.loadKDString("该方案已执行，重新执行将会全量覆盖已归档数据，是否继续执行？",
								"ProjectListPlugin_7", "eafc-collect", new Object[0]),
									MessageBoxOptions.OKCancel, listener);
				return;
			}

			// The service returns a map with "errcode" and "description". Success is decided only
			// by comparing errcode with ErrorType.SUCCESS, and description is shown either way.
			Map<String, String> result = ProjectService.getInstance().execute(successPkIds.get(0));// 成功后，获取结果并给出提示
			if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))){
				getView().showSuccessNotification(result.get("description"));
			}else {
				getView().showErrorNotification(result.get("description"));
			}
		}
		// 执行反归档
		else {
			// 操作确认
			ConfirmCallBackListener listener = new ConfirmCallBackListener("EAFC_EXE_DELETE_CONFIRM_BACK", this);
			// The unarchive path always goes through a confirmation first. The deletion runs only
			// in the EAFC_EXE_DELETE_CONFIRM_BACK branch of confirmCallBack.
			getView().showConfirm(ResManager.loadKDString("执行反归档后，系统将自动参照方案中设置的组织、期间、归档内容进行删除已归档数据且不可恢复，请确定是否继续执行？",
							"ProjectListPlugin_8", "eafc-collect", new Object[0]), MessageBoxOptions.OKCancel, listener);
		}
	}

	// 提示用户先处理执行中或退回中的任务
	public void showMessage(){
		String title = ResManager.loadKDString("归档方案执行操作提示", "ProjectListPlugin_9", "eafc-collect", new Object[0]);

		getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
		OperationResult operationResult = new OperationResult();
		operationResult.setSuccess(false);
		operationResult.setMessage("");

		// Each tip becomes a Warning-level error entry with the same title. The result is marked
		// failed with an empty message and a bill count of 1, so the view shows the tips as one
		// operation result.
		for (String msg : TIPS) {
			OperateErrorInfo errorInfo = new OperateErrorInfo();
			errorInfo.setLevel(ErrorLevel.Warning);
			errorInfo.setMessage(msg);
			errorInfo.setTitle(title);
			operationResult.addErrorInfo(errorInfo);
		}
		operationResult.setShowMessage(false);
		operationResult.setBillCount(1);
		getView().showOperationResult(operationResult, title);
	}

	/**
	 * 判断是否存在执行中的任务
	 * @param projectId 方案id
	 * @return true-存在，false-不存在
	 */
	public boolean isInExecution(Object projectId){
		QFilter qFilter = new QFilter("eafc_project", "=", projectId);
		// Any execution log for this project with one of these five status codes counts as in
		// progress.
		QFilter statusFilter = new QFilter("eafc_exec_status", "in", Arrays.asList("0", "3", "4", "6", "7"));
		// Whole log records are loaded only to test whether any exist; a null or empty result
		// means false.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "id, eafc_project, eafc_exec_status", new QFilter[]{qFilter, statusFilter});
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 判断该方案是否执行
	 * @param projectId 方案id
	 * @return true-已执行，false-未执行
	 */
	public boolean isExecuted(Object projectId){
		QFilter qFilter = new QFilter("eafc_project", "=", projectId);
		// Only logs with status "2" count as an earlier execution.
		QFilter statusFilter = new QFilter("eafc_exec_status", "in", Collections.singletonList("2"));
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_im_project_exec_log", "id, eafc_project, eafc_exec_status", new QFilter[]{qFilter, statusFilter});
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 操作确认回调
	 * @param evt
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt){
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		// 反归档
		if("EAFC_EXE_DELETE_CONFIRM_BACK".equals(callBackId)){
			if (evt.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				// Acts on the row selected when the dialog closes, not on the pk checked in
				// afterDoOperation, so it relies on the selection not having changed.
				ListSelectedRow currentSelectedRowInfo = ((IListView) getView()).getCurrentSelectedRowInfo();
				Map<String, String> result = ProjectService.getInstance().executeDelete(currentSelectedRowInfo.getPrimaryKeyValue());// 成功后，获取结果并给出提示
				if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))){
					getView().showSuccessNotification(result.get("description"));
				}else {
					getView().showErrorNotification(result.get("description"));
				}
			}
		}
		// 重新执行
		else if("EAFC_RE_EXE_CONFIRM_BACK".equals(callBackId)){
			if (evt.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				ListSelectedRow currentSelectedRowInfo = ((IListView) getView()).getCurrentSelectedRowInfo();
				// The running-task check is not repeated here; it was done before the confirmation
				// was shown.
				Map<String, String> result = ProjectService.getInstance().execute(currentSelectedRowInfo.getPrimaryKeyValue());// 成功后，获取结果并给出提示
				if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))){
					getView().showSuccessNotification(result.get("description"));
				}else {
					getView().showErrorNotification(result.get("description"));
				}
			}
		}
	}

	/**
	 * 列表过滤
	 * @param e
	 */
	public void setFilter(SetFilterEvent e) {
		// 集成归档方案有全局共享、按组织分配两种使用范围
		QFilter filter = new QFilter("fpy_ctrlstrategy", "=", "1")
							.or("createorg.id", "=", RequestContext.get().getOrgId());	// 当前登录用户所属组织创建的方案
		// 方案【控制策略】为【按组织分配】的，数据权限部分按照【组织】过滤
		Set<Long> orgSet = getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		// With no permitted orgs, the filter keeps only global schemes and schemes created by the
		// login org.
		if (orgSet.size() > 0) {
			filter.or("eafc_entryentity_org.eafc_arcorg.id", "in", orgSet);	// 分配给当前用户有权限组织的方案
		}

		// One OR filter is added: strategy "1", created by the login org, or assigned to a
		// permitted org.
		e.addCustomQFilter(filter);
	}

	@Override	// 打包数据（展示）
	public void packageData(PackageDataEvent e) {
		ColumnDesc column = (ColumnDesc)e.getSource();
		// Only the fpy_ctrlstrategy column is rewritten. Value "1" shows as global share and any
		// other non-null value as by-org, while null is left as it is.
		if ((column != null) && StringUtils.equals("fpy_ctrlstrategy", column.getFieldKey())) {
			Object value = e.getFormatValue();
			if (value != null) {
				e.setFormatValue( "1".equals(value) ? "全局共享" : "按组织分配" );
			}
		}
	}

	/**
	 * 获取归档管理的集成归档权限与组织映射
	 */
	private Map<String, List<Long>> getOrgMap(){
		// Same caching as the form plugin's getOrgMap: the first call in this view queries, and
		// later calls deserialize the stored Base64 string.
		IPageCache pageCache = getView().getPageCache();
		String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
		Map<String, List<Long>> collectPermMap = null;

		if(StringUtil.isBlank(permCacheMapStr)){
			collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect", EafcCollectConstant.getEntityMap().values().toArray(new String[]{}),
										"47150e89000000ac");
			pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
		}
		else {
			collectPermMap = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(permCacheMapStr);
		}
		return collectPermMap;
	}


}
