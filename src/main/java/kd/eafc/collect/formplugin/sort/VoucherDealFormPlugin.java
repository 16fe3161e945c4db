/*
 * Drives a volume-handling form. The volumes whose ids arrive in the PARAMS_VOLUMEIDS custom
 * parameter become card rows, and the bill list shows the eafc_base_bill records linked to the
 * selected card, narrowed by the paper-status radio and the business selector. Toolbar buttons
 * change the selected bills (mark or unmark paper, remove from the volume), open pickers and
 * editors whose close callbacks refresh cards, selector and list, and run a check that updates and
 * saves every card volume. Two page-cache flags are shared across handlers: IS_FIRST_GO_VIEW lets
 * the filter and selector fall back to the first card before any card is clicked, and
 * CACHE_SHOWTYPE_ISNOUPDATELIST_KEY stops the list query that setting the selector would otherwise
 * trigger through propertyChanged. Card rows must be built before the selector and list are
 * refreshed, because both read card rows.
 */
package kd.eafc.collect.formplugin.sort;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.IVoucherVolumeBoxService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.service.impl.VoucherVolumeBoxServiceImpl;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to the card entry's clicks and cell clicks, the toolbar's item clicks, the close
 * button's clicks and the selector's F7 lookups; every listener is attached in registerListener.
 */
public class VoucherDealFormPlugin extends AbstractFormPlugin implements CellClickListener,
		BeforeF7SelectListener {
	protected static final Log log = LogFactory.getLog(VoucherDealFormPlugin.class);
	/**
	 * Close-callback id of the volume editor opened by openVoucherVolume; when it closes,
	 * closedCallBack rebuilds the cards and reselects the first one.
	 */
	protected static final String VOLUME_DEAL_OPEN_TAB = "VOLUME_DEAL_OPEN_TAB";
	/**
	 * Custom-parameter key whose value is read as a List<Long> of volume ids; every id becomes a
	 * card, but only the first is stored in the page cache.
	 */
	public static final String PARAMS_VOLUMEIDS = "PARAMS_VOLUMEIDS";
	/**
	 * Custom-parameter key for the form type ("TYPE_PZ", "TYPE_ZB", "TYPE_BB" or "TYPE_QT"), which
	 * picks the target form ids and is handed to VolumeUtil.getVolumeStartAndEnd when the add-file
	 * period is built.
	 */
	public static final String PARAMS_INPUT_FORMTYPE = "PARAMS_INPUT_FORMTYPE";
	/**
	 * Close-callback id of the add-file list; closedCallBack links the returned bill ids to the
	 * selected volume.
	 */
	public static final String ADD_FILE_TAB = "ADD_FILE_TAB";
	protected static final String CARD_ENT = "eafc_card_ent";
	protected static final String CARD_ENTRYVIEWAP = "eafc_cardentryviewap";
	protected static final String CARD_ENTRYROWAP = "eafc_cardentryrowap";
	protected static final String BILLLISTAP = "eafc_billlistap";
	/**
	 * Card field holding the volume id of each card row; every lookup from card row to volume goes
	 * through it.
	 */
	protected static final String CARD_FIELD_ID = "eafc_card_key";

	/**
	 * Stored as the text "true" by beforeBindData and switched to "false" by the first card click;
	 * while it is true and no card is selected, the selector and list filter use card row 0.
	 */
	protected static final String IS_FIRST_GO_VIEW = "IS_FIRST_GO_VIEW";

	protected static final String CARD_PICTURE_ARCHIVINGFAIL = "type6";
	protected static final String CARD_PICTURE_CHECKERR = "type5";
	protected static final String CARD_PICTURE_MASK = "type4";
	protected static final String CARD_PICTURE_ARCHIVEABLE = "type3";
	protected static final String CARD_PICTURE_UNDERFILE = "type2";
	protected static final String CARD_PICTURE_SAVE = "type1";

	protected static final String CACHE_CARD_PREV_SELECT_ROW = "CACHE_CARD_PREV_SELECT_ROW";
	/**
	 * Stored as "true" only while refreshShowTypeSel runs, so the propertyChanged event raised by
	 * setting eafc_showtype_sel does not query the list a second time.
	 */
	protected static final String CACHE_SHOWTYPE_ISNOUPDATELIST_KEY = "CACHE_SHOWTYPE_ISNOUPDATELIST_KEY";
	/**
	 * Close-callback id shared by the form opened from batchSelOtherVouClick; on close, the
	 * selector and list are refreshed.
	 */
	protected static final String VOLUME_EDIT_OPEN_TAB = "VOLUME_EDIT_OPEN_TAB";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getPageCache().put(IS_FIRST_GO_VIEW, Boolean.TRUE.toString());
		updateCardEntryData();
		showErrMsgBox(true);
		refreshShowTypeSel();
		// Passing false only installs the filter, without an explicit updateView of the list
		// control.
		queryByFilterBilllistap(false);
	}

	// 刷新切换类别下拉框
	protected void refreshShowTypeSel() {
		// The flag is raised before the selector is changed so the list query from propertyChanged
		// is skipped, and the finally block clears it even if the business lookup throws.
		getPageCache().put(CACHE_SHOWTYPE_ISNOUPDATELIST_KEY, Boolean.TRUE.toString());
		try {
			getModel().setValue("eafc_showtype_sel", null);
			Boolean isFirstGoView = Boolean.parseBoolean(getPageCache().get(IS_FIRST_GO_VIEW));
			Long[] volumeIds = getSelectVolumeIds();
			// With no card selected on first view, the first card row stands in for the selection,
			// the same fallback getBilllistapFilter uses.
			if (volumeIds.length == 0 && isFirstGoView) {
				int entryRowCount = getModel().getEntryRowCount(CARD_ENT);
				if (entryRowCount > 0) {
					volumeIds = new Long[] { (Long) getModel().getValue(CARD_FIELD_ID, 0) };
				}
			}
			// An empty id array yields 0 from getBusinessIdByVolumeId, so the selector is set to
			// that value rather than left as it was.
			Long businessId = getBusinessIdByVolumeId(volumeIds);
			getModel().setValue("eafc_showtype_sel", businessId);
		} finally {
			getPageCache().put(CACHE_SHOWTYPE_ISNOUPDATELIST_KEY, Boolean.FALSE.toString());
		}
	}

	/**
	 * Returns the first non-zero business id among the base bills linked to the given volumes. If
	 * there is none, it falls back to the business of the first given volume. Returns 0 when
	 * neither query finds one. With an empty array, the fallback is skipped.
	 */
	protected Long getBusinessIdByVolumeId(Long[] volumeIds) {
		// Matches bills that belong to any of the given volumes through eafc_volume_relationid.
		QFilter billstapFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);
		Long businessId = 0L;
		// groupBy on eafc_business.id yields one row per distinct business among those bills; the
		// try-with-resources closes the DataSet even when the loop breaks early.
		try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"eafc_base_bill", "eafc_business.id", billstapFilter.toArray(), null).groupBy(new String[] { "eafc_business.id" }).finish()) {
			while (bookDataSet.hasNext()) {
				Row nextRow = bookDataSet.next();
				// The variable keeps each row's value until one is non-zero; for rows reading 0
				// then 12, the result is 12 and later rows are not read.
				businessId = nextRow.getLong("eafc_business.id");
				if (businessId != 0L) {
					break;
				}
			}
		}

		// The fallback reads the business stored on the first volume itself (eafc_eafc_business),
		// and only when the bills gave nothing usable.
		if (businessId == 0L && volumeIds.length > 0) {
			Long bookId = volumeIds[0];
			DynamicObjectCollection query = QueryServiceHelper.query("eafc_volume",
					"eafc_eafc_business.id", new QFilter[] { new QFilter("id", "=", bookId) });
			if (query.size() > 0)
				businessId = query.get(0).getLong("eafc_eafc_business.id");

		}
		return businessId;
	}

	/**
	 * Gets each bill's number via VolumeUtil.getPzNum and looks for a range in errCodeMaps that
	 * holds it strictly between start and end. A match marks the bill with status VAR_2 and a
	 * message naming the range's bookNum. Bills without a match that carry VAR_2 are reset to
	 * VAR_1 with the result cleared. Both kinds are collected so the change can be persisted.
	 */
	protected void checkBreakNumOfSx(DynamicObject volumeDyObj, List<DynamicObject> pzBills) {
		List<JSONObject> errCodeMaps = new ArrayList<>();
		List<DynamicObject> breakSxPzBills = new ArrayList<>();
		pzBills.stream().forEach(dynamicObject -> {

			// 获取当前凭证的时序号
			Long currentNum = VolumeUtil.getPzNum(dynamicObject);

			// 判断本张凭证的时序号是不是不连续了
			Optional<JSONObject> firstOpt = errCodeMaps.stream()
					.filter(item -> item.getInteger("start") < currentNum
							&& currentNum < item.getInteger("end"))
					.findFirst();

			// 写入时序错误信息
			if (firstOpt.isPresent()) {
				JSONObject breakObj = firstOpt.get();
				String bookNum = breakObj.getString("bookNum");
				dynamicObject.set("eafc_volcheck_status",
						EafcBaseBillConstant.VolcheckStatus.VAR_2.getValue());
				dynamicObject.set("eafc_volcheck_result",
						ResManager.loadKDString("出现时序错误,应放在:", "VoucherDealFormPlugin_0", "eafc-collect")
								+ bookNum
								+ ResManager.loadKDString(" 册中", "VoucherDealFormPlugin_1", "eafc-collect"));

				breakSxPzBills.add(dynamicObject);
			} else {
				String checkStatus = dynamicObject.getString("eafc_volcheck_status");
				// Only bills already in status VAR_2 are reset, so bills in other states are
				// neither changed nor saved.
				if (EafcBaseBillConstant.VolcheckStatus.VAR_2.getValue().equals(checkStatus)) {
					dynamicObject.set("eafc_volcheck_status",
							EafcBaseBillConstant.VolcheckStatus.VAR_1.getValue());
					dynamicObject.set("eafc_volcheck_result", null);
					breakSxPzBills.add(dynamicObject);
				}
			}
		});

		if (breakSxPzBills.size() > 0) {
			// The changed bills are reloaded as full eafc_base_bill objects so that
			// VolumeUtil.syncBaseBillData receives complete entities rather than the query rows
			// passed in.
			MainEntityType baseBillType = EntityMetadataCache.getDataEntityType("eafc_base_bill");
			DynamicObject[] baseBillDyObjArr = BusinessDataServiceHelper
					.load(breakSxPzBills.stream().map(item -> item.getLong("id")).toArray(), baseBillType);

			// Indexes the reloaded objects by id so each changed row can copy its two status
			// fields onto the matching loaded object.
			Map<Long, DynamicObject> baseBillDyObjMap = Arrays.stream(baseBillDyObjArr)
					.collect(Collectors.toMap(item -> item.getLong("id"), dynamicObject -> dynamicObject));

			breakSxPzBills.forEach(item -> {
				DynamicObject obj = baseBillDyObjMap.get(item.getLong("id"));
				// Rows whose id was not returned by the load are skipped.
				if (obj != null) {
					obj.set("eafc_volcheck_status", item.get("eafc_volcheck_status"));
					obj.set("eafc_volcheck_result", item.get("eafc_volcheck_result"));
				}
			});

			List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBillDyObjArr);
			// A tip is shown only when no bill was saved.
			if (successPkIds.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("时序错误的结果在保存时出错", "VoucherDealFormPlugin_2", "eafc-collect"));
			}
		}
	}

	/**
	 * Checks every volume shown as a card, not only the selected one: sets each status, runs the
	 * broken-number check, saves the volumes, rebuilds the cards and restores the selection,
	 * refreshes the error box, then starts the four-part inspection on the same objects.
	 */
	protected void checkVolume() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		List<Long> cardBookIds = getModel().getEntryEntity(CARD_ENT).stream()
				.map(dynamicObject -> dynamicObject.getLong(CARD_FIELD_ID))
				.collect(Collectors.toList());
		CardEntry cardEntry = getView().getControl(CARD_ENT);
		// The selection is captured here because updateCardEntryData later deletes and recreates
		// every card row, which drops it.
		int[] selectRows = cardEntry.getSelectRows();

		DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load(cardBookIds.toArray(),
				EntityMetadataCache.getDataEntityType("eafc_volume"));
		IVoucherVolumeBoxService boxService = new VoucherVolumeBoxServiceImpl();

		// Bills are fetched once per volume and keyed by volume id, then shared by the status step
		// and the broken-number check.
		Map<Long, DynamicObjectCollection> baseBillMap = boxService.getBaseBillMap(volumeDyObjs);

		// 检测案卷状态
		for (DynamicObject volumeDyObj : volumeDyObjs) {
			long volumeId = volumeDyObj.getLong("id");
			DynamicObjectCollection queryBaseBills = baseBillMap.get(volumeId);
			writeVolumeStatus(volumeDyObj, queryBaseBills);
		}

		// 检测案卷断号
		JSONObject errorInfo = boxService.checkBrokenNumber(volumeDyObjs, baseBillMap);

		// The message is written into the form's eafc_errmsg field only when non-empty; otherwise
		// the field keeps its previous text.
		if (errorInfo != null && !StringUtils.isEmpty(errorInfo.getString("errMsg"))) {
			getModel().setValue("eafc_errmsg", errorInfo.getString("errMsg"));
		}

		// 保存案卷
		SaveServiceHelper.save(volumeDyObjs);

		updateCardEntryData();
		if (selectRows.length > 0) {
			// Only the first previously selected row is reselected; if it no longer exists after
			// the rebuild, selectRows gets a stale index.
			cardEntry.selectRows(selectRows[0], true);
		}
		// With false, the box reads eafc_errmsg from the stored record of the selected volume,
		// which was just saved.
		showErrMsgBox(false);
		// 四性检测
		AbstractFourInspect.startHandleInspect(volumeDyObjs);
		getView().showSuccessNotification(ResManager.loadKDString("检测完毕", "VoucherDealFormPlugin_3", "eafc-collect"));
	}

	/**
	 * Rebuilds the card entry from the PARAMS_VOLUMEIDS parameter; a missing or empty list returns
	 * before anything is cleared, so existing cards stay.
	 */
	protected void updateCardEntryData() {

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		List<Long> volumeIds = (List<Long>) formShowParameter.getCustomParam(PARAMS_VOLUMEIDS);
		if (volumeIds == null || volumeIds.size() == 0) {
			return;
		}
		Long volumeId = volumeIds.get(0);
		// Records the first id from the parameter under FORM_DEAL_VOLUME_ID in the view's page
		// cache, whatever order the volumes load in.
		this.getView().getPageCache().put("FORM_DEAL_VOLUME_ID", volumeId + "");

		CardEntry cardEntry = getView().getControl(CARD_ENT);
		// Rows are deleted before loading, so when no volume is found the card entry ends up
		// empty.
		this.getModel().deleteEntryData(CARD_ENT);
		DynamicObject[] volumeDyObjs = BusinessDataServiceHelper.load("eafc_volume",
				EafcUtil.getAllFieldSql("eafc_volume"), new QFilter("id", "in", volumeIds).toArray());
		if (volumeDyObjs == null || volumeDyObjs.length == 0) {
			return;
		}

		if (volumeDyObjs.length > 0) {
			DynamicObject volumeDyObj = volumeDyObjs[0];
			String volumeName = volumeDyObj.getString("eafc_volume_name");
			if (StringUtils.isNotBlank(volumeName)) {
				// The page name is stored only for a non-blank volume name, as a localized prefix
				// followed by the name of the first loaded volume.
				volumeName = ResManager.loadKDString("组卷-", "VoucherDealFormPlugin_4", "eafc-collect") + volumeName;
				this.getView().getPageCache().put("FORM_DEAL_PAGE_NAME", volumeName + "");
			}
		}

		// One card row per loaded volume, in load order; only the id is set here and the display
		// fields follow in updateEntrysAndTip.
		for (DynamicObject volumeDyObj : volumeDyObjs) {
			int newEntryRow = getModel().createNewEntryRow(CARD_ENT);
			getModel().setValue(CARD_FIELD_ID, volumeDyObj.getLong("id"), newEntryRow);
		}

		updateEntrysAndTip(volumeDyObjs);
	}

	/**
	 * Reads the combo items of the encryption-type and storage-period properties once and reuses
	 * them for every card. If a property is not a ComboProp, its list stays empty and each card
	 * shows the localized empty text for that field.
	 */
	protected void updateEntrysAndTip(DynamicObject[] volumeDyObjs) {
		MainEntityType volumeMet = MetadataServiceHelper.getDataEntityType("eafc_volume");
		DynamicProperty vEncryptTypeDp = volumeMet.getProperty("eafc_eafc_encrypt_type");
		DynamicProperty vStoragePeriodDp = volumeMet.getProperty("eafc_eafc_storage_period");
		List<ValueMapItem> encryptItems = new ArrayList<>();
		if (vEncryptTypeDp instanceof ComboProp) {
			ComboProp vEncryptTypeProp = (ComboProp) vEncryptTypeDp;
			encryptItems = vEncryptTypeProp.getComboItems();
		}
		List<ValueMapItem> storagePeriodItems = new ArrayList<>();
		if (vStoragePeriodDp instanceof ComboProp) {
			ComboProp vStoragePeriodProp = (ComboProp) vStoragePeriodDp;
			storagePeriodItems = vStoragePeriodProp.getComboItems();
		}

		for (DynamicObject volumeDyObj : volumeDyObjs) {
			updateEntryAndTip(encryptItems, storagePeriodItems, volumeDyObj);
		}

	}

	// 获取卷列表索引
	protected Integer getCardIndexByVolumeId(long volumeId) {
		int rowCount = getModel().getEntryRowCount(CARD_ENT);
		for (int i = 0; i < rowCount; i++) {
			Long rowVolumeId = (Long) getModel().getValue(CARD_FIELD_ID, i);
			// The row value is unboxed to long for the comparison, so ids are compared by value.
			if (volumeId == rowVolumeId) {
				return i;
			}
		}

		return -1;
	}

	protected void updateEntryAndTip(List<ValueMapItem> encryptItems, List<ValueMapItem> storagePeriodItems,
			DynamicObject volumeDyObj) {
		// 获取面板索引
		Integer rowNum = getCardIndexByVolumeId(volumeDyObj.getLong("id"));
		// Volumes without a card row are skipped and no field is written.
		if (rowNum == -1)
			return;

		Object encryptType = volumeDyObj.get("eafc_eafc_encrypt_type");
		Object storagePeriod = volumeDyObj.get("eafc_eafc_storage_period");
		Object book = volumeDyObj.get("eafc_book");
		Object bookTotal = volumeDyObj.get("eafc_book_total");
		// For book 2 of 5 this gives "2/5", used both in the title and the book field.
		String bookNum = String.format("%s/%s", book, bookTotal);

		String boxNum = volumeDyObj.getString("eafc_boxnumber");

		// The stored combo value is matched against each item's value, and the item's display name
		// is shown; with no match the localized empty text is written instead.
		Optional<ValueMapItem> encryptTypeItemOpt = encryptItems.stream()
				.filter(item -> encryptType.equals(item.getValue())).findFirst();
		if (encryptTypeItemOpt.isPresent()) {
			getModel().setValue("eafc_card_encrypt_type", encryptTypeItemOpt.get().getName(), rowNum);
		} else {
			getModel().setValue("eafc_card_encrypt_type",
					ResManager.loadKDString("空", "VoucherDealFormPlugin_5", "eafc-collect"), rowNum);
		}

		Optional<ValueMapItem> storagePeriodItemOpt = storagePeriodItems.stream()
				.filter(item -> storagePeriod.equals(item.getValue())).findFirst();
		if (storagePeriodItemOpt.isPresent()) {
			getModel().setValue("eafc_card_year", storagePeriodItemOpt.get().getName(), rowNum);
		} else {
			getModel().setValue("eafc_card_year",
					ResManager.loadKDString("空", "VoucherDealFormPlugin_5", "eafc-collect"), rowNum);
		}

		// The package text is written only when a box number exists, so cards without one keep
		// whatever value the field already had.
		if (StringUtils.isNotBlank(boxNum)) {
			getModel().setValue("eafc_card_package",
					StringUtils.isNotBlank(boxNum) ? ResManager.loadKDString("已装盒", "VoucherDealFormPlugin_6", "eafc-collect")
							: ResManager.loadKDString("未装盒", "VoucherDealFormPlugin_7", "eafc-collect"),
					rowNum);
		}
		// For a volume named "A" that is book 2 of 5 the title reads "A (2/5)".
		getModel().setValue("eafc_card_title", volumeDyObj.getString("eafc_volume_name") + " (" + bookNum + ")", rowNum);
		getModel().setValue("eafc_card_boxnumber", boxNum, rowNum);
		getModel().setValue("eafc_card_book", bookNum, rowNum);
	}

	/**
	 * Hook called per volume by checkVolume: sets eafc_volume_stauts to VAR_2 on the in-memory
	 * object, which checkVolume saves afterwards; subclasses receive the volume's bills as well.
	 */
	protected void writeVolumeStatus(DynamicObject volumeDyObj, DynamicObjectCollection queryBaseBills) {

		volumeDyObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		CardEntry cardEntry = getView().getControl(CARD_ENT);
		// The card entry gets both a click listener and a cell-click listener; card selection
		// changes are handled in cellClick.
		cardEntry.addClickListener(this);
		cardEntry.addCellClickListener(this);

		Toolbar toolbarap = (Toolbar) getControl("eafc_toolbarap");
		toolbarap.addItemClickListener(this);

		BasedataEdit showtypeSel = (BasedataEdit) getControl("eafc_showtype_sel");
		showtypeSel.addBeforeF7SelectListener(this);
		Button errboxclose = (Button) getView().getControl("eafc_errboxclose");
		errboxclose.addClickListener(this);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();

		List<String> filterItemList = Arrays.asList("eafc_paper_rg", "eafc_showtype_sel");

		if (filterItemList.contains(name)) {
			queryByFilterBilllistap(true);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		CardEntry cardEnt = (CardEntry) getControl(CARD_ENT);
		int entryRowCount = getModel().getEntryRowCount(CARD_ENT);
		if (entryRowCount > 0) {
			cardEnt.selectRows(0, true);
			BillList billList = (BillList) getControl("eafc_billlistap");
			billList.setRowSort("eafc_volume_serial_no", 1);
		}
	}

	/**
	 * 显示错误信息面板
	 */
	protected void showErrMsgBox(boolean isInit) {

		Container errmsgboxCtl = getView().getControl("eafc_errmsgbox");

		Long[] selectVolumeIds = new Long[0];
		if (isInit) {
			int rowCount = getModel().getEntryRowCount(CARD_ENT);
			if (rowCount > 0) {
				selectVolumeIds = new Long[] { (Long) getModel().getValue(CARD_FIELD_ID, 0) };
			}
		} else {
			selectVolumeIds = getSelectVolumeIds();
		}

		if (selectVolumeIds.length == 0) {
			return;
		}

		QFilter qFilter = new QFilter("id", "=", selectVolumeIds[0]);
		DynamicObjectCollection query =
				QueryServiceHelper.query("eafc_volume", "eafc_errmsg", qFilter.toArray());
		if (query.size() == 0) {
			return;
		}

		String errMsg = query.get(0).getString("eafc_errmsg");
		// A non-blank message is copied into the form field and shows the box; a blank one hides
		// it.
		if (StringUtils.isNotBlank(errMsg)) {
			getModel().setValue("eafc_errmsg", errMsg);
			getView().setVisible(true, "eafc_errmsgbox");
		} else {
			getView().setVisible(false, "eafc_errmsgbox");
		}
	}

	/**
	 * 隐藏错误信息面板
	 */
	protected void hideErrMsgBox() {
		getView().setVisible(false, "eafc_errmsgbox");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();

		if ("eafc_addfile_btn".equals(itemKey)) {
			// 添加文件
			openAddFile();
		} else if ("eafc_batchspilt_btn".equals(itemKey)) {
			// 移除案卷
			batchSpiltClick();
		} else if ("eafc_markpaper_btn".equals(itemKey)) {
			// 标识纸质
			batchMarkPaperClick();
		} else if ("eafc_unmarkpaper_btn".equals(itemKey)) {
			// 取消纸质
			batchUnMarkPaperClick();
		} else if ("eafc_selothervou_btn".equals(itemKey)) {
			batchSelOtherVouClick();
		} else if ("eafc_check_btn".equals(itemKey)) {
			// 检测
			checkVolume();
		} else if ("eafc_baritemap2".equals(itemKey)) {
			String s = getPageCache().get(IS_FIRST_GO_VIEW);
			System.out.println(s);
		}
	}

	/**
	 * Opens a modal form in ADDNEW status for the selected bills, passing their ids as PARAMS_IDS;
	 * the form id depends on the form type, and for any other type no form id is set here. Its
	 * close triggers VOLUME_EDIT_OPEN_TAB, which refreshes the selector and list.
	 */
	protected void batchSelOtherVouClick() {
		Long[] selectBillIds = getSelectBillIds();
		String formType = (String) getView().getFormShowParameter().getCustomParam(PARAMS_INPUT_FORMTYPE);
		if (selectBillIds.length > 0) {
			BillShowParameter billShowParameter = new BillShowParameter();
			if ("TYPE_PZ".equals(formType)) {
				billShowParameter.setFormId("eafc_voucher_volume_vou");
			} else if ("TYPE_ZB".equals(formType)) {
				billShowParameter.setFormId("eafc_voucher_volume_acc");
			} else if ("TYPE_BB".equals(formType)) {
				billShowParameter.setFormId("eafc_voucher_volume_rep");
			} else if ("TYPE_QT".equals(formType)) {
				billShowParameter.setFormId("eafc_voucher_volume_qt");
			}
			billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			billShowParameter.setStatus(OperationStatus.ADDNEW);
			billShowParameter.setCustomParam("PARAMS_INPUTTYPE", "eafc_voucher_volume_select_list");
			billShowParameter.setCustomParam("PARAMS_IDS", selectBillIds);
			billShowParameter.setCustomParam("entityNumber", "eafc_base_bill");
			StyleCss styleCss = new StyleCss();
			styleCss.setHeight("768");
			styleCss.setWidth("1366");
			billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

			billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_EDIT_OPEN_TAB));
			getView().showForm(billShowParameter);
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择行!", "VoucherDealFormPlugin_8", "eafc-collect"));
		}

	}

	/**
	 * Loads the selected bills with all fields, sets eafc_entity_status to "2" on each, and saves
	 * them through VolumeUtil.syncBaseBillData. Bills in this state are the ones shown when the
	 * paper radio is "3".
	 */
	protected void batchMarkPaperClick() {
		Long[] selectBillIds = getSelectBillIds();
		if (selectBillIds == null || selectBillIds.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择执行数据。", "VoucherDealFormPlugin_9", "eafc-collect"));
			return;
		}
		String baseBillSql = EafcUtil.getAllFieldSql("eafc_base_bill", "eafc_base_bill");
		DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", baseBillSql,
				new QFilter("id", "in", selectBillIds).toArray());
		if (baseBills.length > 0) {
			Arrays.stream(baseBills).forEach(item -> {
				item.set("eafc_entity_status", "2");
			});

			// 同步修改数据
			List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);
			// The saved count decides the message: none saved means failure, fewer than selected
			// means partial failure; for example 3 selected with 2 saved gives the partial
			// message.
			if (successPkIds.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("标识失败", "VoucherDealFormPlugin_10", "eafc-collect"));
			} else if (selectBillIds.length != successPkIds.size()) {
				getView().showTipNotification(ResManager.loadKDString("部分数据标识失败", "VoucherDealFormPlugin_11", "eafc-collect"));
			} else {
				getView().showSuccessNotification(ResManager.loadKDString("标识成功", "VoucherDealFormPlugin_12", "eafc-collect"));
			}
			// The list is re-queried only when at least one bill was loaded, which also clears its
			// selection.
			queryByFilterBilllistap(true);
		}
		return;

	}

	/**
	 * Mirror of batchMarkPaperClick that sets eafc_entity_status to "1"; such bills fall under
	 * paper radio "2" together with blank and null states.
	 */
	protected void batchUnMarkPaperClick() {
		Long[] selectBillIds = getSelectBillIds();
		if (selectBillIds == null || selectBillIds.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择执行数据。", "VoucherDealFormPlugin_9", "eafc-collect"));
			return;
		}
		String baseBillSql = EafcUtil.getAllFieldSql("eafc_base_bill", "eafc_base_bill");
		DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", baseBillSql,
				new QFilter("id", "in", selectBillIds).toArray());
		if (baseBills.length > 0) {
			Arrays.stream(baseBills).forEach(item -> {
				item.set("eafc_entity_status", "1");
			});

			// 同步修改数据
			List<Object> successPkIds = VolumeUtil.syncBaseBillData(baseBills);
			if (successPkIds.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("取消失败", "VoucherDealFormPlugin_13", "eafc-collect"));
			} else if (selectBillIds.length != successPkIds.size()) {
				getView().showTipNotification(ResManager.loadKDString("部分数据取消失败", "VoucherDealFormPlugin_14", "eafc-collect"));
			} else {
				getView().showSuccessNotification(ResManager.loadKDString("取消成功", "VoucherDealFormPlugin_15", "eafc-collect"));
			}
			queryByFilterBilllistap(true);
		}
		return;
	}

	/**
	 * Removes the selected bills from their volume through VolumeServiceImpl.splitFileAndBook and
	 * reports full, partial or no success by comparing the returned count with the selection size.
	 */
	protected void batchSpiltClick() {
		Long[] selectBillIds = getSelectBillIds();
		if (selectBillIds == null || selectBillIds.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择执行数据。", "VoucherDealFormPlugin_16", "eafc-collect"));
			return;
		}

		// 更新案卷关系
		IVolumeService volumeService = new VolumeServiceImpl();
		List<Object> successPkIds = volumeService.splitFileAndBook(Arrays.asList(selectBillIds));
		if (successPkIds.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("移除失败", "VoucherDealFormPlugin_17", "eafc-collect"));
		} else if (selectBillIds.length != successPkIds.size()) {
			getView().showTipNotification(ResManager.loadKDString("部分数据移除失败", "VoucherDealFormPlugin_18", "eafc-collect"));
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("已从案卷中删除", "VoucherDealFormPlugin_19", "eafc-collect"));
		}
		// Unlike the paper actions, the list is refreshed even when nothing was removed.
		queryByFilterBilllistap(true);
		return;

	}

	/**
	 * Opens a modal list of unassigned bills that fit the selected volume; the picked ids come
	 * back through closedCallBack under ADD_FILE_TAB. At least one card must be selected.
	 */
	protected void openAddFile() {
		String formType = (String) getView().getFormShowParameter().getCustomParam(PARAMS_INPUT_FORMTYPE);
		Long[] selectVolumeIds = getSelectVolumeIds();
		if (selectVolumeIds.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择卷再选择文件!", "VoucherDealFormPlugin_20", "eafc-collect"));
			return;
		}

		ListShowParameter lsp = new ListShowParameter();
		lsp.setFormId("bos_list");
		lsp.setBillFormId("eafc_base_bill_layout");
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		lsp.setCaption(ResManager.loadKDString("添加文件", "VoucherDealFormPlugin_21", "eafc-collect"));

		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("580");
		styleCss.setWidth("960");
		lsp.getOpenStyle().setInlineStyleCss(styleCss);
		lsp.setCustomParam("menu", "search");

		lsp.setCustomParam("selectdata", "selectdata");
		// Passes this page id so the opened list can refer back to this view.
		lsp.setCustomParam("parentViewId", getView().getPageId());

		List<QFilter> qFilters = new ArrayList<>(4);

		// 根据所选卷获取机构 / 账簿类型
		try (DataSet volumeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"eafc_volume",
				"eafc_year,eafc_month,eafc_org.id,eafc_eafc_book_type.id,eafc_eafc_business.id",
				new QFilter("id", "in", selectVolumeIds).toArray(), null)) {
			while (volumeDataSet.hasNext()) {
				Row nextRow = volumeDataSet.next();
				Long businessId = nextRow.getLong("eafc_eafc_business.id");
				Long orgId = nextRow.getLong("eafc_org.id");
				Long bookTypeId = nextRow.getLong("eafc_eafc_book_type.id");
				qFilters.add(new QFilter("org.id", "=", orgId));
				qFilters.add(new QFilter("eafc_book_type.id", "=", bookTypeId));
			}
		}

		// 部分信息添加入过滤器
		DynamicObjectCollection query = QueryServiceHelper.query("eafc_volume",
				"id,eafc_year,eafc_halfyear,eafc_quarter,eafc_month,eafc_eafc_basedatafield.id,eafc_eafc_basedatafield.number,eafc_eafc_business.id,eafc_eafc_business.number",
				new QFilter("id", "=", selectVolumeIds[0]).toArray());
		if (query.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("册不存在", "VoucherDealFormPlugin_22", "eafc-collect"));
			return;
		}
		DynamicObject volumnDyObj = query.get(0);
		// The returned pair is used as an inclusive [start, end] range on eafc_period.
		Date[] startAndEnd = VolumeUtil.getVolumeStartAndEnd(volumnDyObj, formType);
		QFilter qFilterPeriod =
				new QFilter("eafc_period", ">=", startAndEnd[0]).and("eafc_period", "<=", startAndEnd[1]);
		List<Long> volumnAllowTypeIds = null;

		// For each of the four known form types, the allowed business is the volume's own
		// business.
		if ("TYPE_PZ".equals(formType)) {
			volumnAllowTypeIds =
					Collections.singletonList(volumnDyObj.getLong("eafc_eafc_business.id"));
		} else if ("TYPE_ZB".equals(formType)) {
			volumnAllowTypeIds =
					Collections.singletonList(volumnDyObj.getLong("eafc_eafc_business.id"));
		} else if ("TYPE_BB".equals(formType)) {
			volumnAllowTypeIds =
					Collections.singletonList(volumnDyObj.getLong("eafc_eafc_business.id"));
		} else if ("TYPE_QT".equals(formType)) {
			volumnAllowTypeIds =
					Collections.singletonList(volumnDyObj.getLong("eafc_eafc_business.id"));
		}

		// Only bills with relation id 0, meaning not yet placed in a volume, and with data status
		// VAR_2 are offered.
		qFilters.add(new QFilter("eafc_volume_relationid", "=", 0L));
		qFilters.add(new QFilter("eafc_business.id", "in", volumnAllowTypeIds));
		qFilters.add(qFilterPeriod);
		qFilters.add(new QFilter("eafc_data_stauts", "in",
				new String[] {EafcBaseBillConstant.DataStauts.VAR_2.getValue()}));

		// The filters are handed to the list together with eafc_file_code as its order field.
		ListFilterParameter listParameter = new ListFilterParameter(qFilters, "eafc_file_code");
		lsp.setListFilterParameter(listParameter);
		lsp.setShowTitle(true);
		lsp.setCloseCallBack(new CloseCallBack(this, ADD_FILE_TAB));
		getView().showForm(lsp);
		return;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();

		if (ADD_FILE_TAB.equals(actionId)) {
			// A null return means the picker closed without a selection, so nothing is linked or
			// refreshed.
			if (returnData == null) {
				return;
			}

			Long[] volumeIds = getSelectVolumeIds();
			if (volumeIds.length == 0) {
				return;
			}
			// Picked bills are linked to the first selected card's volume only.
			Long volumeId = volumeIds[0];

			JSONObject jsonObject = (JSONObject) returnData;
			JSONArray returnIds = jsonObject.getJSONArray("PARAMS_RETURN_IDS");
			List<Long> returnIdList =
					returnIds.stream().map(item -> (Long) item).collect(Collectors.toList());
			boolean relRet = false;

			try {
				relRet = VolumeUtil.relationFileAndVolume(returnIdList, volumeId);
			} catch (EafcVolumeException e) {
				// The volume exception is rethrown as KDBizException, carrying its message to the
				// user and stopping the refresh below.
				throw new KDBizException(e.getMessage());
			}

			if (!relRet) {
				getView().showTipNotification(ResManager.loadKDString("添加失败", "VoucherDealFormPlugin_23", "eafc-collect"));
			}

			// The selector and list refresh even when linking failed, so the list always reflects
			// stored data.
			refreshShowTypeSel();
			queryByFilterBilllistap(true);
		} else if (VOLUME_EDIT_OPEN_TAB.equals(actionId)) {
			refreshShowTypeSel();
			queryByFilterBilllistap(true);
		} else if (VOLUME_DEAL_OPEN_TAB.equals(actionId)) {
			updateCardEntryData();
			CardEntry cardEnt = (CardEntry) getControl(CARD_ENT);
			int entryRowCount = getModel().getEntryRowCount(CARD_ENT);
			if (entryRowCount > 0) {
				cardEnt.selectRows(0, true);
				BillList billList = (BillList) getControl("eafc_billlistap");
				billList.setRowSort("eafc_volume_serial_no", 1);
			}
		}

		return;
	}

	/**
	 * Maps the selected card rows to their volume ids and drops ids equal to 0; for selected rows
	 * [0, 2] holding ids 5 and 0 the result is [5]. Returns an empty array when nothing is
	 * selected.
	 */
	protected Long[] getSelectVolumeIds() {
		CardEntry cardEnt = getView().getControl(CARD_ENT);
		int[] selectRows = cardEnt.getSelectRows();
		Long[] volumeIds = new Long[0];
		if (selectRows == null || selectRows.length == 0) {
			return volumeIds;
		}
		volumeIds =
				Arrays.stream(selectRows).boxed()
						.map(item -> (Long) getModel().getValue(CARD_FIELD_ID, item))
						.filter(id -> id != 0).toArray(Long[]::new);

		return volumeIds;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		String key = source.getKey();

		if ("eafc_errboxclose".equals(key)) {
			hideErrMsgBox();
		}
	}

	/**
	 * Returns at once while refreshShowTypeSel has raised its flag. Otherwise it installs a fresh
	 * filter and clears the list selection, so batch actions never act on bills from the previous
	 * filter. With isUpdate it also redraws the list and reapplies the serial-number sort.
	 */
	public void queryByFilterBilllistap(boolean isUpdate) {
		BillList billList = (BillList) getControl("eafc_billlistap");
		String isCacheNoUpdate = getPageCache().get(CACHE_SHOWTYPE_ISNOUPDATELIST_KEY);
		boolean isNoUpdateBool = Boolean.parseBoolean(isCacheNoUpdate);
		if (isNoUpdateBool) {
			return;
		}

		FilterParameter filterParameter = new FilterParameter();
		QFilter billlistapFilter = getBilllistapFilter();
		filterParameter.setFilter(billlistapFilter);
		billList.setQueryFilterParameter(filterParameter);
		billList.clearSelection();
		if (isUpdate) {
			getView().updateView("eafc_billlistap");
			billList.setRowSort("eafc_volume_serial_no", 1);
		}
	}

	/**
	 * Builds the list filter from the selected volumes, with the first card standing in on first
	 * view. The paper radio "2" adds entity status "1", blank or null; "3" adds status "2"; "1" or
	 * any other value adds nothing. A chosen business adds an equality on eafc_business.id.
	 */
	protected QFilter getBilllistapFilter() {
		String paperRg = (String) getModel().getValue("eafc_paper_rg");
		DynamicObject showtypeSel = (DynamicObject) getModel().getValue("eafc_showtype_sel");
		Boolean isFirstGoView = Boolean.parseBoolean(getPageCache().get(IS_FIRST_GO_VIEW));

		Long[] volumeIds = getSelectVolumeIds();
		if (volumeIds.length == 0 && isFirstGoView) {
			int entryRowCount = getModel().getEntryRowCount(CARD_ENT);
			if (entryRowCount > 0) {
				volumeIds = new Long[] { (Long) getModel().getValue(CARD_FIELD_ID, 0) };
			}
		}
		// For volume 9, radio "3" and business 7, the result is relation id in [9] and status "2"
		// and business 7.
		QFilter billstapFilter = new QFilter("eafc_volume_relationid", "in", volumeIds);

		switch (paperRg) {
			case "2":
				billstapFilter.and(new QFilter("eafc_entity_status", "=", "1")
						.or(new QFilter("eafc_entity_status", "=", "")).or(new QFilter("eafc_entity_status", "is null", "")));
				break;
			case "3":
				billstapFilter.and(new QFilter("eafc_entity_status", "=", "2"));
				break;
			case "1":
			default:
				break;
		}

		if (showtypeSel != null) {
			Object showTypeId = showtypeSel.getPkValue();
			billstapFilter.and(new QFilter("eafc_business.id", "=", showTypeId));
		}

		return billstapFilter;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate operate = (FormOperate) args.getSource();
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		Long[] selectVolumeIds = getSelectVolumeIds();
		switch (operate.getOperateKey()) {
			case "eafc_refresh":
				getView().updateView();
				break;
			case "cardedit":
				Long selectVolumeId = selectVolumeIds[0];
				openVoucherVolume(selectVolumeId , OperationStatus.EDIT);
				break;
			case "cardmask":
				refreshShowTypeSel();
				queryByFilterBilllistap(true);
				break;
		}
	}

	/**
	 * Opens the volume editor only when the volume exists with eafc_volume_stauts in the allowed
	 * list; otherwise a tip is shown and nothing opens. The editor receives the id both as
	 * PARAMS_ID and as its primary key, and its close goes to VOLUME_DEAL_OPEN_TAB.
	 */
	private void openVoucherVolume(Long id, OperationStatus status) {
		FormMetadataCache.getFormConfig(getVolumeFormId());

		List<String> allowList = Arrays.asList("1", "2", "5");
		QFilter qFilter = new QFilter("id", "=", id)
				.and("eafc_volume_stauts", "in", allowList);
		if (!QueryServiceHelper.exists("eafc_volume", qFilter.toArray())) {
			getView().showTipNotification(ResManager.loadKDString("当前案卷不可编辑", "VoucherDealFormPlugin_24", "eafc-collect"));
			return;
		}
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId(getVolumeFormId());
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		billShowParameter.setStatus(status);
		billShowParameter.getCustomParams().put("PARAMS_INPUTTYPE", "eafc_voucher_volume_deal_edit");
		billShowParameter.getCustomParams().put("PARAMS_ID", id);
		billShowParameter.setPkId(id);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("768");
		styleCss.setWidth("1366");
		billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

		billShowParameter.setCloseCallBack(new CloseCallBack(this, VOLUME_DEAL_OPEN_TAB));
		getView().showForm(billShowParameter);
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		String fieldKey = evt.getFieldKey();
		int row = evt.getRow();
		Object source = evt.getSource();
		// The flag is read before the first click clears it, so the branch below sees the state
		// from before this click.
		Boolean isFirstGoView = Boolean.parseBoolean(getPageCache().get(IS_FIRST_GO_VIEW));

		// Only cell clicks from the card entry with key CARD_ENT are handled.
		if (source instanceof CardEntry) {
			CardEntry cardEntry = (CardEntry) source;
			if (CARD_ENT.equals(cardEntry.getKey())) {

				// The first click after opening clears the first-view flag. The list was already
				// filtered on the first card row at bind time, so it is queried again only when
				// another card is clicked.
				// Later clicks reset the type selector and then refresh the list.
				if (!isFirstGoView) {
					refreshShowTypeSel();
					queryByFilterBilllistap(true);
				} else {
					getPageCache().put(IS_FIRST_GO_VIEW, Boolean.FALSE.toString());
					if (row != 0) {
						refreshShowTypeSel();
						queryByFilterBilllistap(true);
					}
				}
			}
		}

		return;
	}

	/**
	 * Reads the primary keys of the selected list rows and casts each to Long; returns an empty
	 * array when no row is selected.
	 */
	protected Long[] getSelectBillIds() {
		BillList billlistap = (BillList) getView().getControl(BILLLISTAP);
		ListSelectedRowCollection selectRows = billlistap.getSelectedRows();
		Object[] listPks = selectRows.getPrimaryKeyValues();
		Long[] billIds = new Long[0];
		if (listPks.length == 0) {
			return billIds;
		}
		billIds = Arrays.stream(listPks).map(item -> (Long) item).toArray(Long[]::new);
		return billIds;
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	/**
	 * The show-type choices are limited to businesses of bills whose eafc_volume_relationid is among
	 * the selected volumes. With nothing selected, the id set is empty.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		List<QFilter> customQfilters = evt.getCustomQFilters();
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		if ("eafc_showtype_sel".equals(key)) {
			Long[] bookIds = getSelectVolumeIds();
			QFilter billstapFilter = new QFilter("eafc_volume_relationid", "in", bookIds);
			Set<Long> businessIds;
			// 获取卷下面的单据业务系统
			try (DataSet bookDataSet =
					QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_base_bill",
							"eafc_business.id", billstapFilter.toArray(), null).groupBy(new String[] { "eafc_business.id" }).finish()) {
				// The set is filled inside the try block so the DataSet is closed once all
				// distinct business ids are read.
				businessIds = new HashSet<>(8);
				while (bookDataSet.hasNext()) {
					Row nextRow = bookDataSet.next();
					Long businessId = nextRow.getLong("eafc_business.id");
					businessIds.add(businessId);
				}
			}
			// Restricts the lookup to those business ids by adding a filter on the basedata id.
			customQfilters.add(new QFilter("id", "in", businessIds));
		}
	}

	/**
	 * Maps the form type to the volume form id; any other type returns an empty id, which
	 * openVoucherVolume uses as is.
	 */
	public String getVolumeFormId() {
		String formType = (String) getView().getFormShowParameter().getCustomParam(PARAMS_INPUT_FORMTYPE);
		String formId = "";
		if ("TYPE_PZ".equals(formType)) {
			formId = "eafc_voucher_volume_vou";
		} else if ("TYPE_ZB".equals(formType)) {
			formId = "eafc_voucher_volume_acc";
		} else if ("TYPE_BB".equals(formType)) {
			formId = "eafc_voucher_volume_rep";
		} else if ("TYPE_QT".equals(formType)) {
			formId = "eafc_voucher_volume_qt";
		}
		return formId;
	}
}
