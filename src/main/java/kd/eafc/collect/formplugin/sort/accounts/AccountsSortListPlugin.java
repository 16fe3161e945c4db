/*
 * Supports a list of accounting volume records. It lets users mark selected base bills as paper or
 * clear that mark, and open one selected record for editing. It also switches the detail columns
 * between shown and hidden, and opens voucher matching after the addmatch operation. Marking loads
 * the selected eafc_base_bill rows, writes eafc_entity_status, passes them to
 * VolumeUtil.syncBaseBillData and reports full, partial or no success. Non-header columns start
 * hidden when the filter container initializes; the eafc_switch item later sets them from a
 * page-cache flag. The two column-key methods override base-class hooks.
 */
package kd.eafc.collect.formplugin.sort.accounts;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.sort.AbstractSortListPlugin;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 整理案卷-列表插件
 */
public class AccountsSortListPlugin extends AbstractSortListPlugin {

    private static final Log logger = LogFactory.getLog(AccountsSortListPlugin.class);
    
    /**
     * These keys serve as listener registrations and as switch case labels in itemClick. They
     * remain valid case labels only while they are final and initialized with string literals,
     * which makes them compile-time constants.
     */
    private final String eafc_identify_paper ="eafc_identify_paper";
    private final String eafc_cancel_paper ="eafc_cancel_paper";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers the two paper-marking items so that their clicks reach itemClick below.
        this.addItemClickListeners(eafc_identify_paper,eafc_cancel_paper);
    }
    
    /**
     * 项目点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base class handles the click first, so the cases below see whatever it has already
        // changed.
        super.itemClick(evt);

        String key = evt.getItemKey();

        IListView listView = (IListView)this.getView();
        String billFormId =listView.getBillFormId();
        String entityId =listView.getListModel().getEntityId();
        // Status 2 marks the selected bills as paper and status 1 clears the mark. Refresh and
        // unknown keys do nothing here.
        switch (key) {
            case "eafc_switch":
                // Follows the toggle that the base class has just flipped ("0" hides, "63" shows).
                this.showItem(Integer.parseInt(getPageCache().get("show_or_hide")));
                break;
            case eafc_identify_paper:
                // 标识纸质
                this.updateEntityStatus(2,entityId);
               break;
            case eafc_cancel_paper:
                // 取消纸质
                this.updateEntityStatus(1,entityId);
                break;
            case "eafc_bar_edit":
                // 修改
                ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
                // Editing needs exactly one selected row. Both an empty selection and a multi-row
                // selection show the same tip and stop before any form opens.
                if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条记录！","AccountsSortListPlugin_0","eafc-collect" ));
                    return;
                }
                // Opens the bill form keyed by the selected row's primary key as a 1366 by 768
                // modal dialog with status ADDNEW.
                BillShowParameter bsp = new BillShowParameter();
    			bsp.setPkId(selectedRows.get(0).getPrimaryKeyValue());
    			bsp.setFormId(billFormId);
    			bsp.getOpenStyle().setShowType(ShowType.Modal);
    			bsp.setStatus(OperationStatus.ADDNEW);
    			
				StyleCss styleCss = new StyleCss();
				styleCss.setHeight("768");
				styleCss.setWidth("1366");
				bsp.getOpenStyle().setInlineStyleCss(styleCss);
    			getView().showForm(bsp);
                break;
            case "eafc_bar_refresh":
                break;
            default:
                break;
        }
    }
    
    // 设置选中单据的实体状态并同步
    private void updateEntityStatus(int eafcEntityStatus,String entityName) {
    	// Marking accepts one or many rows; an empty selection shows a tip and changes no data.
    	ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
    	if (CollectionUtils.isEmpty(selectedRows)) {
    		getView().showTipNotification(ResManager.loadKDString("请选择一条记录！","AccountsSortListPlugin_0","eafc-collect" ));
            return;
        }
    	
    	// The status code picks the verb that starts every result message: 2 gives the marking
    	// text, any other value gives the cancel text.
    	String mask = eafcEntityStatus==2?ResManager.loadKDString("标识","AccountsSortListPlugin_1","eafc-collect" ):ResManager.loadKDString("取消","AccountsSortListPlugin_2","eafc-collect" );
    	
    	// 获取勾选信息
    	 String baseBillSql = EafcUtil.getAllFieldSql("eafc_base_bill", new String[]{"eafc_base_bill"});
         DynamicObject[] baseBills = BusinessDataServiceHelper.load(
        		 "eafc_base_bill",
        		 baseBillSql,new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
         
         // If no stored bill matches the selected keys, nothing is changed and no message is
         // shown.
         if(baseBills.length>0) {
        	 Arrays.stream(baseBills).forEach(item ->{
          		// 设置实体状态 
          		item.set("eafc_entity_status", String.valueOf(eafcEntityStatus));
          	});
        	 
        	 // The returned keys count as successes. The list view refreshes before the result is
        	 // reported, whatever the outcome.
        	 List<Object> successPkIds=VolumeUtil.syncBaseBillData(baseBills);
        	 getView().updateView();
        	 if (successPkIds.size()==0) {
            	getView().showTipNotification(mask + ResManager.loadKDString("失败","AccountsSortListPlugin_3","eafc-collect" ));
            } else if (selectedRows.size() != successPkIds.size()) {
                getView().showTipNotification(ResManager.loadKDString("部分数据","AccountsSortListPlugin_4","eafc-collect" ) + mask + ResManager.loadKDString("失败","AccountsSortListPlugin_3","eafc-collect"));
            } else {
            	getView().showSuccessNotification(mask + ResManager.loadKDString("成功","AccountsSortListPlugin_5","eafc-collect" ));
            }
        	
         }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        evt.getCallBackId();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "addmatch":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eafc_voucher_match");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Passes only the first successful key, wrapped in a one-element array. Nothing is
                // opened when no key succeeded.
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                if (successPkIds == null || successPkIds.isEmpty()) {
                    break;
                }
                formShowParameter.setCustomParam("voucherIds", new Object[]{successPkIds.get(0)});
                this.getView().showForm(formShowParameter);
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // Non-header columns start hidden each time the filter container initializes.
        this.showItem(0);   // 隐藏
    }

    /**
     * Passes the value straight to setVisible on each non-header column of billlistap and leaves
     * header columns untouched. It then refreshes the control so the change is drawn.
     */
    private void showItem(int visible){
        BillList billList = this.getControl("billlistap");
        List<IListColumn> columns=billList.getShowListColumns();
        for (IListColumn column:columns) {
            if(!column.isHeaderField()){
                column.setVisible(visible);
            }
        }
        this.getView().updateView("billlistap");
    }



    @Override
    protected List<String> getBussinessColumn() {
        // Builds a new mutable list of business field keys on each call, so a caller's changes do
        // not carry into later calls.
        return Lists.newArrayList("eafc_voucher_type",
                                    "eafc_vouchernum",
                                    "eafc_account_date",
                                    "eafc_creater",
                                    "eafc_auditing",
                                    "eafc_posting",
                                    "eafc_review",
                                    "eafc_accounter"
                                    );
    }

    @Override
    protected List<String> getArchiveColumn() {
        // The archive field keys are also rebuilt on each call; eafc_entity_status among them is
        // the field the paper-marking actions write.
        return Lists.newArrayList("eafc_file_code",
                                    "eafc_file_sign",
                                    "eafc_storage_period",
                                    "eafc_encrypt_type",
                                    "eafc_file_way",
                                    "eafc_entity_status",
                                    "eafc_filecount",
                                    "eafc_pagecount",
                                    "eafc_duty_user",
                                    "eafc_open_log"
        );
    }

}
