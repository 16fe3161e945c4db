/*
 * Backs the auto-volume scheme configuration form, where each row picks an archive field for a
 * business type, with optional restricting values and control rules. The business type drives
 * everything: it sets the choices in the archive-field and sort-field combos, and changing it
 * wipes both entries. Clicking the detail button on a row opens a modal value picker seeded with
 * that row's stored sub-entries. Its close callback rewrites those sub-entries and the row's
 * comma-joined summary text. A scheme opened by an organisation other than its creating one is
 * shown read-only.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.collect.EafcAutovolumeSchemeConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.syset.EafcArchiveMetadataConstant;
import kd.eafc.common.helper.AutoVolumeHelper;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @Title AutoVolumeSchemeFormPlugin
 * @Description 自动组卷配置
 */
public class AutoVolumeSchemeFormPlugin extends AbstractCommonFormPlugin implements BeforeF7SelectListener {
	/**
	 * Action id shared by the picker's CloseCallBack in click and the branch in closedCallBack
	 * that takes the picker's result.
	 */
	private static final String CLOSEBACK_DYNAMIC_TYPE = "CLOSEBACK_DYNAMIC_TYPE";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The login organisation is compared by id with the scheme's createorg, which
		// afterCreateNewData sets for new schemes. On a mismatch the user gets a tip and the whole
		// view switches to VIEW status.
		long orgId = RequestContext.get().getOrgId();
		DynamicObject createOrgDyn = (DynamicObject) this.getModel().getValue("createorg");
		if (orgId != createOrgDyn.getLong("id")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("当前登录用户所在组织不是方案的创建组织，只允许查看。",
							"AutoVolumeSchemeFormPlugin_0", "eafc-collect", new Object[0]));
			this.getView().setStatus(OperationStatus.VIEW);
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Combo items are set on the controls, not stored in the data, so they are rebuilt from
		// the saved business type each time data is bound. This lets a stored archive field or
		// sort field show its label.
		DynamicObject businessType = (DynamicObject) getModel().getValue("eafc_business_type");
		if(businessType != null){
			String busNum =businessType.getString("number");
			initArchField(busNum);
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The archive organisation defaults from the page's permission organisation. org and
		// createorg both take the login organisation loaded from bos_org.
		DynamicObject permOrg = PageUtils.getPermOrg(this.getView());
		// 组织默认值
		this.getModel().setValue("eafc_arcorg", permOrg);
		
		// 设置默认的归档单位为当前登录人所在的组织
		DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org");
		this.getModel().setValue("org", org);
		this.getModel().setValue("createorg", org);
	}
	
	private void genSchemeName() {
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The detail text field's button is routed to click, and both basedata fields get their F7
		// lists narrowed in beforeF7Select.
		TextEdit archDetailEdit = (TextEdit) this.getControl("eafc_arch_detail");
		archDetailEdit.addButtonClickListener(this);
		BasedataEdit control = (BasedataEdit) this.getControl("eafc_business_type");
		control.addBeforeF7SelectListener(this);
		BasedataEdit control2 = (BasedataEdit) this.getControl("eafc_arcorg");
		control2.addBeforeF7SelectListener(this);

		Toolbar toolbar = (Toolbar) this.getControl("tbmain");
		toolbar.addItemClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// 对动态类挂接的值单独维护
		if ("eafc_arch_detail".equals(key)) {
			// 自动组卷动态类维护
			int currentIndex = this.getModel().getEntryCurrentRowIndex("eafc_entryentity");
			DynamicObject entry = getModel().getEntryRowEntity("eafc_entryentity", currentIndex);
			DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("eafc_subentryentity");
			// 构建界面参数
			String fieldKey = (String) this.getModel().getValue("eafc_arch_field", currentIndex);
			DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
			String billid = businessType.getString("eafc_billid");
			String number = businessType.getString("number").toUpperCase();
			MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billid);
			// A row without an archive field cannot be described, so the picker is not opened.
			if (StringUtil.isBlank(fieldKey)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择维度内容", "AutoVolumeSchemeFormPlugin_1",
								"eafc-collect", new Object[0]));
				return;
			}
			// 界面显示的内容
			LocaleString displayName = MetadataUtil.getDynamicPropertyByField(billEntityType, fieldKey).getDisplayName(); 

			FormShowParameter formShowParameter = new FormShowParameter();
			// The picker receives the bill form id, the field key and its display name as custom
			// parameters.
			formShowParameter.setFormId("eafc_dynamic_type_value");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("CUS_DYNAMIC_TYPE_FORM", billid);
			formShowParameter.setCustomParam("CUS_DYNAMIC_TYPE_KEY", fieldKey);
			formShowParameter.setCustomParam("CUS_DYNAMIC_TYPE_DISPLAYNAME", displayName.getLocaleValue());
			// 历史值放进去
			List<Map<String, Object>> historyDetail = subEntrys.stream()
					.filter(item -> StringUtil.isNotBlank(item.getString("eafc_auto_use_field")))
					.map(item -> {
						Map<String, Object> map = new HashMap<>();
						String useField = item.getString("eafc_auto_use_field");
						map.put(useField, item.get(useField));
						return map;
					}).collect(Collectors.toList());

			formShowParameter.setCustomParam("CUS_DYNAMIC_TYPE_DETAIL_HISTORY",
					SerializationUtils.serializeToBase64(historyDetail));
			// 关闭回调
			formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSEBACK_DYNAMIC_TYPE));
			this.getView().showForm(formShowParameter);
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate opt = (FormOperate) args.getSource();
		String key = opt.getOperateKey();
		// Adding rows is refused until a business type is chosen. The rows' field choices, the
		// picker and the metadata lookups all depend on it.
		if ("newentry".equals(key)) {
			DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
			if (businessType == null) {
				args.setCancel(true);
				this.getView().showTipNotification(
						EafcUtil.outTipMessage(this, ResManager.loadKDString("请选择%s", "AutoVolumeSchemeFormPlugin_2",
								"eafc-collect", new Object[0]), new String[] { "eafc_business_type" }));
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change in the set is read, and its row index is used for every row-level
		// update below.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue;
		int rowIndex = changeData.getRowIndex();
		// 档案值
		if ("eafc_arch_condition".equals(name)) {
			newValue = changeData.getNewValue();
			// Condition "1" clears and locks the row's detail. Clearing fires this handler again
			// for eafc_arch_detail, which also empties the row's sub-entries. Any other value,
			// including null, unlocks the detail.
			if ("1".equals(newValue)) {
				this.getModel().setValue("eafc_arch_detail", null, rowIndex);
				this.getView().setEnable(false, rowIndex, "eafc_arch_detail");
			} else {
				this.getView().setEnable(true, rowIndex, "eafc_arch_detail");
			}
		}
		// 业务类型
		else if ("eafc_business_type".equals(name)) {
			newValue = changeData.getNewValue();
			DynamicObject businessType = (DynamicObject) newValue;
			// 选择了业务类型则清空
			this.getModel().deleteEntryData("eafc_entryentity");
			this.getModel().deleteEntryData("eafc_sort_entryentity");
			if(businessType != null){
				String busNum = businessType.getString("number");
				initArchField(busNum);
			}
		}
		// 档案字段
		else if ("eafc_arch_field".equals(name)) {
			newValue = changeData.getNewValue();
			String archFieldVal = (String) newValue;
			// 值为空不处理
			if (StringUtil.isBlank(archFieldVal)) {
				return;
			}
			// 校验档案字段有无重复
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("eafc_entryentity");
			// The changed row already holds the new value, so one match is itself. For rows A, B,
			// A the count is 2, and the current row is reset to null. That reset re-enters this
			// branch and stops at the blank check.
			if (entryEntity.size() > 1 && StringUtil.isNotBlank(archFieldVal)) {
				long count = entryEntity.stream().filter(item -> {
					return StringUtil.equals(archFieldVal, item.getString("eafc_arch_field"));
				}).count();
				if (count > 1) {
					this.getView().showTipNotification(EafcUtil.outTipMessage(this,
							ResManager.loadKDString("%s不能重复", "AutoVolumeSchemeFormPlugin_3", "eafc-collect", new Object[0]),
							new String[] { "eafc_arch_field" }));
					this.getModel().setValue("eafc_arch_field", null, rowIndex);
					return;
				}
			}
			// Type defaults to VAR_1 and becomes VAR_2 only when eafc_base_bill has a property
			// whose name equals the whole field key. A dotted key such as the ZZ subject paths is
			// compared as one string.
			MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType("eafc_base_bill");
			String type = EafcAutovolumeSchemeConstant.ArchType.VAR_1.getValue();
			if (baseEntityType.getProperties().stream()
					.anyMatch(item -> StringUtil.equals(archFieldVal, item.getName()))) {
				type = EafcAutovolumeSchemeConstant.ArchType.VAR_2.getValue();
			}
			this.getModel().setValue("eafc_arch_type", type, rowIndex);
		}

		// 档案明细
		else if ("eafc_arch_detail".equals(name)) {
			newValue = changeData.getNewValue();
			String detail = (String) newValue;
			// 动态类明细清空
			if (StringUtil.isBlank(detail)) {
				// 对动态类的值也删除
				DynamicObject entry = getModel().getEntryRowEntity("eafc_entryentity", rowIndex);
				entry.getDynamicObjectCollection("eafc_subentryentity").clear();
			}
		}
		// 控制规则
		else if ("set_control_rule".equals(name)) {
			newValue = changeData.getNewValue();
			// parseBoolean yields true only for "true" ignoring case. Any other text turns the
			// rule off.
			Boolean b = Boolean.parseBoolean(newValue.toString());
			if(!b) {
				// With the rule off, detail and condition are cleared and locked on that row, as
				// in the condition branch.
				this.getModel().setValue("eafc_arch_detail", null, rowIndex);
				this.getModel().setValue("eafc_arch_condition", null, rowIndex);
				this.getView().setEnable(false, rowIndex, "eafc_arch_detail","eafc_arch_condition");
				
				// 打包卷数分录
				int i = 0;
				DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("eafc_entryentity");
				// A row is skipped only when its primary key differs (by reference) from the id
				// read at rowIndex and its own rule is on. If no row is skipped, i equals the row
				// count and the header's auto-pack flag is switched off.
				for (DynamicObject dyn : entryEntity) {
					if (dyn.getPkValue() != getModel().getValue("id", rowIndex) && dyn.getBoolean("set_control_rule")) {
						continue;
					}
					i++;
				}
				if(i == entryEntity.size()) {
					this.getModel().setValue("eafc_is_auto_pack_vol", false);
				}
			}else {
				// Turning the rule on unlocks detail and condition but restores no values.
				this.getView().setEnable(true, rowIndex, "eafc_arch_detail","eafc_arch_condition");
			}
		}
	}

	private void initArchField(String busNum) {
		// Choices come from maps keyed by the upper-cased business type number. An unknown number
		// yields empty lists, which leaves both combos empty.
		ComboEdit soField = (ComboEdit) this.getControl("eafc_so_field");
		ComboEdit archField = (ComboEdit) this.getControl("eafc_arch_field");
		// 获取档案数据构造器信息
		// 获取档案与排序字段
		QFilter filterArcive = new QFilter("eafc_status", "=", "1")
				.and("eafc_data_type", "=", EafcArchiveMetadataConstant.DataType.VAR_2.getValue())
				.and("eafc_auto_volume_sel", "=", true);
		filterArcive.and("eafc_name","is not null",null);
		filterArcive.and("eafc_code","is not null",null);
		QFilter filterBusiness = new QFilter("eafc_status", "=", "1")
				.and("eafc_data_type", "=", EafcArchiveMetadataConstant.DataType.VAR_1.getValue())
				.and("eafc_auto_volume_sel", "=", true);
		filterBusiness.and("eafc_name","is not null",null);
		filterBusiness.and("eafc_code","is not null",null);
		filterBusiness.and("eafc_business_type.number", "=", busNum);
		QFilter copy = filterArcive.copy();
		QFilter filter = copy.or(filterBusiness);
		
		// 单据字段
		DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
		String billid = businessType.getString("eafc_billid");
		String businessTypeStr = businessType.getString("number").toUpperCase();
		// 单据元数据
		MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billid);
		
		// 档案字段
		Map<String, List<String>> billMap = getArchMap();
		List<String> busList = billMap.getOrDefault(businessTypeStr,new ArrayList<>());
		// 档案字段
        List<ComboItem> archList = busList.stream().map(item->{
        	DynamicProperty property = MetadataUtil.getDynamicPropertyByField(billEntityType, item);
        	return new ComboItem(property.getDisplayName(), item); 
        }).collect(Collectors.toList());
        // 排序字段
        Map<String, List<AutoVolumeHelper.SortDto>> sortMap = EafcCollectConstant.getAutoVolumeSortMap();
        List<AutoVolumeHelper.SortDto> sortList = sortMap.getOrDefault(businessTypeStr,new ArrayList<>());
        List<ComboItem> sortCbList = sortList.stream().map(item->{
        	String field = item.getField();
        	DynamicProperty property = MetadataUtil.getDynamicPropertyByField(billEntityType, field);
        	// 对于业务类+档案类型需要拼接起来
        	if(AutoVolumeHelper.SORT_TYPE_VOUCHER_TYPE_NUM.equals(item.getType())) {
        		DynamicProperty voucherNumProp = MetadataUtil.getDynamicPropertyByField(billEntityType, "eafc_vouchernum");
        		LocaleString combinedName = new LocaleString(property.getDisplayName().getLocaleValue() + "+" + voucherNumProp.getDisplayName().getLocaleValue());
        		return new ComboItem(combinedName,field);
        	}
        	return new ComboItem(property.getDisplayName(), field);
        }).collect(Collectors.toList());
        
        archField.setComboItems(archList);
        soField.setComboItems(sortCbList);
	}
	
	/**
	 * 现象级排序字段：
	1）会计年度*会计期间*凭证类型*凭证编号*来源系统*实体状态*加密类型
	2）会计年度*会计期间*来源系统*实体状态*加密类型*科目名称*科目编码
	3）会计年度*会计期间*来源系统*实体状态*加密类型
	 */
	private static Map<String, List<String>> getSortMap(){
		// Sort field keys per upper-cased business type number, in the listed order.
		Map<String, List<String>> billMap = new HashMap<>();
		  billMap.put("PZ", Arrays.asList("eafc_arc_year", "eafc_arc_month", "eafc_voucher_type", "eafc_vouchernum", "eafc_source_system", "eafc_entity_status",
	                "eafc_encrypt_type"));
			// 单据字段
	        billMap.put("MXZ", Arrays.asList("eafc_arc_year", "eafc_arc_month","eafc_source_system", "eafc_entity_status",
	                "eafc_encrypt_type", "eafc_subjname","eafc_subjcode"));
	        billMap.put("ZZ", Arrays.asList("eafc_arc_year", "eafc_arc_month","eafc_source_system", "eafc_entity_status",
	                "eafc_encrypt_type"));
	        return billMap;
	}

	/**
	 * 档案字段：
（业务类-凭证）会计年度*会计期间*凭证类型*来源系统*实体状态*加密类型
（业务类-明细账）会计年度*会计期间*来源系统*实体状态*加密类型*科目名称*科目编码
（业务类-总账）
会计年度*会计期间*来源系统*实体状态*加密类型*科目名称（数据在子单据上）*科目编码（数据在子单据上）
	 */
	private static Map<String, List<String>> getArchMap(){
		// Keys are upper-cased business type numbers, matched in initArchField. The ZZ subject
		// fields are given as dotted paths into an entry of the bill.
		Map<String, List<String>> billMap = new HashMap<>();
		  billMap.put("PZ", Arrays.asList("eafc_arc_year", "eafc_arc_month","eafc_voucher_type", "eafc_source_system", "eafc_entity_status",
	                "eafc_encrypt_type"));
			// 单据字段
	        billMap.put("MXZ", Arrays.asList("eafc_arc_year", "eafc_arc_month","eafc_source_system", "eafc_entity_status",
	                "eafc_encrypt_type", "eafc_subjname","eafc_subjcode"));
	        billMap.put("ZZ", Arrays.asList("eafc_arc_year", "eafc_arc_month","eafc_source_system", "eafc_entity_status",
	                "eafc_encrypt_type","eafc_eafc_entryentity.eafc_subjname","eafc_eafc_entryentity.eafc_subjcode"));
	        return billMap;
	}
    

	protected List<String> getListenerCustomKeys() {
		 // A new empty list is returned on each call, so no custom keys are supplied.
		 return new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();

		// 动态类型
		if (CLOSEBACK_DYNAMIC_TYPE.equals(actionId)) {
			Map<String, Object> params = (Map<String, Object>) returnData;
			// No return data, as when the picker is closed without confirming, leaves the row
			// untouched.
			if(params == null) {
				return;
			}
			List<Map<String, Object>> retList = (List<Map<String, Object>>) params
					.get("CUS_DYNAMIC_TYPE_RETURN_VALUE");
			// The focused row is read again, so results land on whichever row is current when the
			// picker closes.
			int currentIndex = this.getModel().getEntryCurrentRowIndex("eafc_entryentity");
			DynamicObject entry = getModel().getEntryRowEntity("eafc_entryentity", currentIndex);
			// 历史值肯定没用了
			DynamicObjectCollection subDyObjCols = entry.getDynamicObjectCollection("eafc_subentryentity");
			// Old sub-entries are dropped first, so the returned list fully replaces them. An
			// empty list leaves none.
			subDyObjCols.clear();
			// 先都单独放入
			AutoVolumeHelper.FieldRelationEnum[] fieldEnums = AutoVolumeHelper.FieldRelationEnum.values();
			for (Map<String, Object> ret : retList) {
				// Each returned map becomes one sub-entry tagged with the row's archive field and
				// the chosen use field. Every key of FieldRelationEnum is copied across, and keys
				// absent from the map set null.
				DynamicObject subDyObj = subDyObjCols.addNew();
				subDyObj.set("eafc_arch_field_det", entry.getString("eafc_arch_field"));
				subDyObj.set("eafc_auto_use_field", ret.get("CUS_DYNAMIC_USE_FIELD"));
				// 进行相关值填充
				for (AutoVolumeHelper.FieldRelationEnum fieldEnum : fieldEnums) {
					// 丑陋的值映射
					subDyObj.set(fieldEnum.getKey(), ret.get(fieldEnum.getKey()));
				}
			}
			// 设置明细
			String rowDetailStr = this.getRowDetailStr(currentIndex);
			// Writing the summary fires propertyChanged. A non-blank summary keeps the new
			// sub-entries, and an empty one clears them again.
			this.getModel().setValue("eafc_arch_detail", rowDetailStr, currentIndex);

		}

	}

	/**
	 * Builds the row's summary by converting each sub-entry's value against the bill metadata. The
	 * pieces are joined with commas.
	 */
	private String getRowDetailStr(int rowIndex) {
		StringBuilder ret = new StringBuilder();
		DynamicObject entry = getModel().getEntryRowEntity("eafc_entryentity", rowIndex);
		String archField = entry.getString("eafc_arch_field");
		DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("eafc_subentryentity");

		DynamicObject businessType = (DynamicObject) this.getModel().getValue("eafc_business_type");
		// Without a business type nothing is appended, and the result is the empty string.
		if (businessType != null) {
			String formId = businessType.getString("eafc_billid");
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);

			for (int i = 0; i < subEntrys.size(); i++) {
				DynamicObject subEntry = subEntrys.get(i);
				String useField = subEntry.getString("eafc_auto_use_field");
				Object value = subEntry.get(useField);

				ret.append(AutoVolumeHelper.convertValue(entityType, useField, archField, value));
				ret.append(",");
			}

		}
		// The trailing comma is dropped, for example "A,B," becomes "A,B". A row with no
		// sub-entries gives "".
		if (ret.length() > 0) {
			return ret.substring(0, ret.length() - 1);
		}
		return "";
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataEntityProperty property = evt.getProperty();
		String name = property.getName();
		if ("eafc_business_type".equals(name)) {
			// Business types numbered DY, HD or FP cannot be picked.
			evt.addCustomQFilter(new QFilter("number", "not in", new String[] { "DY","HD","FP" }));
		}
		else if ("eafc_arcorg".equals(name)) {
			// Archive organisations are limited to the ids from the inherited
			// getPermOrgIds(false).
			evt.addCustomQFilter(new QFilter("id", "in", getPermOrgIds(false)));
		}

	}

}
