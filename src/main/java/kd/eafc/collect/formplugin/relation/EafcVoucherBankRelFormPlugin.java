/*
 * Shows the voucher links of a set of bank receipts in the entryentity grid and lets the user
 * remove selected links after confirmation. The receipt ids arrive Base64-serialized in the
 * bankIds custom parameter; initEntryData queries the receipts, their relation rows and the linked
 * vouchers, then rebuilds the grid. The donothing_deleterelations operation runs in two passes:
 * beforeDoOperation cancels the first, caches the selected relation ids per user and asks for
 * confirmation, confirmCallBack sets a page-cache flag and re-invokes it, and afterDoOperation
 * reloads the grid on success. Clicking a voucher number opens that voucher in a new tab.
 */
package kd.eafc.collect.formplugin.relation;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.util.ObjectUtil;

/**
 * 凭证回单关联界面插件
 */
public class EafcVoucherBankRelFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    
    // 确认批量删除凭证与回单的关联信息
    public static final String CONFIRM_KEY_DELETE_RELATIONS = "confirmKey_delete_relations";
    
    // 批量删除凭证与回单信息缓存
    public static final String CACHE_DELETE_RELATIONS = "cache_delete_relations";
    
    /**
     * Registers this plugin with the entry grid so link clicks reach hyperLinkClick; if the layout
     * has no entryentity control, registration is skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        
        // 获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The value must be a Base64 string that deserializes to an Object[] of bank receipt ids;
        // when it is absent, the grid stays empty.
        String customParam = (String)formShowParameter.getCustomParam("bankIds");
        if(ObjectUtil.isNotNull(customParam)) {
            initEntryData(customParam);
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        switch(operationKey) {
        // The first pass of this operation is cancelled to ask for confirmation; the second pass,
        // started from confirmCallBack with the flag set to Y, falls through without being
        // cancelled.
        case "donothing_deleterelations":
        	// 是否是回调
            String isConfirmCallBack =  this.getView().getPageCache().get("isConfirmCallBack");
            // 清除缓存中的isConfirmCallBack
            this.getView().getPageCache().remove("isConfirmCallBack");
            // The flag is removed before it is checked, so only the single invocation right after
            // a confirmation skips the prompt, and the next click starts the cycle again.
            if(!"Y".equals(isConfirmCallBack)) {
                // 拦截操作
            	args.setCancel(true);
                // 获取分录选中行
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // With no rows selected, the operation stays cancelled and no dialog is shown.
                if(selectRows.length == 0) {
                	this.getView().showTipNotification(ResManager.loadKDString("请选择数据。","EafcVoucherBankRelFormPlugin_01","eafc-collect",new Object[0]) );
                    return;
                }
                // 获取分录实体数据
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                if(entryEntity != null && !entryEntity.isEmpty()) {
                    // Selected grid indexes address the entry collection directly; for example,
                    // rows {0,2} read relationid from entries 0 and 2, and the set drops repeated
                    // ids.
                    Set<Long> relationIds = new HashSet<>(entryEntity.size());
                    for(int rowIndex : selectRows) {
                        Long relationId = entryEntity.get(rowIndex).getLong("relationid");
                        relationIds.add(relationId);
                    }
                    // 缓存为中间表关联关系id
                    IAppCache appCache = AppCache.get(CACHE_DELETE_RELATIONS);
                    // The key appends the current user id, so users sharing the app cache keep
                    // separate lists; the set is stored Base64-serialized.
                    appCache.put("relationIds" + RequestContext.get().getCurrUserId(),SerializationUtils.serializeToBase64(relationIds));
                }
                // The callback id ties the dialog's answer to confirmCallBack, which reacts only
                // to this key.
                ConfirmCallBackListener listener = new ConfirmCallBackListener(CONFIRM_KEY_DELETE_RELATIONS, this);
                this.getView().showConfirm(ResManager.loadKDString("确认后将拆除凭证与回单的关联关系，请确认是否拆除？","EafcVoucherBankRelFormPlugin_02","eafc-collect",new Object[0]) , MessageBoxOptions.OKCancel,listener);
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("donothing_deleterelations".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // On success the grid is rebuilt from the same bankIds parameter, so removed links
            // disappear; on failure the rows stay unchanged.
            if(operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。","EafcVoucherBankRelFormPlugin_03","eafc-collect",new Object[0]));
                // 重新设置值
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String customParam = (String)formShowParameter.getCustomParam("bankIds");
                if(ObjectUtil.isNotNull(customParam)) {
                    initEntryData(customParam);
                }
            }
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(CONFIRM_KEY_DELETE_RELATIONS.equals(callBackId)) {
            int resultValue = messageBoxClosedEvent.getResult().getValue();
            // Only a Yes result continues; any other answer ends the flow without setting the
            // flag.
            if(MessageBoxResult.Yes.getValue() == resultValue) {
                // 设置缓存
                IPageCache pageCache = this.getView().getPageCache();
                // The flag must be set before invokeOperation, because beforeDoOperation reads it
                // during that call to let the operation through.
                pageCache.put("isConfirmCallBack", "Y");
                this.getView().invokeOperation("donothing_deleterelations");
            }
        }
        
    }
    
    @Override
    @SuppressWarnings("all")
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only vouchernum is handled; the click's row index selects the entry row whose voucherid
        // identifies the voucher to open.
        switch(fieldName) {
        case "vouchernum":
        	int rowIndex = hyperLinkClickEvent.getRowIndex();
            // 获取实体数据
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            Long voucherId = dynamicObject.getLong("voucherid");
            // 跳转凭证分类归档界面
            showVoucherDetail(voucherId);
            break;
        default:
            break;
        }
    }
    
    /**
     * 显示凭证的分类归档界面
     * @param voucherId 凭证Id
     */
    private void showVoucherDetail(Long voucherId) {
        BillShowParameter parameter = new BillShowParameter();
        // 表单标识
        parameter.setFormId("eafc_voucher_sort_file");
        // 主键数据
        parameter.setPkId(voucherId);
        // 设置打开的样式为MainNewTabPage
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 状态为查看
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }
    
    /**
     * 重新设置分录的数据
     * @param customParam 参数
     */
    @SuppressWarnings("unchecked")
    private void initEntryData(String customParam) {
        // 获取银行回单ids
        Object[] bankIds = (Object[])SerializationUtils.deSerializeFromBase64(customParam);
        //获取银行回单信息
        Map<Long, DynamicObject> bankInfoMap  = getBankInfo(bankIds);
        //查询银行回单与凭证的关联信息
        DynamicObjectCollection voucherBankRelColl = queryVoucherBankRelInfo(bankIds);
        // Voucher ids are collected into a set, so a voucher linked to several receipts is queried
        // once.
        Set<Long> voucherIdSet = voucherBankRelColl.stream().map(item -> item.getLong("eafc_voucherid")).collect(Collectors.toSet());
        //查询凭证相关信息
        Map<Long,DynamicObject> voucherInfoMap = getVoucherInfo(voucherIdSet);
        //构建分录信息
        buildEntryEntity(voucherBankRelColl,bankInfoMap,voucherInfoMap);
    }
    
    /**
     * 构建分录数据
     * @param voucherBankRelColl 凭证银行关联信息集合
     * @param bankInfoMap 银行回单Map<Long,DynamicObject> 
     * @param voucherInfoMap 凭证信息Map<Long,DynamicObject>
     */
    private void buildEntryEntity(DynamicObjectCollection voucherBankRelColl, Map<Long, DynamicObject> bankInfoMap, Map<Long, DynamicObject> voucherInfoMap) {
        // 删除之前的数据
        this.getModel().deleteEntryData("entryentity");
        // Each relation row that has a known receipt becomes one grid row.
        for(DynamicObject voucherBankRel : voucherBankRelColl) {
            Long id = voucherBankRel.getLong("id");// 关联中间表id
            String sourceSystem = voucherBankRel.getString("eafc_source_system");// 凭证来源系统
            Long voucherId = voucherBankRel.getLong("eafc_voucherid");// 凭证id
            Long bankreceiptId = voucherBankRel.getLong("eafc_bankreceiptid");// 银行回单id
            // 银行回单
            DynamicObject bankObj = bankInfoMap.get(bankreceiptId);
            // Relations whose receipt was not found are skipped before any row is created.
            if(bankObj == null) {
                continue;
            }
            // 创建新行
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            // This id is what beforeDoOperation reads back from selected rows when removing links.
            this.getModel().setValue("relationid",id,rowIndex);
            this.getModel().setValue("srcsystem",sourceSystem,rowIndex);
            this.getModel().setValue("bankfilecode",bankObj.get("eafc_file_code"),rowIndex);
            this.getModel().setValue("bankfilesign",bankObj.get("eafc_file_sign"),rowIndex);
            this.getModel().setValue("bankno",bankObj.get("eafc_bank_no"),rowIndex);
            this.getModel().setValue("tradeid",bankObj.get("eafc_tradeid"),rowIndex);
            this.getModel().setValue("bankid",bankreceiptId,rowIndex);
            // 凭证
            DynamicObject voucherObj = voucherInfoMap.get(voucherId);
            // A missing voucher still leaves the row, with only its relation and receipt columns
            // filled.
            if(voucherObj == null) {
                continue;
            }
            this.getModel().setValue("voucherid", voucherId,rowIndex);
            this.getModel().setValue("period",voucherObj.get("eafc_period") ,rowIndex);
            this.getModel().setValue("vouchertype",voucherObj.get("eafc_voucher_type"),rowIndex);
            this.getModel().setValue("vouchernum", voucherObj.get("eafc_vouchernum"),rowIndex);
            this.getModel().setValue("eafc_arcorg", voucherObj.get("eafc_arcorg"),rowIndex);
        }
    }
    
    //==========================查询数据========================
    /**
     * 查询凭证信息
     * @param voucherIdSet 凭证id
     * @return Map<凭证id,凭证>
     */
    private Map<Long,DynamicObject> getVoucherInfo(Set<Long> voucherIdSet) {
        // 凭证
        QFilter filter = new QFilter("id", "in", voucherIdSet);
        String selectProperties = "id, eafc_period, eafc_voucher_type, eafc_vouchernum, eafc_arcorg";
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher", selectProperties, new QFilter[] { filter });
        // An empty map makes buildEntryEntity treat every voucher as missing, so rows keep only
        // their receipt data.
        if(collection.isEmpty()) {
            return Collections.emptyMap();
        }
        // Keying by id lets buildEntryEntity look up each relation's voucher directly.
        return collection.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
    }
    
    /**
     * 查询凭证与银行回单的关联关系
     * @param bankIds 银行回单id
     * @return 关联关系的集合
     */
    private DynamicObjectCollection queryVoucherBankRelInfo(Object[] bankIds) {
        // The filter matches by receipt id only, so a receipt linked to several vouchers yields
        // one relation row for each voucher.
        QFilter filter = new QFilter("eafc_bankreceiptid", "in", bankIds);
        String selectProperties = "id, eafc_voucherid, eafc_bankreceiptid, eafc_source_system";
        return QueryServiceHelper.query("eafc_voucher_bank_receipt", selectProperties, new QFilter[] { filter });
    }
    
    /**
     * 查询银行回单信息
     * @param bankIds 银行回单ids
     * @return Map<银行回单ID,银行回单>
     */
    private Map<Long, DynamicObject> getBankInfo(Object[] bankIds) {
        // The same receipt ids feed both this query and the relation query, so relations can be
        // matched to receipts by eafc_bankreceiptid.
        QFilter filter = new QFilter("id", "in", bankIds);
        String selectProperties = "id, eafc_file_code, eafc_file_sign, eafc_tradeid, eafc_bank_no";
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bank_receipt", selectProperties, new QFilter[] { filter });
        if(collection.isEmpty()) {
            return Collections.emptyMap();
        }
        // The map is keyed by receipt id, which buildEntryEntity uses to skip relations whose
        // receipt is absent.
        return collection.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
    }
}
