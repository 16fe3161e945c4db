/*
 * List page for bank receipts in pre-archiving. It gives the base list plugin its business and
 * archive column lists and handles toolbar items for viewing relations, linking receipts to
 * vouchers and a delete check. It hides the view-voucher row operation for unlinked receipts and
 * opens voucher views after operations. Two popups report back through closedCallBack: the link
 * form under "bank_relation_voucher" shows a success tip, and the related-voucher popup under
 * "delete_vocher_bank_relations" refreshes the list. queryVoucher finds vouchers both through
 * direct receipt links and through bills linked to the receipt.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.helper.ConfigHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description eafc_bank_receipt 银行回单-预归档-列表插件
 */
public class BankPreListPlugin extends AbstractPreListPlugin {
	/**
	 * Field keys returned to AbstractPreListPlugin as this list's business columns; the archive
	 * columns come from the method below.
	 */
	@Override
	protected List<String> getBussinessColumn() {
		return Lists.newArrayList("eafc_tradeid", "eafc_tradedate", "eafc_amount", "eafc_tradetype", "eafc_paymentname",
				"eafc_paymentbank", "eafc_paymentaccount",
				"eafc_payeename", "eafc_payeebank","eafc_payeeaccount" , "eafc_abstract", "eafc_amount_loc", "fpy_rate",
                "eafc_currencyfield");
	}

	@Override
	protected List<String> getArchiveColumn() {
		return Lists.newArrayList("eafc_file_code", "eafc_file_sign", "eafc_file_way", "eafc_entity_status",
				"eafc_pagecount", "eafc_duty_user", "eafc_open_log");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		// Viewing relations needs exactly one selected row; zero rows and several rows each get
		// their own tip and stop here.
		case "check_relation":// 查看关系

			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			if (selectedRows == null || selectedRows.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条数据", "BankPreListPlugin_7","eafc-collect", new Object[0]));
				return;
			} else if (selectedRows.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能选择一条数据查看关系", "BankPreListPlugin_9", "eafc-collect", new Object[0]));
				return;
			} else {
				Object pkId = selectedRows.get(0).getPrimaryKeyValue();
				FormShowParameter showParam = new FormShowParameter();
				showParam.setFormId("eafc_archival_relation");
				showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParam.setCustomParam("fid", String.valueOf(pkId));
				// The relation page gets the receipt id as a string and the business type HD.
				showParam.setCustomParam("businessType", "HD");
				this.getView().showForm(showParam);
			}
			break;

		case "associated_voucher":// 关联凭证
			this.associatedVoucher();
			break;
		case "eafc_del":// 删除
			// isrelVoucher shows a tip when any selected receipt is already linked to a voucher;
			// this handler takes no other step.
			this.isrelVoucher();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Loads the link flag for all selected ids in one query and returns at the first linked
	 * receipt, so the tip appears at most once.
	 */
	public void isrelVoucher() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		List<Object> primaryKeyList = Arrays.asList(primaryKeyValues);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_bank_receipt", "id,eafc_isrel_voucher,",
				new QFilter("id", "in", primaryKeyList).toArray());
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				if ((boolean) dynamicObject.get("eafc_isrel_voucher")) {
					this.getView().showTipNotification(ResManager.loadKDString("存在回单已经关联凭证的情况", "BankPreListPlugin_0","eafc-collect", new Object[0]));
					return;
				}
			}
		}
	}
	
	/**
	 * Loads each selected receipt one at a time. All must exist and share one archive org and one
	 * book type, and the first receipt sets both. E.g. receipts with orgs 10, 10 and 11 stop at
	 * the third with the same-org tip. If every check passes, it opens the floating link form with
	 * the ids, the shared org and book type, and the permission org.
	 */
	public void associatedVoucher() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		if (selectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选要关联的数据", "BankPreListPlugin_1","eafc-collect", new Object[0]));
			return;
		} else {
			Object[] bankKeyIds = selectedRows.getPrimaryKeyValues();
			Set<Long> setArcOrgIDs = new HashSet<Long>();
			Set<Long> setBookTypeIDs = new HashSet<Long>();
			for (Object bankKeyId : bankKeyIds) {
				// 判断回单是否存在
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_bank_receipt",
						"id,eafc_uniqueid,eafc_data_stauts,eafc_isrel_voucher,eafc_arcorg,eafc_book_type", new QFilter[] { new QFilter("id", "=", bankKeyId) });
				if (dynamicObject == null) {
					this.getView().showTipNotification(ResManager.loadKDString("勾选的银行回单不存在", "BankPreListPlugin_2","eafc-collect", new Object[0]));
					return;
				} else {
					// Each set holds at most one id: it is seeded from the first receipt, and any
					// different id ends the method. toArray()[0] below is therefore that shared
					// id.
					if (setArcOrgIDs.size() == 0) {
						setArcOrgIDs.add(dynamicObject.getLong("eafc_arcorg.id"));
					} else if (!setArcOrgIDs.contains(dynamicObject.getLong("eafc_arcorg.id"))) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择相同的归档组织", "BankPreListPlugin_3","eafc-collect", new Object[0]));
						return;
					}
					if (setBookTypeIDs.size() == 0) {
						setBookTypeIDs.add(dynamicObject.getLong("eafc_book_type.id"));
					} else if (!setBookTypeIDs.contains(dynamicObject.getLong("eafc_book_type.id"))) {
						this.getView().showTipNotification(ResManager.loadKDString("请选择相同的机构", "BankPreListPlugin_4","eafc-collect", new Object[0]));
						return;
					}
				}
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eafc_relation_bankvoucher");
			formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
			formShowParameter.setCustomParam("bankKeyIds", bankKeyIds);
			formShowParameter.setCustomParam("arcOrgId", setArcOrgIDs.toArray()[0]);
			formShowParameter.setCustomParam("bookTypeId", setBookTypeIDs.toArray()[0]);
			formShowParameter.setCustomParam("createrArcOrgId", this.getPermOrg().getPkValue());
			// Closing this form returns to closedCallBack under the action id
			// bank_relation_voucher.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "bank_relation_voucher"));
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
        // Only the operation column is changed. The viewvoucher item is hidden for rows whose
        // eafc_isrel_voucher flag is false, and other items keep their visibility.
        if(e.getSource() instanceof ListOperationColumnDesc){
            DynamicObject rowData = e.getRowData();
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                if("viewvoucher".equalsIgnoreCase(operationColItem.getOperationKey())){
                    if(!rowData.getBoolean("eafc_isrel_voucher")){
                        operationColItem.setVisible(false);
                    }
                }
            }
        }

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		switch (operationKey) {
			case "donothing_viewrelvoucher":
				ListSelectedRowCollection selectedRows = this.getSelectedRows();
				// More than 5000 selected rows shows a tip and cancels the operation before it
				// runs.
				if (selectedRows.size() > 5000){
					this.getView().showTipNotification(ResManager.loadKDString("单次查询数量不可以超过5000条。","BankPreListPlugin_6","eafc-collect", new Object[0]));
					args.setCancel(true);
				}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
        switch (operateKey){
            case "viewvoucher":
                // Uses only the first successful primary key, so one voucher view opens per
                // operation.
                this.viewVoucher(args.getOperationResult().getSuccessPkIds().get(0));
                break;
			case "donothing_viewrelvoucher":
				// Reads the current selection again rather than the operation result, so the popup
				// gets every selected id.
				ListSelectedRowCollection selectedRows = this.getSelectedRows();
				Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
				this.viewRelVoucher(primaryKeyValues);
				break;
        }

	}

	private void viewRelVoucher(Object[] primaryKeyValues) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eafc_voucher_bank_pop");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "delete_vocher_bank_relations"));
		// The ids are serialized to one Base64 string so the array can be passed as a custom
		// parameter.
		formShowParameter.setCustomParam("bankIds", SerializationUtils.serializeToBase64(primaryKeyValues));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Opens the voucher detail page in a new tab with every voucher id linked to the receipt; the
	 * list may be empty.
	 */
	private void viewVoucher(Object id) {
		List<Object> voucherIds = this.queryVoucher(id);
		FormShowParameter billShowParameter = new FormShowParameter();
		billShowParameter.setFormId("eafc_voucher_details");

		//设置页面以新Tab页签显示
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setCustomParam("voucherId", voucherIds);
		this.getView().showForm(billShowParameter);
	}

	/**
	 * Collects voucher ids from two paths into a set, so a voucher reached both ways appears once.
	 * The first path uses direct receipt-voucher links with a non-zero voucher id; the second uses
	 * receipt-bill links whose bills are then looked up in bill-voucher links. E.g. a receipt
	 * linked directly to voucher 7 and, through bill 3, to vouchers 7 and 9 gives 7 and 9.
	 */
	private List<Object> queryVoucher(Object id) {
		Set<Object> voucherIds = Sets.newHashSet();
		QFilter qFilter = new QFilter("eafc_bankreceiptid", "=",id).and("eafc_voucherid", "!=", 0L);
		Map<Object, DynamicObject> voucherBanks = BusinessDataServiceHelper.loadFromCache("eafc_voucher_bank_receipt"
				, "id,eafc_voucherid", qFilter.toArray());
		voucherIds.addAll(voucherBanks.values().stream().map(voucherBank -> voucherBank.get("eafc_voucherid")).collect(Collectors.toList()));

		QFilter qFilter1 = new QFilter("eafc_bankreceiptid", "=",id).and("eafc_billid", "!=", 0L);
		Map<Object, DynamicObject> billBanks = BusinessDataServiceHelper.loadFromCache("eafc_bill_bank_receipt"
				, "id,eafc_billid", qFilter1.toArray());
		// Skips the bill-voucher query when no bill is linked, so no in filter over an empty list
		// is built.
		if (!billBanks.isEmpty()) {
			QFilter qFilter2 = new QFilter("eafc_billid", "in",billBanks.values().stream().map(billBank -> billBank.get("eafc_billid")).collect(Collectors.toList()))
					.and("eafc_voucherid", "!=", 0L);
			Map<Object, DynamicObject> voucherBills = BusinessDataServiceHelper.loadFromCache("eafc_voucher_bill"
					, "id,eafc_voucherid", qFilter2.toArray());
			voucherIds.addAll(voucherBills.values().stream().map(voucherBill -> voucherBill.get("eafc_voucherid")).collect(Collectors.toList()));
		}
		return Lists.newArrayList(voucherIds);
	}

	@Override
	public void hyperLinkClick(ListHyperLinkClickEvent e) {
		super.hyperLinkClick(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The match-voucher control shows only when config eafc_bank_match is exactly "1"; an
		// empty or other value hides it.
		String status = ConfigHelper.getValue("eafc_bank_match");
		if (StringUtils.isNotEmpty(status) && status.equals("1")) {
			this.getView().setVisible(true,new String[] { "fpy_match_voucher" });
		} else {
			this.getView().setVisible(false,new String[] { "fpy_match_voucher" });
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// A popup closed without return data is ignored, so the list refreshes only when the
		// related-voucher popup returns something.
		if(closedCallBackEvent.getReturnData() == null){
			return;
		}
		String actionId  = closedCallBackEvent.getActionId();
		// The return data is cast to String; for bank_relation_voucher only the value "success"
		// shows a tip.
		String returnData = (String) closedCallBackEvent.getReturnData();
		if (actionId.equals("bank_relation_voucher")) {

			if(returnData.equals("success")) {
				this.getView().showSuccessNotification(ResManager.loadKDString("回单关联凭证匹配成功！", "BankPreListPlugin_5","eafc-collect", new Object[0]));
			}
		} else if ("delete_vocher_bank_relations".equals(actionId)) {
			this.getView().invokeOperation("refresh");
		}
	}
}
