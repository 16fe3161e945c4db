/*
 * Backs a matching form where a user links a voucher, or a single bill, invoice or bank receipt,
 * to related archive records and saves those links as manual link rows. afterBindData reads the
 * link tables into a JSON tree whose nodes carry id, pid, uid, puid, title, type, typeName, tag
 * and children. The tree goes to the eafc_customcontrolap custom control and is kept in the page
 * cache under DATA_JSON_CACHE, with the selected node's uid under CURRENT_NODE_CACHE. Add, remove
 * and drag actions edit that cached tree, while list views opened in the eafc_tabap tabs supply
 * the records to add or unlink. On save, the old manual link rows are deleted and the tree is
 * written back as link rows. beforeBindData must fill CUSTOM_BUSINESS_CONFIG_INFO before any tab
 * is selected, and a value under GENERIC_BUSINESS_TYPE_CACHE moves tab handling and saving onto
 * the single-record path.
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 凭证-凭证/单据匹配插件
 **/
public class VoucherMatchFormPlugin extends AbstractFormPlugin implements TabSelectListener {


    /**
     * Used only inside reverseEntityStatus, to log the configured write-back mode and each
     * record's storage status before it is changed.
     */
    private final static Log LOGGER = LogFactory.getLog(VoucherMatchFormPlugin.class);

    /**
     * This is a prefix, not a key: appending a tab key gives the key of the list page opened in
     * that tab, for example "page_id_cache" plus "eafc_vm_bill" gives "page_id_cacheeafc_vm_bill".
     * Appending "_org" or "_booktype" gives the keys that hold the root record's organisation and
     * book type ids.
     */
    public static final String FORM_PAGEID_CACHE = "page_id_cache";

    /**
     * Key of the whole tree as a JSON array string. Every handler re-parses it, edits the parsed
     * copy and writes it back, so a change only counts once it is put here again.
     */
    public static final String DATA_JSON_CACHE = "data_json_cache";

    /**
     * Key of the uid of the selected tree node, not its record id. An empty value means no node is
     * selected, and the add, delete and remove actions reject that.
     */
    public static final String CURRENT_NODE_CACHE = "current_node_cache";

    /**
     * Key of a JSON array with one {number, name, tabKey, vmLayout} entry per dynamic tab.
     * tabSelected reads it to pick the list layout and business number for a tab. Non-voucher
     * entries store an empty array here.
     */
    public static final String CUSTOM_BUSINESS_CONFIG_INFO = "CUSTOM_BUSINESS_CONFIG_INFO";

    /**
     * Key of the pruned tree copy built by deleteRelevancy. It lives from the confirm dialog until
     * the confirm_back_list callback, which compares titles against it.
     */
    public static final String DELETE_DATA_JSON_CACHE = "delete_data_json_cache";

    /**
     * 单独业务类型（非凭证类型）缓存key
     */
    public static final String GENERIC_BUSINESS_TYPE_CACHE = "generic_business_type_cache";


    /**
     * Registers this plugin on the eafc_tabap tab control so that tabSelected runs when the user
     * switches tabs. When the layout has no such control, no listener is added.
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
     * Shows only one of the two link buttons: a completed match (eafc_matched true) offers
     * unlinking, otherwise linking is offered. refreshRelevancy repeats the same toggle when the
     * field changes later.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 是否完成匹配
        if ((boolean) this.getView().getModel().getValue("eafc_matched")) {
            getView().setVisible(false, "fpy_relevancy_add");
            getView().setVisible(true, "fpy_relevancy_delete");
        } else {
            getView().setVisible(false, "fpy_relevancy_delete");
            getView().setVisible(true, "fpy_relevancy_add");
        }


        //　判断进来的业务类型
        String entryBusinessType = (String) getView().getFormShowParameter().getCustomParam("businessType");


        // Invoice and bank receipt entries hide the split panel, while bill (DY) and voucher (PZ)
        // entries keep it.
        if ("FP".equals(entryBusinessType) || "HD".equals(entryBusinessType)) {
            getView().setVisible(false, "eafc_splitpanelap");
        }

    }

    /**
     * Builds the dynamic tabs before data binding, so they exist when afterBindData activates a
     * tab. Only the voucher entry (business type PZ or none) gets them. Other entry types cache an
     * empty config, so tabSelected falls back to using the tab key as the list form id.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //　判断进来的业务类型
        String entryBusinessType = (String) getView().getFormShowParameter().getCustomParam("businessType");
        if (StringUtil.isNotEmpty(entryBusinessType) && !"PZ".equals(entryBusinessType)) {
            // 非凭证单类型，不需要动态构建 Tab
            getView().getPageCache().put(CUSTOM_BUSINESS_CONFIG_INFO, new JSONArray().toJSONString());
            return;
        }
        // The related business numbers configured for PZ drive the tabs: each one gets a tab page
        // and a matching config entry, in the configured order.
        BusinessTypeConfig config = new BusinessTypeConfig();
        BusinessTypeDto businessDto = config.getBusinessObjByBusNum("PZ");
        List<String> relationBusNums = businessDto.getRelationBusNums();
        Tab tabap = this.getControl("eafc_tabap");
        tabap.getItems();
        List<Map<String, Object>> createTabPageAps = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        if (null != relationBusNums) {
            for (int i = 0; i < relationBusNums.size(); i++) {
                JSONObject relationObj = new JSONObject();
                TabPageAp tabPageAp = new TabPageAp();
                String relBusNum = relationBusNums.get(i);
                BusinessTypeDto relBusDto = config.getBusinessObjByBusNum(relBusNum);
                String name = relBusDto.getName();
                String number = relBusDto.getNumber();
                // The tab key is the prefix plus the business number in lower case, e.g. number
                // "ZD01" gives "eafc_cb_vm_zd01". The number itself is stored unchanged in the
                // config entry so that tabSelected can pass it on.
                String tabKey = ("eafc_cb_vm_" + number).toLowerCase();
                tabPageAp.setName(new LocaleString(name));
                tabPageAp.setKey(tabKey);
                createTabPageAps.add(tabPageAp.createControl());

                relationObj.put("number", number);
                relationObj.put("name", name);
                relationObj.put("tabKey", tabKey);
                // Every dynamic tab opens the same list layout. tabSelected tells the tabs apart
                // by the CUS_TYPE_BUSINESS_NUM parameter taken from the number.
                relationObj.put("vmLayout", "fpy_custombus_vm_layout");
                jsonArray.add(relationObj);
            }
            // 动态生成页签
            tabap.addControls(createTabPageAps);
        }
        // Written even when no relation numbers are configured, as an empty array, so that
        // tabSelected finds a parseable value after this step.
        getView().getPageCache().put(CUSTOM_BUSINESS_CONFIG_INFO, jsonArray.toJSONString());
    }

    /**
     * Chooses how the tree is built from the show parameters. businessType plus fid selects
     * single-record matching: a PZ fid is wrapped into a one-element id array and handled like the
     * voucherIds parameter, and any other type goes to buildGenericRelationTree. Without those
     * two, the voucherIds parameter lists the vouchers. When that is also absent, no tree is built
     * and the caches stay unset.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        //　判断进来的业务类型
        String entryBusinessType = (String) formShowParameter.getCustomParam("businessType");
        // 判断进来的单据ID
        String entryFidStr = (String) formShowParameter.getCustomParam("fid");
        Object voucherIds = formShowParameter.getCustomParam("voucherIds");

        // 指定了业务类型和单据ID时，走单页面匹配
        if (StringUtil.isNotEmpty(entryBusinessType) && StringUtil.isNotEmpty(entryFidStr)) {
            // fid arrives as a string parameter and is turned into the record's Long id before it
            // is used as a filter value or root id.
            Long entryFid = EafcUtil.parseLong(entryFidStr);
            if (!"PZ".equals(entryBusinessType)) {
                // 单独业务类型（DY/FP/HD），构建单条记录的关系树
                buildGenericRelationTree(entryFid, entryBusinessType);
                return;
            }
            JSONArray voucherIdsArray = new JSONArray();
            voucherIdsArray.add(entryFid);
            voucherIds = voucherIdsArray;
        }

        JSONArray voucherIdJson = null;
        if (null != voucherIds) {
            // The cast requires the caller to pass a fastjson JSONArray; a plain List or array
            // would throw ClassCastException here.
            voucherIdJson = (JSONArray) voucherIds;
            buildVoucherRelationTree(voucherIdJson);
        }


    }

    /**
     * Builds one root per voucher id, up to three levels deep. Bills linked through
     * eafc_voucher_bill come first, each with its invoices and bank receipts as grandchildren.
     * Then come bank receipts, custom business records and invoices linked straight to the
     * voucher. Ids with no voucher row are skipped. Each node gets a fresh random uid and points
     * at its parent through pid (record id) and puid (parent uid); the custom control nests and
     * selects nodes by these. The result is cached as both the tree and the selection.
     */
    private void buildVoucherRelationTree(JSONArray voucherIdJson) {
        JSONArray dataJson = new JSONArray();
        for (Object voucherId : voucherIdJson) {
            DynamicObject voucher = QueryServiceHelper.queryOne("eafc_voucher", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.name,eafc_source_system,org.id,eafc_book_type.id,eafc_arcorg.id", new QFilter[]{
                    new QFilter("id", QCP.equals, voucherId)
            });
            if (null != voucher) {
                JSONObject voucherJson = new JSONObject();
                //前端的树节点id
                voucherJson.put("id", voucherId);
                // Roots carry pid 0. The remove action and the single-record branch of refreshTab
                // use pid 0 to recognise a root.
                voucherJson.put("pid", 0L);
                voucherJson.put("uid", UUID.randomUuid());
                voucherJson.put("puid", "");
                // The title is file code and file sign joined by an underscore, e.g. code "C01"
                // and sign "A" give "C01_A". deleteRelevancy, getTag and removeCurrentNodeList
                // compare titles, not ids, so two records with the same code and sign are treated
                // as one there.
                voucherJson.put("title", String.format("%s_%s", voucher.getString("eafc_file_code"), voucher.getString("eafc_file_sign")));
                voucherJson.put("type", voucher.getString("eafc_business.eafc_businesstype"));// 凭证的业务类型1
                voucherJson.put("typeName", voucher.getString("eafc_business.name"));
                // The root's tag compares the voucher's own source system with the localized
                // manual label. Every child's tag instead comes from its link row's source system,
                // checked against MANUAL_SOURCE.
                voucherJson.put("tag", !StringUtil.equals(voucher.getString("eafc_source_system"), ResManager.loadKDString("手工", "VoucherMatchFormPlugin_0", "eafc-collect")) ? 1 : 2); // 1 已匹配 2 待匹配
                //子节点children
                JSONArray voucherChildren = new JSONArray();
                // 关联单据和回单
                QFilter[] billRelationFilter = {
                        new QFilter("eafc_voucherid", QCP.equals, voucher.get("id")),
                        new QFilter("eafc_billid", QCP.not_equals, 0L)
                };
                // The filter excludes link rows with bill id 0, and a link row whose bill can no
                // longer be read is skipped below, so a node is built only for records that exist.
                DynamicObjectCollection billCollect = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid,eafc_source_system", billRelationFilter);
                for (DynamicObject bill : billCollect) {
                    JSONObject billJson = new JSONObject();
                    Long billId = bill.getLong("eafc_billid");
                    DynamicObject billObj = QueryServiceHelper.queryOne("eafc_bill", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.name,eafc_source_system,eafc_arcorg.id", new QFilter[]{
                            new QFilter("id", QCP.equals, billId)
                    });
                    if (billObj == null) {
                        continue;
                    }
                    billJson.put("id", billId);
                    billJson.put("pid", voucherJson.get("id"));
                    billJson.put("uid", UUID.randomUuid());
                    billJson.put("puid", voucherJson.get("uid"));
                    billJson.put("title", String.format("%s_%s", billObj.getString("eafc_file_code"), billObj.getString("eafc_file_sign")));
                    billJson.put("type", billObj.getString("eafc_business.eafc_businesstype"));// 单据的业务类型
                    billJson.put("typeName", billObj.getString("eafc_business.name"));
                    // The tag reflects how the link was made and is read from the
                    // eafc_voucher_bill row, not from the bill: 1 for a link from a non-manual
                    // source, 2 for a manual one. Tag 1 nodes cannot be removed and are left alone
                    // when saving.
                    billJson.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bill.getString("eafc_source_system")) ? 1 : 2); // 1 已匹配 2 待匹配
                    //子节点children
                    JSONArray billChildren = new JSONArray();
                    QFilter[] billInvoiceFilter = {
                            new QFilter("eafc_billid", QCP.equals, billId),
                            new QFilter("eafc_invoiceid", QCP.not_equals, 0L)
                    };
                    // Bills are the only children that get children of their own: invoices from
                    // eafc_bill_invoice here and bank receipts from eafc_bill_bank_receipt below.
                    // No deeper levels are read.
                    DynamicObjectCollection billInvoiceCollect = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid,eafc_source_system", billInvoiceFilter);
                    for (DynamicObject billInvoice : billInvoiceCollect) {
                        JSONObject invoiceJson = new JSONObject();
                        Long invoiceId = billInvoice.getLong("eafc_invoiceid");
                        //发票主键
                        QFilter[] invoiceFilter = {
                                new QFilter("id", QCP.equals, invoiceId)
                        };
                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.name,eafc_source_system,eafc_arcorg.id", invoiceFilter);
                        if (invoiceObj == null) {
                            continue;
                        }
                        invoiceJson.put("id", invoiceId);
                        invoiceJson.put("pid", billJson.get("id"));
                        invoiceJson.put("uid", UUID.randomUuid());
                        invoiceJson.put("puid", billJson.get("uid"));
                        invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                        invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));//发票的业务类型
                        invoiceJson.put("typeName", invoiceObj.getString("eafc_business.name"));
                        invoiceJson.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(billInvoice.getString("eafc_source_system")) ? 1 : 2); // 1 已匹配 2 待匹配
                        billChildren.add(invoiceJson);
                    }
                    QFilter[] billBankFilter = {
                            new QFilter("eafc_billid", QCP.equals, billId),
                            new QFilter("eafc_bankreceiptid", QCP.not_equals, 0L)
                    };
                    DynamicObjectCollection billBankCollect = QueryServiceHelper.query("eafc_bill_bank_receipt", "eafc_bankreceiptid,eafc_source_system", billBankFilter);
                    for (DynamicObject billBank : billBankCollect) {
                        JSONObject bankJson = new JSONObject();
                        //回单主键
                        Long bankReceiptId = billBank.getLong("eafc_bankreceiptid");
                        QFilter[] bankFilter = {
                                new QFilter("id", QCP.equals, bankReceiptId)
                        };
                        DynamicObject bankObj = QueryServiceHelper.queryOne("eafc_bank_receipt", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id", bankFilter);
                        if (bankObj == null) {
                            continue;
                        }
                        bankJson.put("id", bankReceiptId);
                        bankJson.put("pid", billJson.get("id"));
                        bankJson.put("uid", UUID.randomUuid());
                        bankJson.put("puid", billJson.get("uid"));
                        bankJson.put("title", String.format("%s_%s", bankObj.getString("eafc_file_code"), bankObj.getString("eafc_file_sign")));
                        bankJson.put("type", bankObj.getString("eafc_business.eafc_businesstype"));//回单的业务类型
                        // Bank receipt nodes get a fixed localized type name instead of a business
                        // name, in both the bill branch and the voucher branch.
                        bankJson.put("typeName", ResManager.loadKDString("回单", "VoucherMatchFormPlugin_1", "eafc-collect"));
                        bankJson.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(billBank.getString("eafc_source_system")) ? 1 : 2); // 1 已匹配 2 待匹配
                        billChildren.add(bankJson);
                    }
                    billJson.put("children", billChildren);
                    voucherChildren.add(billJson);
                }
                // 获取凭证支持的其他业务单据类型
                // 凭证和回单
                QFilter[] bankRelationFilter = {
                        new QFilter("eafc_voucherid", QCP.equals, voucherId),
                        new QFilter("eafc_bankreceiptid", QCP.not_equals, 0L)
                };
                DynamicObjectCollection binkCollect = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid,eafc_source_system", bankRelationFilter);
                for (DynamicObject bankObject : binkCollect) {
                    JSONObject bankJson = new JSONObject();
                    QFilter[] bankFilter = {
                            new QFilter("id", QCP.equals, bankObject.getLong("eafc_bankreceiptid"))
                    };
                    DynamicObject bankObj = QueryServiceHelper.queryOne("eafc_bank_receipt", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id", bankFilter);
                    if (bankObj == null) {
                        continue;
                    }
                    // Here the id is stored as the string read from the record, while the other
                    // branches store the Long from the link row. The id comparisons in this class
                    // go through getString, so both forms match.
                    bankJson.put("id", bankObj.getString("id"));
                    bankJson.put("pid", voucherJson.get("id"));
                    bankJson.put("uid", UUID.randomUuid());
                    bankJson.put("puid", voucherJson.get("uid"));
                    bankJson.put("title", String.format("%s_%s", bankObj.getString("eafc_file_code"), bankObj.getString("eafc_file_sign")));
                    bankJson.put("type", bankObj.getString("eafc_business.eafc_businesstype"));//回单的业务类型
                    bankJson.put("typeName", ResManager.loadKDString("回单", "VoucherMatchFormPlugin_1", "eafc-collect"));
                    bankJson.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(bankObject.getString("eafc_source_system")) ? 1 : 2); // 1 已匹配 2 待匹配
                    voucherChildren.add(bankJson);
                }
                // 自定义收集卡片
                QFilter[] cusBusRelationFilter = {
                        new QFilter("fpy_parent_busnum", QCP.equals, "PZ"),
                        new QFilter("fpy_parent_pk", QCP.equals, voucherId),
                        new QFilter("fpy_child_pk", QCP.not_equals, 0L)
                };
                DynamicObjectCollection businessRelCol = QueryServiceHelper.query("fpy_business_relation", "id,fpy_parent_pk,fpy_child_pk,fpy_source_system,fpy_batchnum,fpy_parent_busnum,fpy_child_busnum", cusBusRelationFilter);
                // Relation rows are grouped by child business number, so each custom business type
                // needs one config lookup and one batched IN query. For example, rows for children
                // 11 and 12 of type "ZD01" become one query for ids 11 and 12.
                Map<String, List<DynamicObject>> businessMap = businessRelCol.stream().collect(Collectors.groupingBy(item -> item.getString("fpy_child_busnum")));
                for (Map.Entry<String, List<DynamicObject>> entry : businessMap.entrySet()) {
                    BusinessTypeDto businessTypeDto = BusinessTypeConfig.getBusinessObjCacheByBusNum(entry.getKey());
                    List<Long> objIdList = entry.getValue().stream().map(item -> item.getLong("fpy_child_pk")).collect(Collectors.toList());
                    DynamicObjectCollection cusBusDyCollection = QueryServiceHelper.query("fpy_custom_catebus", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system,eafc_arcorg.id", new QFilter("id", QCP.in, objIdList).toArray());
                    for (DynamicObject cusBusDyObj : cusBusDyCollection) {
                        JSONObject busJson = new JSONObject();
                        // A business number missing from the config skips every record in its
                        // group, because the name shown as typeName comes from that config.
                        if (businessTypeDto == null) {
                            continue;
                        }
                        busJson.put("id", cusBusDyObj.getString("id"));
                        busJson.put("pid", voucherJson.get("id"));
                        busJson.put("uid", UUID.randomUuid());
                        busJson.put("puid", voucherJson.get("uid"));
                        busJson.put("title", String.format("%s_%s", cusBusDyObj.getString("eafc_file_code"), cusBusDyObj.getString("eafc_file_sign")));
                        busJson.put("type", cusBusDyObj.getString("eafc_business.eafc_businesstype"));//自定义业务的业务类型
                        busJson.put("typeName", businessTypeDto.getName());
                        // as for the other children, the tag comes from the link row's source
                        String linkSource = entry.getValue().stream().filter(rel -> rel.getLong("fpy_child_pk") == cusBusDyObj.getLong("id")).map(rel -> rel.getString("fpy_source_system")).findFirst().orElse(null);
                        busJson.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(linkSource) ? 1 : 2);
                        voucherChildren.add(busJson);
                    }
                }

                // 凭证和发票
                QFilter[] voucherInvoiceFilter = {
                        new QFilter("eafc_voucherid", QCP.equals, voucherId),
                        new QFilter("eafc_invoiceid", QCP.not_equals, 0L)
                };
                // Invoices linked straight to the voucher come last, so in the tree they follow
                // the bills, bank receipts and custom records.
                DynamicObjectCollection voucherInvoiceCollect = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid,eafc_source_system", voucherInvoiceFilter);
                for (DynamicObject voucherInvoice : voucherInvoiceCollect) {
                    JSONObject invoiceJson = new JSONObject();
                    Long invoiceId = voucherInvoice.getLong("eafc_invoiceid");
                    QFilter[] invoiceFilter = {
                            new QFilter("id", QCP.equals, invoiceId)
                    };
                    DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.name,eafc_source_system,eafc_arcorg.id", invoiceFilter);
                    if (invoiceObj == null) {
                        continue;
                    }
                    invoiceJson.put("id", invoiceId);
                    invoiceJson.put("pid", voucherJson.get("id"));
                    invoiceJson.put("uid", UUID.randomUuid());
                    invoiceJson.put("puid", voucherJson.get("uid"));
                    invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                    invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));//发票的业务类型
                    invoiceJson.put("typeName", invoiceObj.getString("eafc_business.name"));
                    invoiceJson.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(voucherInvoice.getString("eafc_source_system")) ? 1 : 2); // 1 已匹配 2 待匹配
                    voucherChildren.add(invoiceJson);
                }
                voucherJson.put("children", voucherChildren);
                dataJson.add(voucherJson);
                //缓存凭证的组织和账套信息
                this.getView().getPageCache().put(FORM_PAGEID_CACHE + "_org", voucher.getString("eafc_arcorg.id"));
                this.getView().getPageCache().put(FORM_PAGEID_CACHE + "_booktype", voucher.getString("eafc_book_type.id"));
            }
        }

        // 获取默认选中的树节点. When no voucher is found the tree is empty and no node is selected.
        String currentNode = dataJson.isEmpty() ? "" : dataJson.getJSONObject(0).getString("uid");
        // The collapse list starts empty, and the control receives the whole tree with the first
        // root selected.
        sendDataToCustom(dataJson, currentNode, new JSONArray());
        //缓存树的组件数据
        this.getView().getPageCache().put(DATA_JSON_CACHE, dataJson.toJSONString());
        //缓存当前选中的树节点
        this.getView().getPageCache().put(CURRENT_NODE_CACHE, currentNode);

        // Voucher roots link to bills, invoices and receipts, not to other vouchers, so the bill
        // tab opens first and the voucher tab is hidden.
        Tab tab = this.getControl("eafc_tabap");
        tab.activeTab("eafc_vm_bill");
        this.getView().setVisible(false, "eafc_vm_voucher");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getView().getParentView();
    }

    /**
     * Runs after a form operation finishes. Operation keys not listed here fall through without
     * any action.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();

        switch (opKey) {
            case "save" -> {
                saveMatch();
            }
            case "collect" -> {
                this.getView().showTipNotification(ResManager.loadKDString("这个功能正在完善", "VoucherMatchFormPlugin_2", "eafc-collect"));
            }
            case "remove" -> {
                // Remove acts on the selected tree node, not on the list selection. If the cached
                // uid is no longer in the tree, getCurrentNodeJson returns an empty object whose
                // pid reads as 0, so the root message is shown.
                JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
                String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);
                if (StringUtil.isEmpty(currentNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择左侧要删除的树节点", "VoucherMatchFormPlugin_3", "eafc-collect"));
                    return;
                }
                JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);
                if (currentNodeJson.getLongValue("pid") == 0L) {
                    this.getView().showErrorNotification(ResManager.loadKDString("树根节点不允许删除", "VoucherMatchFormPlugin_4", "eafc-collect"));
                    return;
                }
                // Tag 1 links come from non-manual sources and stay. Tag 2 (manual) and tag 3
                // (added in this session) nodes can be removed.
                if (currentNodeJson.getIntValue("tag") == 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该节点不允许删除", "VoucherMatchFormPlugin_5", "eafc-collect"));
                    return;
                }
                // The removal itself happens in confirmCallBack under callback id confirm_back,
                // and only after the user confirms.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("confirm_back", this);
                this.getView().showConfirm(ResManager.loadKDString("是否移除文件", "VoucherMatchFormPlugin_6", "eafc-collect") + currentNodeJson.getString("title") + ResManager.loadKDString("及其子文件?", "VoucherMatchFormPlugin_7", "eafc-collect"), MessageBoxOptions.OKCancel, callBackListener);
            }
            case "addrelevancy" -> {
                addRelevancy();
            }
            case "deleterelevancy" -> {
                deleteRelevancy();
            }
        }
    }


    /**
     * 解除关联
     */
    private void deleteRelevancy() {
        // Unlinks the list rows selected in the current tab from the selected node. The work is
        // done on a parsed copy: the selected node's children in the copy are cleared and refilled
        // with the selected records. That copy, cached under DELETE_DATA_JSON_CACHE, later tells
        // removeCurrentNodeList which titles to take out of the real tree. Nothing changes until
        // the user confirms.
        String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);
        if (StringUtil.isEmpty(currentNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左侧要添加的树节点", "VoucherMatchFormPlugin_8", "eafc-collect"));
            this.getView().sendFormAction(this.getView());
            return;
        }
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
        JSONArray deleteDataJson = new JSONArray();
        // A copy of the nodes: clearing and refilling the current node's children below leaves
        // dataJson whole, so getTag still finds the current node's own links and their tags.
        deleteDataJson.addAll(JSON.parseArray(dataJson.toJSONString()));
        JSONObject currentNodeJson = getCurrentNodeJson(deleteDataJson, currentNode);

        // A node with no children array, such as a leaf built at load time, has nothing to unlink;
        // an empty array passes this check.
        if (null == currentNodeJson.getJSONArray("children")) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "VoucherMatchFormPlugin_9", "eafc-collect"));
            this.getView().sendFormAction(this.getView());
            return;
        }
        currentNodeJson.getJSONArray("children").clear();

        Tab tab = this.getControl("eafc_tabap");
        String currentTab = tab.getCurrentTab();
        // The list page id was cached under the tab key when the tab was opened. A tab that was
        // never opened has no page id and therefore no view.
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        if (null == this.getView().getView(pageId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要关联的节点数据", "VoucherMatchFormPlugin_11", "eafc-collect"));
            return;
        }
        ListSelectedRowCollection selectedRows = ((IListView) this.getView().getView(pageId)).getSelectedRows();

        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "VoucherMatchFormPlugin_9", "eafc-collect"));
            this.getView().sendFormAction(this.getView());
            return;
        }
        Object[] successPkIds = selectedRows.getPrimaryKeyValues();
        // The selected records are read from the entity named by the child list's "entityName" page
        // cache entry.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.getView().getView(pageId).getPageCache().get("entityName"), "id,eafc_file_sign,eafc_source_system,eafc_file_code,eafc_business.eafc_businesstype,eafc_arcorg,eafc_business.eafc_businessname", new QFilter[]{new QFilter("id", "in", successPkIds)});
        // titles collects every selected record's title for the confirm message. tagValue collects
        // the titles that may not be unlinked, joined with "/", e.g. "C01_A/C02_B".
        StringBuilder titles = new StringBuilder();
        StringBuilder tagValue = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjects) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", dynamicObject.get("id"));
            jsonObject.put("pid", currentNodeJson.get("id"));
            jsonObject.put("title", String.format("%s_%s", dynamicObject.getString("eafc_file_code"), dynamicObject.getString("eafc_file_sign")));
            jsonObject.put("type", dynamicObject.getString("eafc_business.eafc_businesstype"));//单据的业务类型
            // Business type "13" shows the localized receipt label instead of the business name,
            // matching the tree built at load time.
            jsonObject.put("typeName", !StringUtil.equals(dynamicObject.getString("eafc_business.eafc_businesstype"), "13") ? (dynamicObject.getString("eafc_business.eafc_businessname")) : ResManager.loadKDString("回单", "VoucherMatchFormPlugin_1", "eafc-collect"));// 特判回单外UI展示处理
            //tag 1 已匹配 2 待匹配
            JSONObject tagJson = getTag(dataJson, jsonObject);
            // getTag finds the first node in the full tree, depth first, whose title equals this
            // record's. A tag of 1 there blocks the whole removal; a record not in the tree gives
            // null and passes.
            if (null != tagJson && 1 == tagJson.getIntValue("tag")) {
                tagValue.append(jsonObject.get("title")).append("/");
            }
            //获取单据所支持的其他业务单据类型
            if (StringUtil.equals(this.getView().getView(pageId).getPageCache().get("entityName"), "eafc_bill")) {
                DynamicObjectCollection billInvoices = QueryServiceHelper.query("eafc_bill_invoice", "id,eafc_invoiceid,eafc_source_system", new QFilter[]{new QFilter("eafc_billid", "=", dynamicObject.get("id"))});
                JSONArray children = new JSONArray();
                for (DynamicObject billInvoice : billInvoices) {
                    QFilter[] invoiceFilter = {
                            new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))
                    };
                    DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system", invoiceFilter);
                    if (invoiceObj == null) {
                        continue;
                    }
                    JSONObject invoiceJson = new JSONObject();
                    invoiceJson.put("id", invoiceObj.get("id"));
                    invoiceJson.put("pid", jsonObject.get("id"));
                    invoiceJson.put("uid", UUID.randomUuid());
                    invoiceJson.put("puid", jsonObject.get("uid"));
                    invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                    invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));//发票的业务类型
                    invoiceJson.put("typeName", !StringUtil.equals(invoiceObj.getString("eafc_business.eafc_businesstype"), "13") ? (invoiceObj.getString("eafc_business.eafc_businessname")) : ResManager.loadKDString("回单", "VoucherMatchFormPlugin_1", "eafc-collect"));
                    invoiceJson.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(billInvoice.getString("eafc_source_system")) ? 1 : 2); // 1 已匹配 2 待匹配
                    if (1 == invoiceJson.getIntValue("tag")) {
                        tagValue.append(jsonObject.get("title")).append("/");
                    }
                    children.add(invoiceJson);
                }
                jsonObject.put("children", children);
            }

            // The record is attached to every node in the copy with the current node's id and
            // type, including the current node itself. removeCurrentNodeList later reads only the
            // current node's children.
            List<JSONObject> sameNodes = Lists.newArrayList();
            getSameNodeJson(deleteDataJson, currentNodeJson, sameNodes);
            for (JSONObject node : sameNodes) {
                if (node.getJSONArray("children") == null) {
                    node.put("children", new JSONArray());
                }
                // jsonObject never gets a uid of its own; each clone gets its own uid and puid, so
                // the copies stay distinct.
                JSONObject jsonObject1 = jsonObject.clone();
                jsonObject1.put("uid", UUID.randomUuid());
                jsonObject1.put("puid", node.get("uid"));
                pointChildrenAtCopy(jsonObject1);
                node.getJSONArray("children").add(jsonObject1);
            }
            titles.append(jsonObject.getString("title")).append("/");
        }
        // Drops the trailing separator, e.g. "C01_A/C02_B/" becomes "C01_A/C02_B".
        titles.deleteCharAt(titles.lastIndexOf("/"));
        // Any blocked title aborts the whole action before the copy is cached, so nothing is
        // unlinked, not even the allowed records.
        if (tagValue.length() > 0) {
            tagValue.deleteCharAt(tagValue.lastIndexOf("/"));
            this.getView().showErrorNotification(tagValue + ResManager.loadKDString("节点文件不允许删除", "VoucherMatchFormPlugin_10", "eafc-collect"));
            return;
        }
        // Cached only after every check has passed. confirmCallBack reads it back together with
        // the unchanged DATA_JSON_CACHE.
        this.getView().getPageCache().put(DELETE_DATA_JSON_CACHE, deleteDataJson.toJSONString());
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("confirm_back_list", this);
        this.getView().showConfirm(ResManager.loadKDString("是否移除文件", "VoucherMatchFormPlugin_6", "eafc-collect") + titles + ResManager.loadKDString("及其子文件?", "VoucherMatchFormPlugin_7", "eafc-collect"), MessageBoxOptions.OKCancel, callBackListener);

    }

    private JSONObject getTag(JSONArray dataJson, JSONObject jsonTag) {
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(jsonObject.getString("title"), jsonTag.getString("title"))) {
                return jsonObject;
            }
            if (CollectionUtils.isEmpty(jsonObject.getJSONArray("children"))) {
                continue;
            }
            JSONObject childTag = getTag(jsonObject.getJSONArray("children"), jsonTag);
            if (childTag != null) {
                return childTag;
            }
        }
        return null;
    }

    /**
     * 添加关联
     */
    private void addRelevancy() {
        // Adds the list rows selected in the current tab as tag 3 children of the selected node
        // and of every other node with the same id and type, so a bill shown under two vouchers
        // gets the record in both places. The tree is cached and resent after each record.
        // Duplicates are not checked here; saveMatch writes each parent and child pair once.
        String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);
        if (StringUtil.isEmpty(currentNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左侧要添加的树节点", "VoucherMatchFormPlugin_8", "eafc-collect"));
            this.getView().sendFormAction(this.getView());
            return;
        }

        //树形结构的数据，点击添加关联按钮，需要刷新左侧树形结构
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
        JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);

        Tab tab = this.getControl("eafc_tabap");
        String currentTab = tab.getCurrentTab();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);

        if (null == this.getView().getView(pageId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要关联的节点数据", "VoucherMatchFormPlugin_11", "eafc-collect"));
            return;
        }

        ListSelectedRowCollection selectedRows = ((IListView) this.getView().getView(pageId)).getSelectedRows();

        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "VoucherMatchFormPlugin_9", "eafc-collect"));
            this.getView().sendFormAction(this.getView());
            return;
        }
        Object[] successPkIds = selectedRows.getPrimaryKeyValues();

        // The child list's "entityName" page cache entry names the entity queried; only rows selected
        // there are added.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.getView().getView(pageId).getPageCache().get("entityName"), "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_arcorg,eafc_business.name", new QFilter[]{new QFilter("id", "in", successPkIds)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", dynamicObject.get("id"));
            jsonObject.put("pid", currentNodeJson.get("id"));
            jsonObject.put("title", String.format("%s_%s", dynamicObject.getString("eafc_file_code"), dynamicObject.getString("eafc_file_sign")));
            jsonObject.put("type", dynamicObject.getString("eafc_business.eafc_businesstype"));//业务类型
            jsonObject.put("typeName", !StringUtil.equals(dynamicObject.getString("eafc_business.eafc_businesstype"), "13") ? (dynamicObject.getString("eafc_business.name")) : ResManager.loadKDString("回单", "VoucherMatchFormPlugin_1", "eafc-collect"));// 特判回单外UI展示处理
            //tag 1 已匹配 2 待匹配 3 手工添加
            jsonObject.put("tag", 3);

            // Only a bill record brings its invoice links along as children, each tagged from its
            // link row. Bank receipts linked to the bill are not added here.
            if (StringUtil.equals(this.getView().getView(pageId).getPageCache().get("entityName"), "eafc_bill")) {
                DynamicObjectCollection billInvoices = QueryServiceHelper.query("eafc_bill_invoice", "id,eafc_invoiceid,eafc_source_system", new QFilter[]{new QFilter("eafc_billid", "=", dynamicObject.get("id"))});
                JSONArray children = new JSONArray();
                for (DynamicObject billInvoice : billInvoices) {
                    // 单据下关联的发票
                    QFilter[] invoiceFilter = {
                            new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))
                    };
                    DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.name,eafc_source_system", invoiceFilter);
                    if (invoiceObj == null) {
                        continue;
                    }
                    JSONObject invoiceJson = new JSONObject();
                    invoiceJson.put("id", invoiceObj.get("id"));
                    invoiceJson.put("pid", jsonObject.get("id"));
                    invoiceJson.put("uid", UUID.randomUuid());
                    invoiceJson.put("puid", jsonObject.get("uid"));
                    invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                    invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));//发票的业务类型
                    invoiceJson.put("typeName", !StringUtil.equals(invoiceObj.getString("eafc_business.eafc_businesstype"), "13") ? (invoiceObj.getString("eafc_business.name")) : ResManager.loadKDString("回单", "VoucherMatchFormPlugin_1", "eafc-collect"));// 特判回单外UI展示处理
                    invoiceJson.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(billInvoice.getString("eafc_source_system")) ? 1 : 2); // 1 已匹配 2 待匹配
                    children.add(invoiceJson);
                }
                jsonObject.put("children", children);
            }
            // Same-node matching compares id and type through getString, so a Long id and a string
            // id of the same record match.
            List<JSONObject> sameNodes = Lists.newArrayList();
            getSameNodeJson(dataJson, currentNodeJson, sameNodes);
            for (JSONObject node : sameNodes) {
                if (node.getJSONArray("children") == null) {
                    node.put("children", new JSONArray());
                }
                JSONObject jsonObject1 = jsonObject.clone();
                jsonObject1.put("uid", UUID.randomUuid());
                jsonObject1.put("puid", node.get("uid"));
                pointChildrenAtCopy(jsonObject1);
                node.getJSONArray("children").add(jsonObject1);
            }
            // The cache and the control are updated inside the loop, once per added record. After
            // the loop, the list selection is cleared and refreshTab reapplies the selected node
            // and its tab visibility.
            this.getView().getPageCache().put(DATA_JSON_CACHE, dataJson.toJSONString());
            sendDataToCustom(dataJson, currentNode, new JSONArray());
        }
        selectedRows.clear();
        refreshTab(currentNode);
    }

    /**
     * Each copy's invoice children point at that copy (their puid was copied before any uid was set).
     */
    private static void pointChildrenAtCopy(JSONObject copy) {
        // Nodes without children, such as non-bill records, are left as they are.
        if (copy.getJSONArray("children") != null) {
            // JSONObject.clone copies only the top-level map, so the clone shares its children
            // array with the original. Re-parsing gives each copy its own child objects before
            // their puid is set.
            JSONArray children = JSON.parseArray(copy.getJSONArray("children").toJSONString());
            children.forEach(child -> ((JSONObject) child).put("puid", copy.get("uid")));
            copy.put("children", children);
        }
    }

    /**
     * Collects, depth first into the given list, every node whose id and type equal the given
     * node's as strings, including the node itself, and keeps searching inside matched nodes. For
     * example, bill 200 under voucher 100 and under voucher 101 gives both bill nodes.
     */
    private void getSameNodeJson(JSONArray dataJson, JSONObject currentNode, List<JSONObject> nodes) {
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode.getString("id"), jsonObject.getString("id")) && StringUtil.equals(currentNode.getString("type"), jsonObject.getString("type"))) {
                nodes.add(jsonObject);
            }
            if (CollectionUtils.isEmpty(jsonObject.getJSONArray("children"))) {
                continue;
            }
            getSameNodeJson(jsonObject.getJSONArray("children"), currentNode, nodes);
        }
    }

    /**
     * Both callbacks act only on result value 6; any other value closes the dialog with no change.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "confirm_back" -> {
                int value = evt.getResult().getValue();
                if (value == 6) {
                    JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
                    String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);
                    // The selected node is removed, and the selection moves to its parent through
                    // puid; refreshTab then applies that parent's tab visibility.
                    JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);
                    removeCurrentNode(dataJson, currentNodeJson);
                    this.getView().getPageCache().put(DATA_JSON_CACHE, dataJson.toJSONString());
                    sendDataToCustom(dataJson, currentNodeJson.getString("puid"), new JSONArray());
                    refreshTab(currentNodeJson.getString("puid"));
                }
            }
            case "confirm_back_list" -> {
                int valueList = evt.getResult().getValue();
                if (valueList == 6) {
                    JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
                    JSONArray deleteDataJson = JSON.parseArray(this.getView().getPageCache().get(DELETE_DATA_JSON_CACHE));
                    String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);
                    // The selected node stays, but its children named in the pruned copy are taken
                    // out of the real tree.
                    removeCurrentNodeList(dataJson, deleteDataJson, currentNode);
                    // This is the same key as DATA_JSON_CACHE.
                    this.getView().getPageCache().put("data_json_cache", dataJson.toJSONString());
                    // The node whose links were removed stays, and stays selected.
                    sendDataToCustom(dataJson, currentNode, new JSONArray());

                    Tab tab = this.getControl("eafc_tabap");
                    String currentTab = tab.getCurrentTab();
                    String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);

                    // Clears the current tab's list selection before refreshTab reloads that list.
                    ListSelectedRowCollection selectedRows = ((IListView) this.getView().getView(pageId)).getSelectedRows();
                    selectedRows.clear();
                    refreshTab(currentNode);
                }
            }
        }
    }

    /**
     * Opens a tab's list the first time the tab is selected and reuses it afterwards. An already
     * opened list is only activated and refreshed. Otherwise a bos_list view opens inside the tab,
     * with the tab key as bill form id, unless CUSTOM_BUSINESS_CONFIG_INFO has an entry for this
     * key. In that case the entry's layout is used and its number is passed as
     * CUS_TYPE_BUSINESS_NUM, e.g. tab "eafc_cb_vm_zd01" opens fpy_custombus_vm_layout with "ZD01".
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + tabKey);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            Tab tab = this.getControl("eafc_tabap");
            tab.activeTab(tabKey);
            refreshCurrentTab();
            return;
        }
        String configInfoStr = this.getView().getPageCache().get(CUSTOM_BUSINESS_CONFIG_INFO);
        JSONArray configInfo = JSONArray.parseArray(configInfoStr);
        ListShowParameter lsp = new ListShowParameter();
        Map<String, Object> param = Maps.newHashMap();
        lsp.setFormId("bos_list");
        String formId = tabKey;
        // parseArray gives null for a missing cache value, so the config is consulted only when
        // beforeBindData has cached it.
        if (configInfo != null && !configInfoStr.isEmpty()) {
            Optional<JSONObject> infoFirstOp = configInfo.stream().map(item -> (JSONObject) item).filter(item -> tabKey.equals(item.getString("tabKey"))).findFirst();
            if (infoFirstOp.isPresent()) {
                JSONObject info = infoFirstOp.get();
                formId = info.getString("vmLayout");
                param.put("CUS_TYPE_BUSINESS_NUM", info.getString("number"));
            }
        }
        lsp.setBillFormId(formId);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.getOpenStyle().setTargetKey(tabKey);
        lsp.setShowTitle(false);
        lsp.setCustomParams(param);
        this.getView().showForm(lsp);
        // The page id is stored under the prefix plus the tab key; addRelevancy, deleteRelevancy
        // and refreshCurrentTab use it to reach this list.
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + tabKey, lsp.getPageId());
    }

    /**
     * Handles events sent by the tree control. The tree and the selected uid are read from the
     * cache before dispatch, so every branch starts from the last cached state.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        String method = e.getEventName();
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
        String currentNode = this.getView().getPageCache().get(CURRENT_NODE_CACHE);
        switch (method) {
            // getselectedUid carries the clicked uid. A non-empty uid becomes the cached selection
            // through refreshTab; an empty one just resends the current selection.
            case "getselectedUid" -> {
                if (StringUtil.isNotEmpty(args)) {
                    refreshTab(args);
                } else {
                    args = currentNode;
                }

                sendDataToCustom(dataJson, args, new JSONArray());
            }
            // getNewTreeData carries the whole tree after a drag. A changed root count is refused
            // as a root drag, and isExistingTreeNodes then requires every node to exist by uid
            // with the same id, type and tag. Placement, pid and puid are not compared, so a child
            // moved under another parent is accepted and cached exactly as sent.
            case "getNewTreeData" -> {
                JSONArray newTreeData = JSON.parseArray(args);
                if (dataJson.size() != newTreeData.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("树根节点不允许拖拽", "VoucherMatchFormPlugin_12", "eafc-collect"));
                    return;
                }
                if (!isExistingTreeNodes(dataJson, newTreeData)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("树节点数据与当前页面数据不一致", "VoucherMatchFormPlugin_14", "eafc-collect"));
                    return;
                }
                this.getView().getPageCache().put(DATA_JSON_CACHE, args);
                sendDataToCustom(JSON.parseArray(args), currentNode, new JSONArray());
            }
            // getCollapseUids only resends the tree with the given collapsed uids. They are not
            // cached, so later sends pass an empty list.
            case "getCollapseUids" -> {
                sendDataToCustom(dataJson, currentNode, JSON.parseArray(args));
            }
        }
    }

    /**
     * Both fields reload the list in the current tab, and eafc_matched also swaps the link and
     * unlink buttons.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "eafc_matched" -> {
                // 是否完成匹配
                refreshRelevancy();
                refreshCurrentTab();
            }
            case "fpy_overorg" -> {
                refreshCurrentTab();
            }
        }
    }

    /**
     * Same toggle as in afterCreateNewData, run again when eafc_matched changes.
     */
    private void refreshRelevancy() {
        if ((boolean) this.getView().getModel().getValue("eafc_matched")) {
            getView().setVisible(false, "fpy_relevancy_add");
            getView().setVisible(true, "fpy_relevancy_delete");
        } else {
            getView().setVisible(false, "fpy_relevancy_delete");
            getView().setVisible(true, "fpy_relevancy_add");
        }
    }

    /**
     * Accepts a dragged tree only when all its roots are existing root uids and every node, at any
     * depth, matches a cached node by uid with equal id, type and tag. A null tree on either side
     * fails.
     */
    private boolean isExistingTreeNodes(JSONArray cachedTree, JSONArray newTree) {
        if (cachedTree == null || newTree == null) {
            return false;
        }
        Set<String> rootUids = Sets.newHashSet();
        for (Object object : cachedTree) {
            rootUids.add(((JSONObject) object).getString("uid"));
        }
        for (Object object : newTree) {
            // A root that was not a root before, or an element that is not an object, fails here
            // before any deeper check.
            if (!(object instanceof JSONObject) || !rootUids.contains(((JSONObject) object).getString("uid"))) {
                return false;
            }
        }
        // A flat uid index of the cached tree lets matchTreeNodes check each node wherever it now
        // sits.
        Map<String, JSONObject> cachedNodes = Maps.newHashMap();
        collectTreeNodes(cachedTree, cachedNodes);
        return matchTreeNodes(newTree, cachedNodes);
    }

    private void collectTreeNodes(JSONArray nodes, Map<String, JSONObject> result) {
        for (Object object : nodes) {
            JSONObject node = (JSONObject) object;
            // Uids are generated per node with UUID.randomUuid, so each key maps to one node.
            result.put(node.getString("uid"), node);
            if (CollectionUtils.isNotEmpty(node.getJSONArray("children"))) {
                collectTreeNodes(node.getJSONArray("children"), result);
            }
        }
    }

    /**
     * Comparisons are done on strings, so a tag of 1 and "1", or an id of Long 5 and "5", count as
     * equal. A children value that is not an array fails the whole tree.
     */
    private boolean matchTreeNodes(JSONArray nodes, Map<String, JSONObject> cachedNodes) {
        for (Object object : nodes) {
            if (!(object instanceof JSONObject)) {
                return false;
            }
            JSONObject node = (JSONObject) object;
            JSONObject cachedNode = cachedNodes.get(node.getString("uid"));
            if (cachedNode == null
                    || !StringUtil.equals(cachedNode.getString("id"), node.getString("id"))
                    || !StringUtil.equals(cachedNode.getString("type"), node.getString("type"))
                    || !StringUtil.equals(cachedNode.getString("tag"), node.getString("tag"))) {
                return false;
            }
            Object children = node.get("children");
            if (children != null && (!(children instanceof JSONArray) || !matchTreeNodes((JSONArray) children, cachedNodes))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends {treeData, selectedUid, collapseUids} to the eafc_customcontrolap control. The control
     * always receives the whole tree, never a delta, and callers pass an empty array to reset
     * collapse state.
     */
    private void sendDataToCustom(Object data, String selectedUid, Object collapseUids) {
        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject treeData = new JSONObject();
        treeData.put("treeData", data);
        treeData.put("selectedUid", selectedUid);
        treeData.put("collapseUids", collapseUids);
        customControl.setData(treeData);
    }

    /**
     * Depth-first search by uid that never returns null: when nothing matches, it returns an empty
     * object, which callers detect by size or by reading defaults such as pid 0. A found node is
     * never empty because it holds its uid.
     */
    private JSONObject getCurrentNodeJson(JSONArray dataJson, String currentNode) {
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode, jsonObject.getString("uid"))) {
                return jsonObject;
            }
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                JSONObject currentNodeJson = getCurrentNodeJson(jsonObject.getJSONArray("children"), currentNode);
                if (currentNodeJson.size() != 0) {
                    return currentNodeJson;
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Removes nodes whose id and pid equal the given node's. The return ends only the current
     * level, and callers keep scanning their remaining siblings. For example, record 300 added
     * under bill 200, which sits under vouchers 100 and 101, exists twice with id 300 and pid 200;
     * removing one removes both.
     */
    private void removeCurrentNode(JSONArray dataJson, JSONObject currentNodeJson) {
        Iterator<Object> iterator = dataJson.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            if (StringUtil.equals(currentNodeJson.getString("id"), jsonObject.getString("id")) && currentNodeJson.getLongValue("pid") == jsonObject.getLongValue("pid")) {
                iterator.remove();
                return;
            }
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                removeCurrentNode(jsonObject.getJSONArray("children"), currentNodeJson);
            }
        }
    }

    /**
     * Only the selected node's children in the real tree are filtered. A child is dropped when any
     * child of the same node in the copy has its title, e.g. children C01_A and C02_B with copy
     * children C02_B leave only C01_A.
     */
    private void removeCurrentNodeList(JSONArray dataJson, JSONArray deleteDataJson, String currentNode) {
        JSONArray dataJsonChildren = getCurrentNodeJson(dataJson, currentNode).getJSONArray("children");
        JSONArray dateleDataJsonChildren = getCurrentNodeJson(deleteDataJson, currentNode).getJSONArray("children");
        Iterator<Object> iterator = dataJsonChildren.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = (JSONObject) iterator.next();
            Iterator<Object> daleteIterator = dateleDataJsonChildren.iterator();
            while (daleteIterator.hasNext()) {
                JSONObject deleteJsonObject = (JSONObject) daleteIterator.next();
                if (StringUtil.equals(jsonObject.getString("title"), deleteJsonObject.getString("title"))) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Makes a node the selection and sets which tabs are visible for it. In single-record mode,
     * only the root shows tabs, chosen by root business type. In voucher mode, a voucher node
     * (type "1") shows the bill, invoice and receipt tabs, a bill node (type "3") shows the
     * invoice and receipt tabs with invoice active, and any other node hides all four. The dynamic
     * custom tabs are not touched.
     */
    private void refreshTab(String currentNode) {
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
        JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);

        if (null != currentNodeJson) {
            // Stored before the node type is checked, so even a node that hides all tabs becomes
            // the selection.
            this.getView().getPageCache().put(CURRENT_NODE_CACHE, currentNode);

            // 单独业务类型匹配：根据根节点类型切换tab
            String genericType = this.getView().getPageCache().get(GENERIC_BUSINESS_TYPE_CACHE);
            if (StringUtil.isNotEmpty(genericType)) {
                // 仅根节点(level 0)展示可关联的tab
                if (currentNodeJson.getLongValue("pid") == 0L) {
                    setGenericTabVisible(genericType);
                } else {
                    this.getView().setVisible(false, "eafc_vm_voucher", "eafc_vm_bill", "eafc_vm_invoice", "eafc_vm_bank");
                }
                return;
            }

            // 凭证
            if (StringUtil.equals(currentNodeJson.getString("type"), "1")) {
                this.getView().setVisible(true, "eafc_vm_bill", "eafc_vm_invoice", "eafc_vm_bank");
                this.getView().setVisible(false, "eafc_vm_voucher");
                refreshCurrentTab();
                // 单据
            } else if (StringUtil.equals(currentNodeJson.getString("type"), "3")) {
                this.getView().setVisible(true, "eafc_vm_invoice", "eafc_vm_bank");
                this.getView().setVisible(false, "eafc_vm_bill", "eafc_vm_voucher");
                Tab tab = this.getControl("eafc_tabap");
                tab.activeTab("eafc_vm_invoice");
                refreshCurrentTab();
                // 其他
            } else {
                this.getView().setVisible(false, "eafc_vm_bill", "eafc_vm_invoice", "eafc_vm_bank", "eafc_vm_voucher");
            }
        }
    }

    /**
     * 根据单独业务类型设置tab可见性
     *
     * @param businessType 业务类型（DY/FP/HD）
     */
    private void setGenericTabVisible(String businessType) {
        // An invoice or receipt root links to vouchers and bills, so those tabs show with voucher
        // active. A bill root shows the invoice and receipt tabs with invoice active. Other values
        // get the voucher-mode default.
        Tab tab = this.getControl("eafc_tabap");
        if ("DY".equals(businessType)) {
            this.getView().setVisible(true, "eafc_vm_invoice", "eafc_vm_bank");
            this.getView().setVisible(false, "eafc_vm_voucher", "eafc_vm_bill");
            tab.activeTab("eafc_vm_invoice");
        } else if ("FP".equals(businessType)) {
            this.getView().setVisible(true, "eafc_vm_voucher", "eafc_vm_bill");
            this.getView().setVisible(false, "eafc_vm_invoice", "eafc_vm_bank");
            tab.activeTab("eafc_vm_voucher");
        } else if ("HD".equals(businessType)) {
            this.getView().setVisible(true, "eafc_vm_voucher", "eafc_vm_bill");
            this.getView().setVisible(false, "eafc_vm_invoice", "eafc_vm_bank");
            tab.activeTab("eafc_vm_voucher");
        } else {
            // 默认Tab（兼容其他类型）
            this.getView().setVisible(true, "eafc_vm_bill", "eafc_vm_invoice", "eafc_vm_bank");
            this.getView().setVisible(false, "eafc_vm_voucher");
            tab.activeTab("eafc_vm_bill");
        }
        refreshCurrentTab();
    }

    /**
     * 刷新tab页面
     */
    private void refreshCurrentTab() {
        // Reloads the list in the active tab if it was opened and calls sendFormAction for it.
        // Otherwise it opens a bos_list with the tab key itself as bill form id and no custom
        // parameters; unlike tabSelected, it does not consult CUSTOM_BUSINESS_CONFIG_INFO.
        Tab tab = this.getControl("eafc_tabap");
        String currentTab = tab.getCurrentTab();
        String pageId = this.getView().getPageCache().get(FORM_PAGEID_CACHE + currentTab);
        IFormView view = this.getView().getView(pageId);
        if (null != view) {
            view.updateView();
            this.getView().sendFormAction(view);
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(currentTab);
        // 以新标签页打开并指定唯一标识
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.getOpenStyle().setTargetKey(currentTab);
        lsp.setShowTitle(false);
        Map<String, Object> param = Maps.newHashMap();
        lsp.setCustomParams(param);
        // 显示 tab 的页面视图
        this.getView().showForm(lsp);
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + currentTab, lsp.getPageId());
    }

    /**
     * Writes the cached tree back to the database. Manual link rows of all root vouchers, and of
     * the bills already linked to them, are deleted first. Every child with a tag other than 1 is
     * then written again as a manual link row, so nodes removed from the tree lose their links and
     * tag 1 links stay untouched. Behavior logs, four-inspection, relation status, file way and
     * entity status are updated afterwards.
     */
    private void saveMatch() {
        // 单独业务类型（DY/FP/HD）：使用通用保存逻辑
        String genericType = this.getView().getPageCache().get(GENERIC_BUSINESS_TYPE_CACHE);
        // A cached single-record type hands saving over to saveGenericMatch, which rewrites links
        // around one root only.
        if (StringUtil.isNotEmpty(genericType)) {
            saveGenericMatch(genericType);
            return;
        }

        BusinessTypeConfig config = new BusinessTypeConfig();
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
        List<DynamicObject> saveList = Lists.newLinkedList();
        List<DynamicObject> baseBillList = Lists.newLinkedList();
        Set<String> existCheck = Sets.newHashSet();
        // 重新匹配前，删除手工关联关系
        List<Object> voucherObjIds = new ArrayList<>();
        List<ArcBaseDto> updateBaseDtoList = new ArrayList<>();
        List<DynamicObject> behavoirList = new ArrayList<>();
        if (dataJson.size() > 0) {
            // Holds the ids of the root vouchers only; children never add to this list.
            voucherObjIds = dataJson.stream().map(item -> ((JSONObject) item).get("id")).collect(Collectors.toList());
            // Bill ids are read before the deletes below, so they include bills linked through
            // manual rows that are about to be removed, and those bills' manual invoice and
            // receipt links are cleared too.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eafc_voucher_bill", "id,eafc_billid", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds)});
            List<Object> billIds = dynamicObjects.stream().map(item -> item.get("eafc_billid")).collect(Collectors.toList());
            // 获取所有关联数据
            ArcCollectionDataDto arcCollectionData = BusRelationHelper.getArcCollectionData(CollectionUtil.convertToLongList(voucherObjIds),
                    "PZ",
                    false,
                    true
            );
            // The collected voucher DTOs are marked PZ and joined with the flagged base DTOs. This
            // list is built from the links before they change, and syncVoucherRelStatus
            // recalculates it at the end.
            List<ArcVoucherDto> voucherDtoList = arcCollectionData.getVoucherDtoList();
            voucherDtoList.stream().forEach(item -> item.setBusinessType("PZ"));
            updateBaseDtoList = arcCollectionData.getFlagBaseDtoList();
            updateBaseDtoList.addAll(voucherDtoList);
            // The bill tables are skipped when no bill is linked. The voucher tables get the root
            // ids, at least one, since the tree is not empty here.
            if (!billIds.isEmpty()) {
                DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[]{new QFilter("eafc_billid", "in", billIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
                DeleteServiceHelper.delete("eafc_bill_bank_receipt", new QFilter[]{new QFilter("eafc_billid", "in", billIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
            }
            DeleteServiceHelper.delete("eafc_voucher_bill", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
            DeleteServiceHelper.delete("eafc_voucher_bank_receipt", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
            DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter[]{new QFilter("eafc_voucherid", "in", voucherObjIds), new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
            // Custom business links are deleted only where the voucher is the parent (busnum PZ)
            // and the source is manual.
            DeleteServiceHelper.delete("fpy_business_relation", new QFilter[]{
                    new QFilter("fpy_parent_busnum", "=", "PZ"),
                    new QFilter("fpy_parent_pk", "in", voucherObjIds),
                    new QFilter("fpy_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE)});
        }

        // Maps each configured relation's business type, as a string, to its config, e.g. type 50
        // becomes key "50". Node types are looked up here first, so a type present here is saved
        // as an fpy_business_relation row even if it also equals 3, 13 or 99.
        BusinessTypeDto businessTypeDto = config.getBusinessObjByBusNum("PZ");
        List<String> relationBusNums = businessTypeDto.getRelationBusNums();
        Map<String, BusinessTypeDto> relBusTypeDtoMap = relationBusNums.stream().map(item -> config.getBusinessObjByBusNum(item)).collect(Collectors.toMap(item -> item.getBusinessType() + "", item -> item));
        for (Object object : dataJson) {
            JSONObject voucherJson = (JSONObject) object;
            // Loaded for its eafc_uniqueid, which fills the voucher number fields of the new link
            // rows.
            DynamicObject voucherObj = BusinessDataServiceHelper.loadSingle(voucherJson.get("id"), "eafc_voucher");
            if (CollectionUtils.isNotEmpty(voucherJson.getJSONArray("children"))) {
                JSONArray children = voucherJson.getJSONArray("children");
                for (Object child : children) {
                    JSONObject jsonObject = (JSONObject) child;
                    // 凭证匹配自定义业务单据
                    String type = jsonObject.getString("type");
                    BusinessTypeDto relBusTypeDto = relBusTypeDtoMap.get(type);
                    if (relBusTypeDto != null) {
                        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"), relBusTypeDto.getFormId());
                        if (null == billObj) {
                            continue;
                        }
                        // The key is parent id and child id, e.g. voucher 100 with bill 200 gives
                        // "100_200". One set spans all link tables, so a pair that appears under
                        // several same-id parents is written once per save. Tag 1 links are kept, as below.
                        if (!jsonObject.get("tag").equals(1) && existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                            DynamicObject voucherBill = BusinessDataServiceHelper.newDynamicObject("fpy_business_relation");
                            voucherBill.set("fpy_parent_pk", voucherJson.get("id"));
                            voucherBill.set("fpy_child_pk", jsonObject.get("id"));
                            voucherBill.set("fpy_source_system", ResManager.loadKDString("手工", "VoucherMatchFormPlugin_0", "eafc-collect"));
                            voucherBill.set("fpy_parent_busnum", "PZ");
                            voucherBill.set("fpy_child_busnum", relBusTypeDto.getNumber());
                            saveList.add(voucherBill);
                        }
                        // Every loaded child is added to the behavior list, including tag 1
                        // children whose links were kept.
                        behavoirList.add(billObj);
                        // 凭证匹配单据
                    } else if (StringUtil.equals(jsonObject.getString("type"), "3")) {
                        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"), "eafc_bill");
                        if (null == billObj) {
                            continue;
                        }
                        // After parsing, tag holds an Integer, so equals(1) is true only for tag
                        // 1. Tags 2 and 3 are both written as new manual rows, replacing the
                        // manual rows deleted above.
                        if (!jsonObject.get("tag").equals(1)) {
                            if (existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                                DynamicObject voucherBill = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                                voucherBill.set("eafc_voucherid", voucherJson.get("id"));
                                voucherBill.set("eafc_voucher_no", voucherObj.get("eafc_uniqueid"));
                                voucherBill.set("eafc_billid", jsonObject.get("id"));
                                voucherBill.set("eafc_bill_no", billObj.get("eafc_uniqueid"));
                                voucherBill.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchFormPlugin_0", "eafc-collect"));
                                voucherBill.set("eafc_is_direct", "1");
                                voucherBill.set("eafc_upstream_bill_no", "");
                                saveList.add(voucherBill);
                            }
                        }
                        if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                            JSONArray children1 = jsonObject.getJSONArray("children");
                            for (Object child1 : children1) {
                                JSONObject jsonObject1 = (JSONObject) child1;
                                // 凭证下关联单据再关联其他业务单据
                                if (StringUtil.equals(jsonObject1.getString("type"), "99")) {
                                    // Bill-to-invoice pairs share existCheck with voucher pairs,
                                    // keyed bill id then invoice id, e.g. bill 200 with invoice
                                    // 300 gives "200_300". A bill shown under two vouchers
                                    // therefore writes its invoice link once.
                                    DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(jsonObject1.get("id"), "eafc_invoice");
                                    if (null == invoiceObj) {
                                        continue;
                                    }
                                    if (!jsonObject1.get("tag").equals(1)) {
                                        if (existCheck.add(jsonObject.get("id") + "_" + jsonObject1.get("id"))) {
                                            DynamicObject billInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                                            billInvoice.set("eafc_billid", jsonObject.get("id"));
                                            billInvoice.set("eafc_textfield", billObj.get("eafc_uniqueid"));
                                            billInvoice.set("eafc_invoiceid", jsonObject1.get("id"));
                                            // Invoices are identified in link rows by serial_no
                                            // rather than eafc_uniqueid.
                                            billInvoice.set("eafc_textfield1", invoiceObj.get("serial_no"));
                                            billInvoice.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchFormPlugin_0", "eafc-collect"));
                                            saveList.add(billInvoice);
                                        }
                                    }
                                } else if (StringUtil.equals(jsonObject1.getString("type"), "13")) {
                                    // Receipt links under a bill use the same key form as invoice
                                    // links. Grandchildren of any other type fall through both
                                    // branches and are not saved.
                                    DynamicObject bankReceiptObj = BusinessDataServiceHelper.loadSingle(jsonObject1.get("id"), "eafc_bank_receipt");
                                    if (null == bankReceiptObj) {
                                        continue;
                                    }
                                    if (!jsonObject1.get("tag").equals(1)) {
                                        if (existCheck.add(jsonObject.get("id") + "_" + jsonObject1.get("id"))) {
                                            DynamicObject billBank = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                                            billBank.set("eafc_billid", jsonObject.get("id"));
                                            billBank.set("eafc_bill_no", billObj.get("eafc_uniqueid"));
                                            billBank.set("eafc_bankreceiptid", jsonObject1.get("id"));
                                            billBank.set("eafc_bankreceiptno", bankReceiptObj.get("eafc_uniqueid"));
                                            billBank.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchFormPlugin_0", "eafc-collect"));
                                            saveList.add(billBank);
                                        }
                                    }
                                }
                            }
                        }
                        // The bill is logged even when all its links were kept.
                        behavoirList.add(billObj);
                    } else if (StringUtil.equals(jsonObject.getString("type"), "13")) {
                        // Bank receipts linked straight to the voucher go to
                        // eafc_voucher_bank_receipt, keyed voucher id then receipt id.
                        DynamicObject bankObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"), "eafc_bank_receipt");
                        if (null == bankObj) {
                            continue;
                        }
                        if (!jsonObject.get("tag").equals(1)) {
                            if (existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                                DynamicObject voucherBank = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                                voucherBank.set("eafc_voucherid", voucherJson.get("id"));
                                voucherBank.set("eafc_voucher_no", voucherObj.get("eafc_uniqueid"));
                                voucherBank.set("eafc_bankreceiptid", jsonObject.get("id"));
                                voucherBank.set("eafc_bankreceiptno", bankObj.get("eafc_uniqueid"));
                                voucherBank.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchFormPlugin_0", "eafc-collect"));
                                saveList.add(voucherBank);
                            }
                        }
                        behavoirList.add(bankObj);
                    } else if (StringUtil.equals(jsonObject.getString("type"), "99")) {
                        DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle(jsonObject.get("id"), "eafc_invoice");
                        if (null == invoiceObj) {
                            continue;
                        }
                        if (!jsonObject.get("tag").equals(1)) {
                            if (existCheck.add(voucherJson.get("id") + "_" + jsonObject.get("id"))) {
                                DynamicObject voucherInvoice = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                                voucherInvoice.set("eafc_voucherid", voucherJson.get("id"));
                                voucherInvoice.set("eafc_voucherno", voucherObj.get("eafc_uniqueid"));
                                voucherInvoice.set("eafc_invoiceid", jsonObject.get("id"));
                                voucherInvoice.set("eafc_invoice_serialno", invoiceObj.get("serial_no"));
                                voucherInvoice.set("eafc_source_system", ResManager.loadKDString("手工", "VoucherMatchFormPlugin_0", "eafc-collect"));
                                saveList.add(voucherInvoice);
                            }
                        }
                        behavoirList.add(invoiceObj);
                    }
                }
            }
            // The voucher id is also the key of its eafc_base_bill record. It is loaded once per
            // root for four-inspection and behavior logging, even when the root has no children.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(voucherJson.get("id"), "eafc_base_bill");
            baseBillList.add(dynamicObject);
            behavoirList.add(dynamicObject);
        }
        // The new link rows of all roots are saved in one call after the loop.
        EafcUtil.save(saveList);
        existCheck.clear();
        if (behavoirList.size() > 0) {
            // Behavior VAR_3 is logged for every loaded child and base bill in one call.
            BehaviorSaveService.saveBehavior(behavoirList.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
        }
        //开启四检同步
        AbstractFourInspect.startHandleInspect(baseBillList.toArray(new DynamicObject[0]));
        // 重新计算关系
        BusRelationHelper.syncVoucherRelStatus(updateBaseDtoList);

        // 票据存储形式补充
        ArchiveUtil.updateVoucherFileWay(
                CollectionUtil.convertToLongList(voucherObjIds),
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>()
        );
        // 依据关联关系反写存储形式
        reverseEntityStatus(saveList);
        // Shown once the steps above finish, including when the tree had no roots and nothing was
        // written.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "VoucherMatchFormPlugin_13", "eafc-collect"));

    }

    /**
     * 反写实体存储状态
     *
     * @param saveList 保存的关联实体
     */
    private void reverseEntityStatus(List<DynamicObject> saveList) {
        // Only rows saved in this call are considered. No rows, or a blank fpy_reverse_status
        // setting, means no status change. Setting "1" works from invoices, "2" works from bills,
        // and any other value does nothing.
        if (saveList == null || saveList.isEmpty()) {
            return;
        }
        LOGGER.info("fpy_reverse_status:{}", ConfigHelper.getStringSysConfig("fpy_reverse_status"));
        String entityStatus = ConfigHelper.getStringSysConfig("fpy_reverse_status");
        if (StringUtils.isBlank(entityStatus)) {
            return;
        }
        // Every status save below runs as an operation with EAFC_OP_METHOD set to
        // METHOD_ARCHIVING.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
        // Saved rows are grouped by entity name, such as eafc_voucher_invoice or
        // eafc_bill_invoice, to decide which rule applies.
        Map<String, List<DynamicObject>> groupingByObjs = saveList.stream().collect(Collectors.groupingBy(item -> item.getDynamicObjectType().getName()));
        if (entityStatus.equals("1")) {
            // 依据发票存储形式调整
            if (groupingByObjs.containsKey("eafc_voucher_invoice")) {
                // 待存储数据
                List<DynamicObject> updateVoucherInvoices = groupingByObjs.get("eafc_voucher_invoice")
                        .stream().filter(
                                voucherInvoice -> QueryServiceHelper.exists(
                                        "eafc_invoice",
                                        new QFilter[]{
                                                new QFilter("id", QCP.equals, voucherInvoice.get("eafc_invoiceid")),
                                                new QFilter("eafc_entity_status", QCP.equals, "2")
                                        }
                                )).collect(Collectors.toList());
                // For each new voucher-invoice row whose invoice has eafc_entity_status "2", the
                // linked voucher's status is set to "2". One voucher is loaded per row.
                if (!updateVoucherInvoices.isEmpty()) {
                    List<DynamicObject> vouchers = updateVoucherInvoices.stream().map(voucherInvoice -> BusinessDataServiceHelper.loadSingle(voucherInvoice.get("eafc_voucherid"), "eafc_voucher")).collect(Collectors.toList());
                    LOGGER.info("手工-依据发票存储形式自动调整凭证存储形式,调整前:{}",
                            vouchers.stream().map(voucher -> voucher.get("id") + "-" + voucher.get("eafc_entity_status")).collect(Collectors.joining(";")));
                    vouchers.forEach(voucher -> voucher.set("eafc_entity_status", "2"));
                    SaveServiceHelper.saveOperate("eafc_voucher", vouchers.toArray(new DynamicObject[0]), operateOption);
                }
            } else if (groupingByObjs.containsKey("eafc_bill_invoice")) {
                // Bill-invoice rows are handled only when no voucher-invoice rows were saved in
                // this call. Bills whose new invoice has status "2" get status "2", and then every
                // voucher linked to those bills does too.
                List<DynamicObject> updateBillInvoices = groupingByObjs.get("eafc_bill_invoice")
                        .stream().filter(
                                billInvoice -> QueryServiceHelper.exists(
                                        "eafc_invoice",
                                        new QFilter[]{
                                                new QFilter("id", QCP.equals, billInvoice.get("eafc_invoiceid")),
                                                new QFilter("eafc_entity_status", QCP.equals, "2")
                                        }
                                )).collect(Collectors.toList());
                if (!updateBillInvoices.isEmpty()) {
                    List<DynamicObject> bills = updateBillInvoices.stream().map(billInvoice -> BusinessDataServiceHelper.loadSingle(billInvoice.get("eafc_billid"), "eafc_bill")).collect(Collectors.toList());
                    LOGGER.info("手工-依据发票存储形式自动调整单据存储形式,调整前:{}",
                            bills.stream().map(bill -> bill.get("id") + "-" + bill.get("eafc_entity_status")).collect(Collectors.joining(";")));
                    bills.forEach(bill -> bill.set("eafc_entity_status", "2"));
                    SaveServiceHelper.saveOperate("eafc_bill", bills.toArray(new DynamicObject[0]), operateOption);
                    // 修改单据关联凭证存储形式
                    DynamicObjectCollection voucherBills = QueryServiceHelper.query(
                            "eafc_voucher_bill",
                            "eafc_voucherid",
                            new QFilter[]{
                                    new QFilter("eafc_billid", QCP.in, bills.stream().map(bill -> bill.get("id")).toArray()),
                                    new QFilter("eafc_voucherid", QCP.not_equals, 0L)
                            }
                    );
                    if (!voucherBills.isEmpty()) {
                        List<DynamicObject> vouchers = voucherBills.stream().map(voucherBill -> BusinessDataServiceHelper.loadSingle(voucherBill.get("eafc_voucherid"), "eafc_voucher")).collect(Collectors.toList());
                        LOGGER.info("手工-依据发票存储形式自动调整单据关联凭证存储形式,调整前:{}",
                                vouchers.stream().map(voucher -> voucher.get("id") + "-" + voucher.get("eafc_entity_status")).collect(Collectors.joining(";")));
                        vouchers.forEach(voucher -> voucher.set("eafc_entity_status", "2"));
                        SaveServiceHelper.saveOperate("eafc_voucher", vouchers.toArray(new DynamicObject[0]), operateOption);
                    }
                }
            }
        } else if (entityStatus.equals("2")) {
            // 依据单据存储形式调整
            if (groupingByObjs.containsKey("eafc_voucher_bill")) {
                // Under setting "2", vouchers newly linked to a bill with status "2" get status
                // "2"; invoice and receipt rows are not considered.
                List<DynamicObject> updateVoucherBills = groupingByObjs.get("eafc_voucher_bill")
                        .stream().filter(
                                voucherBill -> QueryServiceHelper.exists(
                                        "eafc_bill",
                                        new QFilter[]{
                                                new QFilter("id", QCP.equals, voucherBill.get("eafc_billid")),
                                                new QFilter("eafc_entity_status", QCP.equals, "2")
                                        }
                                )).collect(Collectors.toList());
                if (!updateVoucherBills.isEmpty()) {
                    List<DynamicObject> vouchers = updateVoucherBills.stream().map(voucherBill -> BusinessDataServiceHelper.loadSingle(voucherBill.get("eafc_voucherid"), "eafc_voucher")).collect(Collectors.toList());
                    LOGGER.info("手工-依据单据存储形式自动调整凭证存储形式,调整前:{}",
                            vouchers.stream().map(voucher -> voucher.get("id") + "-" + voucher.get("eafc_entity_status")).collect(Collectors.joining(";")));
                    vouchers.forEach(voucher -> voucher.set("eafc_entity_status", "2"));
                    SaveServiceHelper.saveOperate("eafc_voucher", vouchers.toArray(new DynamicObject[0]), operateOption);
                }
            }
        }
    }

    // ========== 单独业务类型（DY/FP/HD）：关联树构建&保存 ==========

    /**
     * 构建单独业务类型的关联树（DY/FP/HD共用）
     * 树结构：根节点(level 0) -> 子节点(level 1)
     *
     * @param fid          根节点记录ID
     * @param businessType 业务类型（DY=单据 FP=发票 HD=回单）
     */
    private void buildGenericRelationTree(Long fid, String businessType) {
        // An unknown type, or a root id that finds no record, leaves the tree, cache and tabs
        // unset.
        String rootEntity = getEntityByBusinessType(businessType);
        if (rootEntity == null) {
            return;
        }
        DynamicObject rootObj = QueryServiceHelper.queryOne(
                rootEntity,
                "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.name,eafc_source_system,eafc_arcorg.id",
                new QFilter[]{new QFilter("id", QCP.equals, fid)}
        );
        if (rootObj == null) {
            return;
        }

        JSONObject rootJson = new JSONObject();
        rootJson.put("id", fid);
        rootJson.put("pid", 0L);
        rootJson.put("uid", UUID.randomUuid());
        rootJson.put("puid", "");
        rootJson.put("title", String.format("%s_%s", rootObj.getString("eafc_file_code"), rootObj.getString("eafc_file_sign")));
        rootJson.put("type", rootObj.getString("eafc_business.eafc_businesstype"));
        rootJson.put("typeName", rootObj.getString("eafc_business.name"));
        // The root is tagged 2; the remove action already refuses it as a root because its pid is
        // 0.
        rootJson.put("tag", 2);

        JSONArray children = new JSONArray();
        // The link tables are read from the root's side: the root id is the filter value and the
        // other column names the child.
        if ("DY".equals(businessType)) {
            // DY: root单据 -> 子发票、子回单、子凭证 (the save rewrites the bill's manual voucher links too)
            addGenericRelationChildren("eafc_bill_invoice", "eafc_billid", fid, "eafc_invoiceid", "eafc_invoice", rootJson, children);
            addGenericRelationChildren("eafc_bill_bank_receipt", "eafc_billid", fid, "eafc_bankreceiptid", "eafc_bank_receipt", rootJson, children);
            addGenericRelationChildren("eafc_voucher_bill", "eafc_billid", fid, "eafc_voucherid", "eafc_voucher", rootJson, children);
        } else if ("FP".equals(businessType)) {
            // FP: root发票 -> 子凭证、子单据
            addGenericRelationChildren("eafc_voucher_invoice", "eafc_invoiceid", fid, "eafc_voucherid", "eafc_voucher", rootJson, children);
            addGenericRelationChildren("eafc_bill_invoice", "eafc_invoiceid", fid, "eafc_billid", "eafc_bill", rootJson, children);
        } else if ("HD".equals(businessType)) {
            // HD: root回单 -> 子凭证、子单据
            addGenericRelationChildren("eafc_voucher_bank_receipt", "eafc_bankreceiptid", fid, "eafc_voucherid", "eafc_voucher", rootJson, children);
            addGenericRelationChildren("eafc_bill_bank_receipt", "eafc_bankreceiptid", fid, "eafc_billid", "eafc_bill", rootJson, children);
        }

        rootJson.put("children", children);

        // 缓存机构和标记
        this.getView().getPageCache().put(FORM_PAGEID_CACHE + "_org", rootObj.getString("eafc_arcorg.id"));
        // Caching the type puts refreshTab and saveMatch on the single-record path; this class
        // never clears it.
        this.getView().getPageCache().put(GENERIC_BUSINESS_TYPE_CACHE, businessType);

        JSONArray dataJson = new JSONArray();
        dataJson.add(rootJson);
        String currentNode = rootJson.getString("uid");
        sendDataToCustom(dataJson, currentNode, new JSONArray());
        this.getView().getPageCache().put(DATA_JSON_CACHE, dataJson.toJSONString());
        this.getView().getPageCache().put(CURRENT_NODE_CACHE, currentNode);
        // 根据根节点类型初始化tab
        refreshTab(currentNode);
    }

    /**
     * 添加通用关联子节点
     *
     * @param relEntity      关联表名称
     * @param filterField    筛选字段（与root匹配）
     * @param filterId       筛选字段值（root的FID）
     * @param relatedIdField 被关联的实体ID字段
     * @param relatedEntity  被关联的实体名称
     * @param rootJson       root节点JSON
     * @param children       子节点数组
     */
    private void addGenericRelationChildren(String relEntity, String filterField, Object filterId,
                                            String relatedIdField, String relatedEntity,
                                            JSONObject rootJson, JSONArray children) {
        // Link rows with a zero related id are excluded, and each remaining row's record is read
        // by id and skipped if it is gone. For example, for a DY root bill 500, an
        // eafc_bill_invoice row with bill 500 and invoice 700 from a manual source becomes child
        // 700 with pid 500 and tag 2.
        DynamicObjectCollection rels = QueryServiceHelper.query(
                relEntity,
                relatedIdField + ",eafc_source_system",
                new QFilter[]{
                        new QFilter(filterField, QCP.equals, filterId),
                        new QFilter(relatedIdField, QCP.not_equals, 0L)
                }
        );
        for (DynamicObject rel : rels) {
            Long relatedId = rel.getLong(relatedIdField);
            DynamicObject obj = QueryServiceHelper.queryOne(
                    relatedEntity,
                    "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.name,eafc_source_system,eafc_arcorg.id",
                    new QFilter[]{new QFilter("id", QCP.equals, relatedId)}
            );
            if (obj == null) {
                continue;
            }
            JSONObject node = new JSONObject();
            node.put("id", relatedId);
            node.put("pid", rootJson.get("id"));
            node.put("uid", UUID.randomUuid());
            node.put("puid", rootJson.get("uid"));
            node.put("title", String.format("%s_%s", obj.getString("eafc_file_code"), obj.getString("eafc_file_sign")));

            String type = obj.getString("eafc_business.eafc_businesstype");
            node.put("type", type);
            node.put("typeName", !StringUtil.equals(type, "13")
                    ? obj.getString("eafc_business.name")
                    : ResManager.loadKDString("回单", "VoucherMatchFormPlugin_1", "eafc-collect"));

            // tag: 1=非手工关联 2=手工关联
            node.put("tag", !FpyMatchRelateConfConstant.MANUAL_SOURCE.contains(rel.getString("eafc_source_system")) ? 1 : 2);
            children.add(node);
        }
    }

    /**
     * 单独业务类型保存匹配关系（DY/FP/HD通用）
     * 删除旧的手工关联，重新创建树中的关系
     *
     * @param businessType 业务类型
     */
    private void saveGenericMatch(String businessType) {
        // An empty or missing tree saves nothing and still reports success.
        JSONArray dataJson = JSON.parseArray(this.getView().getPageCache().get(DATA_JSON_CACHE));
        if (dataJson == null || dataJson.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "VoucherMatchFormPlugin_13", "eafc-collect"));
            return;
        }
        // Only the first root is saved; single-record trees are built with exactly one root.
        JSONObject rootJson = (JSONObject) dataJson.get(0);
        Object rootId = rootJson.get("id");
        String manual = ResManager.loadKDString("手工", "VoucherMatchFormPlugin_0", "eafc-collect");

        // 1. 删除旧的手工关联
        deleteGenericManualRelations(businessType, rootId);

        // 2. 构建新关联
        String rootEntity = getEntityByBusinessType(businessType);
        // Loaded for its uniqueid or serial_no, which fill the root side of each new link row.
        // When the record is gone, buildGenericRelation returns null and no rows are written.
        DynamicObject rootObj = BusinessDataServiceHelper.loadSingle(rootId, rootEntity);
        List<DynamicObject> saveList = Lists.newLinkedList();
        List<DynamicObject> behavoirList = new ArrayList<>();
        Set<String> existCheck = Sets.newHashSet();

        JSONArray children = rootJson.getJSONArray("children");
        if (CollectionUtils.isNotEmpty(children)) {
            for (Object child : children) {
                JSONObject node = (JSONObject) child;
                // Tag 1 links are not deleted above, so they are skipped here; a missing tag
                // counts as a link to write.
                if (node.get("tag") != null && node.get("tag").equals(1)) {
                    continue; // 已存在的非手工关联，跳过
                }
                String type = node.getString("type");
                Object childId = node.get("id");
                String childEntity = getEntityByNodeType(type);
                if (childEntity == null) {
                    continue;
                }
                // The key is root id, child id and type, e.g. "500_700_99", so a child listed
                // twice under the root is written once.
                if (!existCheck.add(rootId + "_" + childId + "_" + type)) {
                    continue;
                }
                DynamicObject childObj = BusinessDataServiceHelper.loadSingle(childId, childEntity);
                if (childObj == null) {
                    continue;
                }
                // Pairs with no link table, such as an invoice under an invoice root, give null
                // and are neither saved nor logged.
                DynamicObject relRecord = buildGenericRelation(businessType, type, rootObj, childObj, manual);
                if (relRecord != null) {
                    saveList.add(relRecord);
                    behavoirList.add(childObj);
                }
            }
        }

        // 3. 保存
        if (rootObj != null) {
            behavoirList.add(rootObj);
        }
        // Unlike the voucher path, no four-inspection, relation sync or status write-back follows
        // here.
        EafcUtil.save(saveList);
        if (!behavoirList.isEmpty()) {
            BehaviorSaveService.saveBehavior(behavoirList.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "VoucherMatchFormPlugin_13", "eafc-collect"));
    }

    /**
     * 删除通用关联的手工关联记录
     *
     * @param businessType 业务类型
     * @param rootId       root实体ID
     */
    private void deleteGenericManualRelations(String businessType, Object rootId) {
        // One manual-source filter is reused for each table. The root's id is matched in the
        // column for its own side, e.g. eafc_invoiceid for an FP root. Unknown types delete
        // nothing.
        QFilter manualFilter = new QFilter("eafc_source_system", "in", FpyMatchRelateConfConstant.MANUAL_SOURCE);
        if ("DY".equals(businessType)) {
            DeleteServiceHelper.delete("eafc_voucher_bill", new QFilter[]{new QFilter("eafc_billid", "=", rootId), manualFilter});
            DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[]{new QFilter("eafc_billid", "=", rootId), manualFilter});
            DeleteServiceHelper.delete("eafc_bill_bank_receipt", new QFilter[]{new QFilter("eafc_billid", "=", rootId), manualFilter});
        } else if ("FP".equals(businessType)) {
            DeleteServiceHelper.delete("eafc_voucher_invoice", new QFilter[]{new QFilter("eafc_invoiceid", "=", rootId), manualFilter});
            DeleteServiceHelper.delete("eafc_bill_invoice", new QFilter[]{new QFilter("eafc_invoiceid", "=", rootId), manualFilter});
        } else if ("HD".equals(businessType)) {
            DeleteServiceHelper.delete("eafc_voucher_bank_receipt", new QFilter[]{new QFilter("eafc_bankreceiptid", "=", rootId), manualFilter});
            DeleteServiceHelper.delete("eafc_bill_bank_receipt", new QFilter[]{new QFilter("eafc_bankreceiptid", "=", rootId), manualFilter});
        }
    }

    /**
     * 构建单条关联实体对象
     *
     * @param businessType 业务类型
     * @param childType    子节点类型（1=凭证 3=单据 99=发票 13=回单）
     * @param rootObj      root实体DO
     * @param childObj     子实体DO
     * @param manual       "手工"标记
     * @return 关联实体DynamicObject，不匹配则返回null
     */
    private DynamicObject buildGenericRelation(String businessType, String childType,
                                               DynamicObject rootObj, DynamicObject childObj, String manual) {
        // The root fills the columns for its own type and the child fills the others. For example,
        // an FP root invoice with a voucher child makes an eafc_voucher_invoice row holding the
        // voucher's id and uniqueid and the invoice's id and serial_no. Supported pairs are DY
        // with 1, 99 or 13, and FP or HD with 1 or 3.
        if (rootObj == null || childObj == null) {
            return null;
        }
        if ("DY".equals(businessType)) {
            // DY单据: root -> 子凭证、子发票、子回单
            if ("1".equals(childType)) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bill");
                r.set("eafc_voucherid", childObj.get("id"));
                r.set("eafc_voucher_no", childObj.get("eafc_uniqueid"));
                r.set("eafc_billid", rootObj.get("id"));
                r.set("eafc_bill_no", rootObj.get("eafc_uniqueid"));
                r.set("eafc_source_system", manual);
                return r;
            } else if ("99".equals(childType)) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                r.set("eafc_billid", rootObj.get("id"));
                r.set("eafc_textfield", rootObj.get("eafc_uniqueid"));
                r.set("eafc_invoiceid", childObj.get("id"));
                r.set("eafc_textfield1", childObj.get("serial_no"));
                r.set("eafc_source_system", manual);
                return r;
            } else if ("13".equals(childType)) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                r.set("eafc_billid", rootObj.get("id"));
                r.set("eafc_bill_no", rootObj.get("eafc_uniqueid"));
                r.set("eafc_bankreceiptid", childObj.get("id"));
                r.set("eafc_bankreceiptno", childObj.get("eafc_uniqueid"));
                r.set("eafc_source_system", manual);
                return r;
            }
        } else if ("FP".equals(businessType)) {
            // FP发票: root -> 子凭证、子单据
            if ("1".equals(childType)) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_invoice");
                r.set("eafc_voucherid", childObj.get("id"));
                r.set("eafc_voucherno", childObj.get("eafc_uniqueid"));
                r.set("eafc_invoiceid", rootObj.get("id"));
                r.set("eafc_invoice_serialno", rootObj.get("serial_no"));
                r.set("eafc_source_system", manual);
                return r;
            } else if ("3".equals(childType)) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eafc_bill_invoice");
                r.set("eafc_billid", childObj.get("id"));
                r.set("eafc_textfield", childObj.get("eafc_uniqueid"));
                r.set("eafc_invoiceid", rootObj.get("id"));
                r.set("eafc_textfield1", rootObj.get("serial_no"));
                r.set("eafc_source_system", manual);
                return r;
            }
        } else if ("HD".equals(businessType)) {
            // HD回单: root -> 子凭证、子单据
            if ("1".equals(childType)) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                r.set("eafc_voucherid", childObj.get("id"));
                r.set("eafc_voucher_no", childObj.get("eafc_uniqueid"));
                r.set("eafc_bankreceiptid", rootObj.get("id"));
                r.set("eafc_bankreceiptno", rootObj.get("eafc_uniqueid"));
                r.set("eafc_source_system", manual);
                return r;
            } else if ("3".equals(childType)) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject("eafc_bill_bank_receipt");
                r.set("eafc_billid", childObj.get("id"));
                r.set("eafc_bill_no", childObj.get("eafc_uniqueid"));
                r.set("eafc_bankreceiptid", rootObj.get("id"));
                r.set("eafc_bankreceiptno", rootObj.get("eafc_uniqueid"));
                r.set("eafc_source_system", manual);
                return r;
            }
        }
        return null;
    }

    /**
     * 获取业务类型对应的实体名称
     *
     * @param businessType 业务类型（PZ=凭证 DY=单据 FP=发票 HD=回单）
     * @return 实体标识；未知返回null
     */
    private String getEntityByBusinessType(String businessType) {
        // PZ is mapped as well, though buildGenericRelationTree and saveGenericMatch are reached
        // only with other types.
        if ("PZ".equals(businessType)) {
            return "eafc_voucher";
        } else if ("DY".equals(businessType)) {
            return "eafc_bill";
        } else if ("FP".equals(businessType)) {
            return "eafc_invoice";
        } else if ("HD".equals(businessType)) {
            return "eafc_bank_receipt";
        }
        return null;
    }

    /**
     * 根据树节点类型获取对应实体名称
     *
     * @param type 节点类型（1=凭证 3=单据 99=发票 13=回单）
     * @return 实体标识；未知返回null
     */
    private String getEntityByNodeType(String type) {
        // The codes are those the tree carries from eafc_business.eafc_businesstype. Any other
        // code yields null, and saveGenericMatch skips that child.
        if ("1".equals(type)) {
            return "eafc_voucher";
        } else if ("3".equals(type)) {
            return "eafc_bill";
        } else if ("13".equals(type)) {
            return "eafc_bank_receipt";
        } else if ("99".equals(type)) {
            return "eafc_invoice";
        }
        return null;
    }
}
