/*
 * Builds an editable tree that links the vouchers passed in the voucherIds parameter to their
 * bills, bank receipts and invoices, and saves the links a user adds by hand. The tree is built in
 * afterBindData from the link tables and drawn in a custom control. It is kept only as a JSON
 * string in the page cache, together with the selected node's uid, and every later handler
 * (selection, drag, collapse, remove, save) parses that string again. Selecting a tree node or a
 * tab opens or refreshes an embedded list page, and each list's page id is cached per tab key.
 * Saving deletes all manually sourced link rows for the root vouchers and rebuilds them from tree
 * nodes with tag 2. It then updates each voucher's base-bill status, starts inspection and updates
 * the archive mode.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.service.RegisterConfirmService;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <h2>会计核算单据关联</h2>
 */
public class VoucherMatchOldFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * 列表页面id缓存
     */
    public static final String FORM_PAGEID_CACHE = "page_id_cache";

    /**
     * 缓存左侧树数据
     */
    public static final String DATA_JSON_CACHE = "data_json_cache";

    /**
     * 当前节点缓存
     */
    public static final String CURRENT_NODE_CACHE = "current_node_cache";

    /**
     * Registers this plugin as the select listener of eafc_tabap, but only if that control exists;
     * without this registration tabSelected is never called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Tab tab = this.getControl("eafc_tabap");
        if (null != tab) {
            tab.addTabSelectListener(this);
        }
    }

    /**
     * Sets no defaults for new data, because all of the form's content is built in afterBindData
     * from the voucherIds parameter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    /**
     * When voucherIds is null, no tree is built and nothing is cached, so later handlers find no
     * DATA_JSON_CACHE entry.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object voucherIds = formShowParameter.getCustomParam("voucherIds");

        // voucherIds must be a fastjson JSONArray, because the next line casts it directly; each
        // element is used as a voucher primary key.
        if (null != voucherIds) {
            JSONArray dataJson = new JSONArray();
            JSONArray voucherIdJson = (JSONArray) voucherIds;

            // 左树员列表生成
            for (Object voucherId : voucherIdJson) {
                // 凭证数据查询
                DynamicObject voucher = QueryServiceHelper.queryOne(
                    "eafc_voucher",
                    "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,org.id,eafc_book_type.id,eafc_arcorg.id",
                    new QFilter[]{new QFilter("id", QCP.equals, voucherId)});

                // An id with no voucher record is skipped without any message, so the tree can
                // have fewer roots than the number of ids passed in.
                if (null != voucher) {
                    // Every node has the same shape: id and pid are record ids (pid is 0 for
                    // roots, which the remove check relies on), uid and puid are random per load
                    // and drive selection, title is code_sign (for example, code "A01" and sign
                    // "S2" give "A01_S2"), type is the business type code and tag is 2 for a
                    // manual source, otherwise 1.
                    JSONObject voucherJson = new JSONObject();
                    voucherJson.put("id", voucherId);
                    voucherJson.put("pid", 0L);
                    voucherJson.put("uid", UUID.randomUuid());
                    voucherJson.put("puid", "");
                    voucherJson.put("title", String.format("%s_%s",voucher.getString("eafc_file_code"),voucher.getString("eafc_file_sign")));
                    voucherJson.put("type",voucher.getString("eafc_business.eafc_businesstype"));
                    voucherJson.put("typeName",voucher.getString("eafc_business.eafc_businessname"));
                    // A root's tag comes from the voucher's own source system, while each child's
                    // tag comes from its link row, not from the child record.
                    voucherJson.put("tag",StringUtil.equals(voucher.getString("eafc_source_system"),ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect")) ? 2:1);

                    JSONArray voucherChildren = new JSONArray();

                    // 查询会计与原始单据关联表
                    QFilter[] billRelationFilter = new QFilter[]{
                            new QFilter("eafc_voucherid", QCP.equals, voucher.get("id")),
                            new QFilter("eafc_billid", QCP.not_equals, 0L)
                    };

                    // Rows with a zero eafc_billid are excluded, so only link rows that point at a
                    // bill become children.
                    DynamicObjectCollection billCollect = QueryServiceHelper.query(
                        "eafc_voucher_bill",
                        "eafc_billid,eafc_source_system",
                        billRelationFilter
                    );

                    // 遍历会计与原始单据关联数据
                    for (DynamicObject bill : billCollect) {
                        JSONObject billJson = new JSONObject();
                        Long billId = bill.getLong("eafc_billid");

                        // 查询原始单据数据
                        DynamicObject billObj = QueryServiceHelper.queryOne(
                            "eafc_bill",
                            "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id",
                            new QFilter[]{new QFilter("id", QCP.equals, billId)});

                        // A link row whose bill record no longer exists is dropped from the tree,
                        // together with any invoices it would have had.
                        if (billObj == null){
                            continue;
                        }

                        billJson.put("id", billId);
                        billJson.put("pid", voucherJson.get("id"));
                        billJson.put("uid", UUID.randomUuid());
                        billJson.put("puid", voucherJson.get("uid"));
                        billJson.put("title", String.format("%s_%s",billObj.getString("eafc_file_code"),billObj.getString("eafc_file_sign")));
                        billJson.put("type",billObj.getString("eafc_business.eafc_businesstype"));
                        billJson.put("typeName",billObj.getString("eafc_business.eafc_businessname"));
                        // The tag depends on the link row, so the same bill can be removable (tag
                        // 2) under one voucher and locked (tag 1) under another.
                        billJson.put("tag",StringUtil.equals(bill.getString("eafc_source_system"),ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect")) ? 2:1);

                        JSONArray billChildren = new JSONArray();

                        // 查询原始单据与发票关联表
                        QFilter[] billInvoiceFilter = new QFilter[]{
                                new QFilter("eafc_billid", QCP.equals, billId),
                                new QFilter("eafc_invoiceid", QCP.not_equals, 0L),
                        };

                        // Invoices attached to this bill become the third tree level, with pid and
                        // puid pointing at the bill node.
                        DynamicObjectCollection billInvoiceCollect = QueryServiceHelper.query(
                                "eafc_bill_invoice",
                                "eafc_invoiceid,eafc_source_system",
                                billInvoiceFilter
                        );

                        // 遍历原始单据与发票关联数据
                        for (DynamicObject billInvoice : billInvoiceCollect) {
                            JSONObject invoiceJson = new JSONObject();
                            Long invoiceId = billInvoice.getLong("eafc_invoiceid");

                            // 查询发票
                            QFilter[] invoiceFilter = new QFilter[]{ new QFilter("id", QCP.equals, invoiceId) };

                            DynamicObject invoiceObj = QueryServiceHelper.queryOne(
                                "eafc_invoice",
                                "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id",
                                invoiceFilter
                            );

                            if (invoiceObj == null){
                                continue;
                            }

                            invoiceJson.put("id", invoiceId);
                            invoiceJson.put("pid", billJson.get("id"));
                            invoiceJson.put("uid", UUID.randomUuid());
                            invoiceJson.put("puid", billJson.get("uid"));
                            invoiceJson.put("title", String.format("%s_%s",invoiceObj.getString("eafc_file_code"),invoiceObj.getString("eafc_file_sign")));
                            invoiceJson.put("type",invoiceObj.getString("eafc_business.eafc_businesstype"));
                            invoiceJson.put("typeName",invoiceObj.getString("eafc_business.eafc_businessname"));
                            invoiceJson.put("tag",StringUtil.equals(billInvoice.getString("eafc_source_system"),ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect")) ? 2:1);

                            // Each invoice is added only after its record is found, so a missing
                            // invoice leaves no empty placeholder node.
                            billChildren.add(invoiceJson);
                        }

                        billJson.put("children", billChildren);
                        voucherChildren.add(billJson);
                    }

                    // 查询会计与银行回单关联表
                    QFilter[] bankRelationFilter = new QFilter[]{
                            new QFilter("eafc_voucherid", QCP.equals, voucherId),
                            new QFilter("eafc_bankreceiptid", QCP.not_equals, 0L)
                    };

                    // Bank receipts hang directly under the voucher and are given no children
                    // array.
                    DynamicObjectCollection binkCollect = QueryServiceHelper.query(
                            "eafc_voucher_bank_receipt",
                            "eafc_bankreceiptid,eafc_source_system",
                            bankRelationFilter
                    );

                    // 遍历会计与银行回单关联数据
                    for (DynamicObject bankObject : binkCollect) {
                        JSONObject bankJson = new JSONObject();

                        // 查询银行回单数据
                        QFilter[] bankFilter = new QFilter[]{ new QFilter("id", QCP.equals, bankObject.getLong("eafc_bankreceiptid")) };

                        DynamicObject bankObj = QueryServiceHelper.queryOne(
                            "eafc_bank_receipt",
                            "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id",
                            bankFilter
                        );

                        if (bankObj == null){
                            continue;
                        }

                        // This id is stored as a string, while other nodes hold the Long;
                        // removeCurrentNode compares ids through getString, so both forms match.
                        bankJson.put("id", bankObj.getString("id"));
                        bankJson.put("pid", voucherJson.get("id"));
                        bankJson.put("uid", UUID.randomUuid());
                        bankJson.put("puid", voucherJson.get("uid"));
                        bankJson.put("title", String.format("%s_%s",bankObj.getString("eafc_file_code"),bankObj.getString("eafc_file_sign")));
                        bankJson.put("type", bankObj.getString("eafc_business.eafc_businesstype"));
                        // Receipts always show the localized receipt label as typeName, rather
                        // than the business name the other node kinds use.
                        bankJson.put("typeName", ResManager.loadKDString("回单", "VoucherMatchOldFormPlugin_1", "eafc-collect"));
                        bankJson.put("tag",StringUtil.equals(bankObject.getString("eafc_source_system"),ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect")) ? 2:1);

                        voucherChildren.add(bankJson);
                    }

                    // 查询会计与发票关联表
                    QFilter[] voucherInvoiceFilter = new QFilter[]{
                            new QFilter("eafc_voucherid", QCP.equals, voucherId),
                            new QFilter("eafc_invoiceid", QCP.not_equals, 0L)
                    };

                    // Invoices linked directly to the voucher sit beside its bills and receipts at
                    // the second level, with no children.
                    DynamicObjectCollection voucherInvoiceCollect = QueryServiceHelper.query(
                            "eafc_voucher_invoice",
                            "eafc_invoiceid,eafc_source_system",
                            voucherInvoiceFilter
                    );

                    for (DynamicObject voucherInvoice : voucherInvoiceCollect) {
                        JSONObject invoiceJson = new JSONObject();
                        Long invoiceId = voucherInvoice.getLong("eafc_invoiceid");

                        // 查询发票
                        QFilter[] invoiceFilter = new QFilter[]{ new QFilter("id", QCP.equals, invoiceId) };

                        DynamicObject invoiceObj = QueryServiceHelper.queryOne(
                            "eafc_invoice",
                            "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id",
                            invoiceFilter
                        );

                        if (invoiceObj == null){
                            continue;
                        }

                        // The id is the invoice id from the link row, which the lookup above has
                        // already confirmed exists.
                        invoiceJson.put("id", invoiceId);
                        invoiceJson.put("pid", voucherJson.get("id"));
                        invoiceJson.put("uid", UUID.randomUuid());
                        invoiceJson.put("puid", voucherJson.get("uid"));
                        invoiceJson.put("title", String.format("%s_%s",invoiceObj.getString("eafc_file_code"),invoiceObj.getString("eafc_file_sign")));
                        invoiceJson.put("type",invoiceObj.getString("eafc_business.eafc_businesstype"));
                        invoiceJson.put("typeName",invoiceObj.getString("eafc_business.eafc_businessname"));
                        invoiceJson.put("tag",StringUtil.equals(voucherInvoice.getString("eafc_source_system"), ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect")) ? 2:1);

                        voucherChildren.add(invoiceJson);
                    }

                    voucherJson.put("children", voucherChildren);
                    dataJson.add(voucherJson);

                    // These entries are written once per voucher that is found, so when several
                    // vouchers are passed in, the values from the last one found remain.
                    this.getView().getPageCache().put(FORM_PAGEID_CACHE + "_org",voucher.getString("eafc_arcorg.id"));
                    this.getView().getPageCache().put(FORM_PAGEID_CACHE + "_booktype", voucher.getString("eafc_book_type.id"));
                }
            }

            // The first root is selected by default; if no voucher was found, the selection is the
            // empty string.
            String currentNode = dataJson.isEmpty() ? "" : ((JSONObject)dataJson.get(0)).getString("uid");

            // An empty collapse list is sent with the first render.
            this.sendDataToCustom(dataJson,currentNode,new JSONArray());

            // The tree must be cached here, because every later event handler rebuilds its data
            // from this string and the plugin keeps no fields.
            this.getView().getPageCache().put(DATA_JSON_CACHE, dataJson.toJSONString());
            this.getView().getPageCache().put(CURRENT_NODE_CACHE, currentNode);

            // 激活第一个tab
            Tab tab=this.getControl("eafc_tabap");
            // The bill tab is activated only after the tree and selection are cached.
            tab.activeTab("eafc_vm_bill");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().getParentView();
    }

    /**
     * Only the save key writes to the database. The remove key only checks the node and asks for
     * confirmation; confirmCallBack does the actual removal.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();

        switch (opKey) {
            case "save":
                this.saveMatch();
                break;
            case "collect":
                this.getView().showTipNotification(ResManager.loadKDString("这个功能正在完善", "VoucherMatchOldFormPlugin_2", "eafc-collect"));
                break;
            case "remove":
                // The remove check reads the tree and selection from the cache; the selection was
                // last set by refreshTab or afterBindData.
                JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
                String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);

                if (StringUtil.isEmpty(currentNode)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择左侧要删除的树节点", "VoucherMatchOldFormPlugin_3", "eafc-collect"));
                    return;
                }

                // If no node has the cached uid, an empty object comes back; its pid then reads as
                // 0 and the request is rejected as a root deletion.
                JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);

                if (currentNodeJson.getLongValue("pid") == 0L){
                    this.getView().showErrorNotification(ResManager.loadKDString("树根节点不允许删除", "VoucherMatchOldFormPlugin_4", "eafc-collect"));
                    return;
                }

                // Only nodes tagged 2 (manual links) can be removed; links from any other source
                // are refused.
                if (currentNodeJson.getIntValue("tag") == 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该节点不允许删除", "VoucherMatchOldFormPlugin_5", "eafc-collect"));
                    return;
                }

                // The callback id must match the case label in confirmCallBack, or the
                // confirmation is ignored.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("confirm_back",this);

                // The prompt names the node's title and says its child files go with it, because
                // removeCurrentNode drops the whole subtree.
                this.getView().showConfirm(
                        ResManager.loadKDString("是否移除文件", "VoucherMatchOldFormPlugin_6", "eafc-collect")
                                + currentNodeJson.getString("title")
                                + ResManager.loadKDString("及其子文件?", "VoucherMatchOldFormPlugin_7", "eafc-collect"),
                        MessageBoxOptions.OKCancel,
                        callBackListener
                );
            default:
                break;
        }
    }

    /**
     * Handles the answer to the remove prompt raised in afterDoOperation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();

        switch (callBackId) {
            case "confirm_back":
                int value = evt.getResult().getValue();
                // Only a result value of 6 goes on; any other answer leaves the cached tree
                // unchanged.
                if (value == 6) {
                    // 点击确定按钮后执行。。。
                    JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
                    String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);

                    // The node is found again from the cached selection, because nothing was
                    // carried over from the prompt.
                    JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);

                    // The removal only changes the cached tree. The database changes at the next
                    // save, when saveMatch rebuilds manual links from this tree.
                    removeCurrentNode(dataJson, currentNodeJson);

                    this.getView().getPageCache().put(DATA_JSON_CACHE, dataJson.toJSONString());

                    // After removal the parent's uid becomes the selection, both in the control
                    // and through refreshTab.
                    this.sendDataToCustom(dataJson,currentNodeJson.getString("puid"),new JSONArray());

                    this.refreshTab(currentNodeJson.getString("puid"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 监听切换tab页签
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Each tab key is also the bill form id of the list shown in it. If a view is still open
        // under the page id cached for that key, it is activated and refreshed; otherwise a new
        // bos_list page is opened into the tab and its page id is cached.
        String tabKey = evt.getTabKey();

        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);

        IFormView view = this.getView().getView(pageId);

        if (null != view) {
            Tab tab=this.getControl("eafc_tabap");
            tab.activeTab(tabKey);
            refreshCurrentTab();
            return;
        }

        // Same page set-up as the fallback in refreshCurrentTab: a list with no title, shown as a
        // new tab page whose target is the tab itself.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(tabKey);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);

        // The custom parameter map is empty, so the embedded list gets no filter from this plugin.
        Map<String, Object> param = Maps.newHashMap();
        lsp.setCustomParams(param);
        this.getView().showForm(lsp);

        // 这里进行缓存
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The custom control sends an event name and a string payload: a uid for getselectedUid,
        // the whole tree JSON for getNewTreeData and a uid array for getCollapseUids.
        String args = e.getEventArgs();
        String method = e.getEventName();

        // The cached tree and selection are parsed for every event, even when the event only
        // resends them.
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
        String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);

        switch (method) {
            case "getselectedUid":
                if (StringUtil.isNotEmpty(args)) {
                    // A non-empty uid also becomes the cached selection through refreshTab; an
                    // empty one just resends the current selection without touching the tabs.
                    this.refreshTab(args);
                }else{
                    args = currentNode;
                }

                this.sendDataToCustom(dataJson,args,new JSONArray());

                break;
            case "getNewTreeData":
                JSONArray newTreeJson = JSON.parseArray(args);
                // A drag is accepted only if the root count and the set of root ids are unchanged.
                // For example, moving a bill to the top level turns two roots into three and is
                // rejected.
                if (dataJson.size() != newTreeJson.size() || !getRootIds(dataJson).equals(getRootIds(newTreeJson))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("树根节点不允许拖拽", "VoucherMatchOldFormPlugin_8", "eafc-collect"));
                    return;
                }

                // The dragged tree is cached exactly as the control sent it, so saveMatch persists
                // whatever parent each node now has.
                this.getView().getPageCache().put(DATA_JSON_CACHE, args);

                this.sendDataToCustom(JSON.parseArray(args),currentNode,new JSONArray());

                break;
            case "getCollapseUids":
                // Only the collapse state changes; the tree and selection are resent from the
                // cache.
                this.sendDataToCustom(dataJson,currentNode,JSON.parseArray(args));
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A change to eafc_matched reloads the list in the active tab; other properties are
        // ignored.
        String key = e.getProperty().getName();

        switch (key) {
            case "eafc_matched":
                this.refreshCurrentTab();
                break;
            default:
                break;
        }
    }

    /**
     * 给自定义组件发送数据
     *
     * @param data 树结构数据列表
     * @param selectedUid  当前选中的树节点
     * @param collapseUids  收起的节点列表
     */
    private void sendDataToCustom(Object data,String selectedUid,Object collapseUids){
        // Every call replaces the control's whole state, so the tree, the selection and the
        // collapsed uids must all be sent together.
        CustomControl customControl = (CustomControl) this.getControl("eafc_customcontrolap");

        JSONObject treeData = new JSONObject();
        treeData.put("treeData",data);
        treeData.put("selectedUid",selectedUid);
        treeData.put("collapseUids",collapseUids);
        customControl.setData(treeData);
    }

    /**
     * 获取树根节点id集合
     *
     * @param dataJson
     * @return Set
     */
    private Set<String> getRootIds(JSONArray dataJson){
        // Ids are read as strings into a set, so reordering roots or a duplicate root id does not
        // change the result.
        Set<String> ids = Sets.newHashSet();
        for (Object object : dataJson) {
            ids.add(((JSONObject) object).getString("id"));
        }
        return ids;
    }

    /**
     * 递归获取当前节点对象
     *
     * @param dataJson
     * @param currentNode
     * @return JSONObject
     */
    private JSONObject getCurrentNodeJson(JSONArray dataJson, String currentNode){
        // Searches depth first, checking each node before its children, and returns the first node
        // whose uid matches.
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;

            if (StringUtil.equals(currentNode, jsonObject.getString("uid"))) return jsonObject;

            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))){
                JSONObject currentNodeJson = getCurrentNodeJson(jsonObject.getJSONArray("children"), currentNode);
                // An empty result from the subtree means no match there, so the search moves on to
                // the next sibling.
                if (currentNodeJson.size() != 0) return currentNodeJson;
            }
        }

        // An empty object, not null, marks "not found"; callers rely on its fields reading as null
        // or 0.
        return new JSONObject();
    }

    /**
     * 递归删除当前树节点
     *
     * @param dataJson
     * @param currentNodeJson
     */
    private void removeCurrentNode(JSONArray dataJson, JSONObject currentNodeJson){
        // Matches on id plus pid rather than uid. Removing a node drops its subtree too.
        Iterator<Object> iterator = dataJson.iterator();

        while(iterator.hasNext()){
            JSONObject jsonObject = (JSONObject) iterator.next();

            // The first match in a list is removed and that list's scan stops. Recursion into
            // other branches still runs, so matching nodes in separate branches are removed as
            // well.
            if (StringUtil.equals(currentNodeJson.getString("id"), jsonObject.getString("id")) && currentNodeJson.getLongValue("pid") == jsonObject.getLongValue("pid")) {
                iterator.remove();
                return;
            }

            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))){
                removeCurrentNode(jsonObject.getJSONArray("children"), currentNodeJson);
            }
        }
    }

    /**
     * 刷新对应的Tab页
     *
     * @param currentNode
     * @return void
     */
    private void refreshTab(String currentNode){
        // Reads the tree from the cache, so the caller must cache any change before calling this.
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));

        JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);
        if (null == currentNodeJson) return;

        // The uid is cached even if no node has it, in which case the type is null and the last
        // branch hides all three tabs.
        this.getView().getPageCache().put(CURRENT_NODE_CACHE, currentNode);

        // 判断点击节点的业务类型
        if (StringUtil.equals(currentNodeJson.getString("type"), "1")){
            this.getView().setVisible(true,"eafc_vm_bill","eafc_vm_invoice","eafc_vm_bank");

            this.refreshCurrentTab();
        }else if (StringUtil.equals(currentNodeJson.getString("type"), "3")){
            // A type "3" node shows only the invoice tab and makes it active, so the refresh below
            // reloads the invoice list.
            this.getView().setVisible(true,"eafc_vm_invoice");
            this.getView().setVisible(false,"eafc_vm_bill","eafc_vm_bank");

            Tab tab = this.getControl("eafc_tabap");
            tab.activeTab("eafc_vm_invoice");

            this.refreshCurrentTab();
        }else {
            // For any other type, or no node at all, all three list tabs are hidden.
            this.getView().setVisible(false,"eafc_vm_bill","eafc_vm_invoice","eafc_vm_bank");
        }
    }

    /**
     * 获取并刷新当前列表
     *
     */
    private void refreshCurrentTab(){
        // Uses the same page id cache as tabSelected, keyed by the active tab's key.
        Tab tab = this.getControl("eafc_tabap");
        String currentTab = tab.getCurrentTab();

        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);

        IFormView view = this.getView().getView(pageId);

        if (null != view) {
            // updateView refreshes the open list, and sendFormAction passes its pending actions on
            // through this view.
            view.updateView();
            this.getView().sendFormAction(view);
            return;
        }

        // Opens a list only when none is cached for the active tab, so each tab keeps at most one
        // cached page.
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(currentTab);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.getOpenStyle().setTargetKey(currentTab);
        lsp.setShowTitle(false);

        Map<String, Object> param = Maps.newHashMap();
        lsp.setCustomParams(param);
        this.getView().showForm(lsp);

        // 这里进行缓存
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
    }

    /**
     * 关联数据保存
     *
     */
    private void saveMatch(){
        // 从缓存获取选中的数据
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));

        /**
         * 1、遍历收集需要保存的各类数据
         * 2、先删除手工记录，再添加记录
         */
        List<DynamicObject> saveList = Lists.newLinkedList();
        // baseBillList gets one eafc_base_bill per root voucher. existCheck holds
        // "parentId_childId" keys so that a child listed twice under the same parent produces only
        // one new link row.
        List<DynamicObject> baseBillList = Lists.newLinkedList();
        Set<String> existCheck = Sets.newHashSet();

        // 获取所有的voucherId
        List<Object> voucherObjIds = new ArrayList<>();
        // An empty tree skips every delete below and leaves voucherObjIds empty.
        if (dataJson.size() > 0) {
            voucherObjIds = dataJson
                    .stream()
                    .map(item -> ((JSONObject) item).get("id"))
                    .collect(Collectors.toList());

            // 根据所有的voucherId获取所有的billId
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                    "eafc_voucher_bill",
                    "id,eafc_billid",
                    new QFilter[]{
                            new QFilter("eafc_voucherid", QCP.in, voucherObjIds)
                    });

            // Bill ids are read from all link rows, manual or not, before the manual voucher_bill
            // rows are deleted; otherwise the bills of those rows could not be found to clear
            // their manual invoice links.
            List<Object> billIds = dynamicObjects.stream().map(item -> item.get("eafc_billid")).collect(Collectors.toList());

            // When no bill is linked to these vouchers, the bill_invoice delete is skipped.
            if (!billIds.isEmpty()){
                // 删除原始单据与发票关联数据中的手工数据
                DeleteServiceHelper.delete(
                    "eafc_bill_invoice",
                    new QFilter[]{
                            new QFilter("eafc_billid", QCP.in, billIds),
                            new QFilter("eafc_source_system", QCP.equals,ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect"))
                    }
                );
            }

            // 删除会计与原始单据关联数据中的手工数据
            DeleteServiceHelper.delete(
                "eafc_voucher_bill",
                new QFilter[]{
                        new QFilter("eafc_voucherid", QCP.in, voucherObjIds),
                        new QFilter("eafc_source_system", QCP.equals,ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect"))
                }
            );

            // 删除会计与银行回单关联数据中的手工数据
            DeleteServiceHelper.delete(
                    "eafc_voucher_bank_receipt",
                    new QFilter[]{
                            new QFilter("eafc_voucherid", QCP.in, voucherObjIds),
                            new QFilter("eafc_source_system", QCP.equals,ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect"))
                    }
            );

            // 删除会计与发票关联表中的手工数据
            DeleteServiceHelper.delete(
                "eafc_voucher_invoice",
                new QFilter[]{
                        new QFilter("eafc_voucherid", QCP.in, voucherObjIds),
                        new QFilter("eafc_source_system", QCP.equals,ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect"))
                }
            );
        }

        // One business type config and one category helper serve all vouchers in the loop below.
        BusinessTypeConfig btConfig = new BusinessTypeConfig();
        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        for (Object object : dataJson) {
            JSONObject voucherJson = (JSONObject) object;
            // 保存会计与原始单据关联数据
            DynamicObject voucherObj = BusinessDataServiceHelper.loadSingle(voucherJson.get("id"), "eafc_voucher");

            // Children are saved by type: "3" becomes a voucher_bill row (its "99" children become
            // bill_invoice rows), "13" becomes a voucher_bank_receipt row and "99" becomes a
            // voucher_invoice row; other types are ignored.
            if (CollectionUtils.isNotEmpty(voucherJson.getJSONArray("children"))) {
                JSONArray children = voucherJson.getJSONArray("children");
                for (Object child : children) {
                    JSONObject jsonObject = (JSONObject) child;
                    if (StringUtil.equals(jsonObject.getString("type"), "3")) {
                        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"),"eafc_bill");

                        // A missing bill also skips every invoice under it.
                        if (null == billObj) continue;

                        // Tag 1 links were never deleted, so they are not recreated.
                        // existCheck.add returns false on a repeat; for example, voucher 100
                        // listing bill 200 twice adds "100_200" only once.
                        if (!jsonObject.get("tag").equals(1) && existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                            DynamicObject voucherBill = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");

                            voucherBill.set("eafc_voucherid", voucherJson.get("id"));
                            voucherBill.set("eafc_voucher_no", voucherObj.get("eafc_uniqueid"));
                            voucherBill.set("eafc_billid", jsonObject.get("id"));
                            voucherBill.set("eafc_bill_no", billObj.get("eafc_uniqueid"));
                            voucherBill.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect"));
                            voucherBill.set("eafc_is_direct", "1");
                            voucherBill.set("eafc_upstream_bill_no", "");

                            saveList.add(voucherBill);
                        }

                        if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))){
                            JSONArray children1 = jsonObject.getJSONArray("children");

                            for (Object child1 : children1) {
                                JSONObject jsonObject1 = (JSONObject) child1;

                                // Only "99" nodes under a bill are saved; other types at that
                                // level are ignored.
                                if (StringUtil.equals(jsonObject1.getString("type"), "99")) {
                                    DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(jsonObject1.get("id"),"eafc_invoice");

                                    if (null == invoiceObj) continue;

                                    if (!jsonObject1.get("tag").equals(1) && existCheck.add(jsonObject.get("id") + "_" + jsonObject1.get("id"))) {
                                        DynamicObject billInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");

                                        billInvoice.set("eafc_billid", jsonObject.get("id"));
                                        billInvoice.set("eafc_textfield", billObj.get("eafc_uniqueid"));
                                        billInvoice.set("eafc_invoiceid", jsonObject1.get("id"));
                                        billInvoice.set("eafc_textfield1", invoiceObj.get("serial_no"));
                                        billInvoice.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect"));

                                        saveList.add(billInvoice);
                                    }
                                }
                            }
                        }
                    }else if (StringUtil.equals(jsonObject.getString("type"), "13")) {
                        DynamicObject bankObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"),"eafc_bank_receipt");

                        if (null == bankObj) continue;

                        // Receipt links share existCheck with the other link types, using a
                        // voucherId_receiptId key.
                        if (!jsonObject.get("tag").equals(1) && existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                            DynamicObject voucherBank = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");

                            voucherBank.set("eafc_voucherid", voucherJson.get("id"));
                            voucherBank.set("eafc_voucher_no", voucherObj.get("eafc_uniqueid"));
                            voucherBank.set("eafc_bankreceiptid", jsonObject.get("id"));
                            voucherBank.set("eafc_bankreceiptno", bankObj.get("eafc_uniqueid"));
                            voucherBank.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect"));

                            saveList.add(voucherBank);
                        }
                    }else if (StringUtil.equals(jsonObject.getString("type"), "99")) {
                        DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"),"eafc_invoice");

                        if (null == invoiceObj) continue;

                        // Direct invoice links also use a voucherId_invoiceId key, so a repeated
                        // invoice under one voucher is saved once.
                        if (!jsonObject.get("tag").equals(1) && existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                            DynamicObject voucherInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");

                            voucherInvoice.set("eafc_voucherid", voucherJson.get("id"));
                            voucherInvoice.set("eafc_voucherno", voucherObj.get("eafc_uniqueid"));
                            voucherInvoice.set("eafc_invoiceid", jsonObject.get("id"));
                            voucherInvoice.set("eafc_invoice_serialno", invoiceObj.get("serial_no"));
                            voucherInvoice.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0", "eafc-collect"));

                            saveList.add(voucherInvoice);
                        }
                    }
                }
            }

            // The base bill is loaded with the voucher's own id, so each root maps to the
            // eafc_base_bill record with that id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(voucherJson.get("id"), "eafc_base_bill");

            String currentStatus = dynamicObject.getString("eafc_data_stauts");
            // The status is kept only when it is VAR_12 and register confirmation is enabled; in
            // every other case it is worked out again below.
            if (!EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(currentStatus) || !RegisterConfirmService.isRegisterConfirmEnabled()) {
                // 已关联案卷的直接更新状态，否则按档案类型判断是否按件整理
                if (0L != dynamicObject.getLong("eafc_volume_relationid")) {
                    dynamicObject.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                } else {
                    DynamicObject businessTypeObj = dynamicObject.getDynamicObject("eafc_business");
                    boolean isFileLevel = false;
                    if (businessTypeObj != null) {
                        int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
                        // A business type that matches the DY, HD or FP configuration is organised
                        // by file. Otherwise the default scheme's management standard decides, and
                        // any exception there leaves the value false.
                        isFileLevel = btConfig.isMatch(businessTypeCode, "DY")
                                || btConfig.isMatch(businessTypeCode, "HD")
                                || btConfig.isMatch(businessTypeCode, "FP");
                        if (!isFileLevel) {
                            try {
                                ManagementStandard ms = cateHelper.defaultScheme().getManagementStandard(businessTypeObj.getLong("id"));
                                if (ms != null) {
                                    isFileLevel = ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(ms.getAggregLevel());
                                }
                            } catch (Exception ignore) {
                                //ignore
                            }
                        }
                    }
                    // File-level organisation, or a match in the standard, gives VAR_3; no
                    // business type, no match or a swallowed error gives VAR_2.
                    dynamicObject.set("eafc_data_stauts", isFileLevel ? EafcBaseBillConstant.DataStauts.VAR_3.getValue() : EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                }
            }
            // Every root's base bill is added, even when its status was kept, so all of them go
            // through the save and inspection below.
            baseBillList.add(dynamicObject);
        }

        // The new link rows are saved only after all manual rows for these vouchers have been
        // deleted, so this save replaces the manual links as a whole.
        EafcUtil.save(saveList);
        existCheck.clear();

        // 保存单据
        SaveServiceHelper.saveOperate("eafc_base_bill", baseBillList.toArray(new DynamicObject[]{}), OperateOption.create());

        AbstractFourInspect.startHandleInspect(baseBillList.toArray(new DynamicObject[]{}));

        // 更新凭证的归档方式
        ArchiveUtil.updateVoucherFileWay(CollectionUtil.convertToLongList(voucherObjIds), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

        // The success message is shown once all of the calls above have returned.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "VoucherMatchOldFormPlugin_9", "eafc-collect"));
    }

}
