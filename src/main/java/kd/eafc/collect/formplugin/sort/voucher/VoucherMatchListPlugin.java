/*
 * Runs as a list embedded in a parent matching form: it shows records of the listed entity that
 * can be attached to the node selected in the parent's tree, and attaches them on the "addmatch"
 * operation. The parent's page cache holds the tree as JSON under "data_json_cache" and the
 * selected node's uid under "current_node_cache", and the parent's model holds the "fpy_overorg"
 * and "eafc_matched" switches. setFilter narrows the list by organization and data status, then
 * includes or excludes the ids already under the selected node. afterDoOperation adds the chosen
 * record under every node with the same id and type, writes the tree back, redraws the parent's
 * tree control and refreshes the list. It relies on setFilter having stored the entity name in
 * this page's cache first.
 */
package kd.eafc.collect.formplugin.sort.voucher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.interfaces.IHasPermControl;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 档案添加列表插件
 *
 */
public class VoucherMatchListPlugin extends AbstractListPlugin {

    /**
     * Data status values removed from the status field's choices in the list filter panel;
     * setFilter separately limits rows to VAR_12 and VAR_3, so these statuses are never offered as
     * filter choices.
     */
    private static final Set<String> HIDDEN_DATA_STATUS_VALUES = new HashSet<>(Arrays.asList(
            EafcBaseBillConstant.DataStauts.VAR_1.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_2.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_4.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_5.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_9.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_11.getValue()
    ));

    /**
     * Applies only to the "eafc_data_stauts" field; every other field keeps its full list of
     * comparison items.
     */
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        if ("eafc_data_stauts".equals(args.getListFieldKey())) {
            args.getComboItems().removeIf(item ->
                    HIDDEN_DATA_STATUS_VALUES.contains(item.getValue())
            );
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The listed entity is kept under "entityName", where this list and the match form read it.
        getView().getPageCache().put("entityName", getEntityId());
        // This reads back the value written on the line above, so it always equals getEntityId()
        // at this point.
        String entityName = getView().getPageCache().get("entityName");

        // When cross-org is off, rows are limited to the one organization id the parent keeps in
        // its cache; when on, to every organization the current user has permission for.
        boolean overOrg = (Boolean) getView().getParentView().getModel().getValue("fpy_overorg");

        if (!overOrg) {
            e.addCustomQFilter(new QFilter("eafc_arcorg.id", "=", EafcUtil.parseLong(getView().getParentView().getPageCache().get("page_id_cache_org"))));
        } else {
            e.addCustomQFilter(new QFilter("eafc_arcorg.id", "in", getCurrentUserAcrOrgList(this.getPageCache(), this.getView())));
        }
        // Only rows in status VAR_12 or VAR_3 are listed, whatever the other filters are.
        e.addCustomQFilter(new QFilter("eafc_data_stauts", "in",
                new String[]{EafcBaseBillConstant.DataStauts.VAR_12.getValue(), EafcBaseBillConstant.DataStauts.VAR_3.getValue()}));

        // 获取json数据来过滤 已匹配的或未匹配的
        JSONArray dataJson = JSON.parseArray(getView().getParentView().getPageCache().get("data_json_cache"));

        // Filled by getMatchedIdListByNode with the ids of records of this business type that
        // already hang directly under the selected node.
        List<Object> idList = Lists.newArrayList();

        // The business type is looked up by the entity name kept in this page's cache under
        // "entityName".
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_business_type",
                "id,eafc_businesstype", new QFilter[]{new QFilter("eafc_billid", "=", entityName)});


        // The uid of the node selected in the parent's tree; getMatchedIdListByNode looks this uid
        // up in the tree.
        String currentNode = getView().getParentView().getPageCache().get("current_node_cache");

        getMatchedIdListByNode(dataJson, idList, dynamicObject.getString("eafc_businesstype"), currentNode);

        // In unmatched mode, records already under the node are excluded; in matched mode, only
        // those records are shown.
        boolean matched = (Boolean) getView().getParentView().getModel().getValue("eafc_matched");

        if (!matched) {
            if (idList.size() > 0) {
                // With an empty list no exclusion is added, so every row passing the earlier
                // filters is shown.
                e.addCustomQFilter(new QFilter("id", "not in", idList));
            }
        } else {
            if (idList.size() > 0) {
                e.addCustomQFilter(new QFilter("id", "in", idList));
            } else {
                // No row has id 0, so in matched mode with nothing attached the list comes out
                // empty instead of unfiltered; for example, a node with no children of this type
                // shows zero rows.
                e.addCustomQFilter(new QFilter("id", "=", 0L));
            }
        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // Only operation-column cells are changed; other formatted values pass through untouched.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                // In matched mode every row is already under the node, so the per-row "addmatch"
                // action is hidden.
                if ("addmatch".equalsIgnoreCase(operationColItem.getOperationKey()) && (Boolean) getView().getParentView().getModel().getValue("eafc_matched")) {
                    operationColItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case "addmatch":

                // 获取选择的树节点
                String currentNode = getView().getParentView().getPageCache().get("current_node_cache");
                // Without a selected node there is nowhere to attach the record; sendFormAction
                // pushes the tip to the parent, whose view would otherwise not reach the client
                // from this plugin.
                if (StringUtil.isEmpty(currentNode)) {
                    getView().getParentView().showTipNotification(ResManager.loadKDString("请选择左侧要添加的树节点", "VoucherMatchListPlugin_0", "eafc-collect"));
                    getView().sendFormAction(getView().getParentView());
                    return;
                }

                // 获取树节点的数据
                JSONArray dataJson = JSON.parseArray(getView().getParentView().getPageCache().get("data_json_cache"));

                // Returns an empty JSONObject when no node has the selected uid.
                JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);

                // Nothing is added when the operation reported no successful key.
                List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
                if (CollectionUtils.isEmpty(successPkIds)) {
                    return;
                }

                // Reads the record from the entity named under "entityName", which setFilter
                // stored in this page's cache, so the list must have been filtered before this
                // runs.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(getView().getPageCache().get("entityName"),
                        "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_arcorg,eafc_business.eafc_businessname", new QFilter[]{new QFilter("id", "=", successPkIds.get(0))});

                JSONObject jsonObject = new JSONObject();
                // Only the first successful primary key is added.
                jsonObject.put("id", successPkIds.get(0));
                jsonObject.put("pid", currentNodeJson.get("id"));
                // The title joins code and sign with an underscore; for example, code "A01" and
                // sign "S9" give "A01_S9".
                jsonObject.put("title", String.format("%s_%s", dynamicObject.getString("eafc_file_code"), dynamicObject.getString("eafc_file_sign")));
                jsonObject.put("type", dynamicObject.getString("eafc_business.eafc_businesstype"));
                // Business type "13" gets the fixed localized label VoucherMatchListPlugin_1
                // instead of the business name; the same rule is used for invoices below.
                jsonObject.put("typeName", !StringUtil.equals(dynamicObject.getString("eafc_business.eafc_businesstype"), "13") ? dynamicObject.getString("eafc_business.eafc_businessname") : ResManager.loadKDString("回单", "VoucherMatchListPlugin_1", "eafc-collect"));
                // The added record itself gets tag 3; its invoices get tag 1 or 2.
                jsonObject.put("tag", Integer.valueOf(3));

                // 若添加的是单据，则查询单据对应的发票，且添加到明细里

                if (StringUtil.equals(getView().getPageCache().get("entityName"), "eafc_bill")) {
                    // Each link row points at one invoice, which is then queried on its own; links
                    // whose invoice is not found are skipped.
                    DynamicObjectCollection billInvoices = QueryServiceHelper.query("eafc_bill_invoice", "id,eafc_invoiceid,eafc_source_system", new QFilter[]{new QFilter("eafc_billid", "=", successPkIds.get(0))});
                    JSONArray children = new JSONArray();


                    for (DynamicObject billInvoice : billInvoices) {
                        QFilter[] invoiceFilter = {new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))};
                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice",
                                "id,eafc_file_sign,eafc_file_code,eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system", invoiceFilter);
                        if (invoiceObj == null) {
                            continue;
                        }

                        JSONObject invoiceJson = new JSONObject();
                        invoiceJson.put("id", invoiceObj.get("id"));
                        invoiceJson.put("pid", jsonObject.get("id"));
                        // Each invoice gets a fresh uid so it can be told apart from other nodes
                        // that share its id.
                        invoiceJson.put("uid", UUID.randomUuid());
                        invoiceJson.put("puid", jsonObject.get("uid"));
                        invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"), invoiceObj.getString("eafc_file_sign")));
                        invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));
                        invoiceJson.put("typeName", !StringUtil.equals(invoiceObj.getString("eafc_business.eafc_businesstype"), "13") ? invoiceObj.getString("eafc_business.eafc_businessname") : ResManager.loadKDString("回单", "VoucherMatchListPlugin_1", "eafc-collect"));
                        // Tag 2 when the link's source system equals the localized "manual" text
                        // VoucherMatchListPlugin_2, otherwise tag 1.
                        invoiceJson.put("tag", Integer.valueOf(!StringUtil.equals(billInvoice.getString("eafc_source_system"), ResManager.loadKDString("手工", "VoucherMatchListPlugin_2", "eafc-collect")) ? 1 : 2));

                        children.add(invoiceJson);

                    }
                    jsonObject.put("children", children);
                }

                // Collects every node in the tree with the selected node's id and type, including
                // the selected node itself, so the record is added wherever that node appears.
                List<JSONObject> sameNodes = Lists.newArrayList();

                getSameNodeJson(dataJson, currentNodeJson, sameNodes);

                for (JSONObject node : sameNodes) {

                    // Nodes without a children array get an empty one so the copy can be appended.
                    if (node.getJSONArray("children") == null) {
                        node.put("children", new JSONArray());
                    }
                    // Each target node gets its own copy with a new uid and a puid pointing at
                    // that node.
                    JSONObject jsonObject1 = jsonObject.clone();
                    jsonObject1.put("uid", UUID.randomUuid());
                    jsonObject1.put("puid", node.get("uid"));
                    // each copy's invoice children point at that copy (their puid was copied before any uid was set)
                    if (jsonObject1.getJSONArray("children") != null) {
                        // Re-parsing the children's JSON gives each copy its own invoice objects,
                        // so setting puid on one copy's invoices leaves the other copies' invoices
                        // unchanged.
                        JSONArray copies = JSON.parseArray(jsonObject1.getJSONArray("children").toJSONString());
                        copies.forEach(child -> ((JSONObject) child).put("puid", jsonObject1.get("uid")));
                        jsonObject1.put("children", copies);
                    }
                    node.getJSONArray("children").add(jsonObject1);
                }

                // Writing the tree back to the parent's cache is what lets the next setFilter see
                // the new id under the node.
                getView().getParentView().getPageCache().put("data_json_cache", dataJson.toJSONString());

                // The tree is redrawn with the same node still selected.
                sendDataToCustom(dataJson, currentNode);

                // 刷新列表
                BillList billlistap = getView().getControl("billlistap");
                // The refresh runs setFilter again, so in unmatched mode the record just added
                // drops out of the list.
                billlistap.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Depth-first search by uid through nodes and their children. It returns the first match, or
     * an empty JSONObject when none is found; callers tell the two apart by size.
     */
    private JSONObject getCurrentNodeJson(JSONArray dataJson, String currentNode) {
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode, jsonObject.getString("uid"))) {
                return jsonObject;
            } else if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                // 判断子节点是否有现在的选择节点
                JSONObject currentNodeJson = getCurrentNodeJson(jsonObject.getJSONArray("children"), currentNode);
                if (currentNodeJson.size() != 0) {
                    return currentNodeJson;
                }
            }

        }
        return new JSONObject();
    }

    /**
     * Walks the whole tree and keeps recursing into children even after a match, so nested
     * duplicates of the node are found too.
     */
    private void getSameNodeJson(JSONArray dataJson, JSONObject currentNode, List<JSONObject> nodes) {
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode.getString("id"), jsonObject.getString("id")) && StringUtil.equals(currentNode.getString("type"), jsonObject.getString("type"))) {
                nodes.add(jsonObject);
            }

            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                getSameNodeJson(jsonObject.getJSONArray("children"), currentNode, nodes);
            }

        }
    }

    /**
     * Sends the tree to the parent's custom control with the given uid selected and no nodes
     * collapsed, then pushes the parent's pending actions to the client.
     */
    private void sendDataToCustom(Object data, String selectedUid) {
        CustomControl customControl = getView().getParentView().getControl("eafc_customcontrolap");
        JSONObject treeData = new JSONObject();
        treeData.put("treeData", data);
        treeData.put("selectedUid", selectedUid);
        treeData.put("collapseUids", new JSONArray());

        customControl.setData(treeData);

        getView().sendFormAction(getView().getParentView());
    }

    /**
     * Looks only at the direct children of the node with the given uid and collects the ids of
     * those whose type equals businessType; grandchildren are ignored.
     */
    private void getMatchedIdListByNode(JSONArray data, List<Object> idList, String businessType, String node) {
        JSONObject currentNodeJson = getCurrentNodeJson(data, node);
        if (null != currentNodeJson && CollectionUtils.isNotEmpty(currentNodeJson.getJSONArray("children"))) {
            JSONArray children = currentNodeJson.getJSONArray("children");
            for (Object child : children) {
                JSONObject childJsonObject = (JSONObject) child;
                if (StringUtil.equals(businessType, childJsonObject.getString("type"))) {
                    idList.add(childJsonObject.getLong("id"));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only delegates to the base class.
        super.afterBindData(e);
    }

    private List<Long> getCurrentUserAcrOrgList(IPageCache pageCache, IFormView view) {

        // The anonymous IHasPermControl works out the permitted organizations from the form's app
        // id, this list's entity id and a fixed permission item id; PermCollection.getInstance is
        // given the page cache along with it.
        PermCollection cachePermCollection = PermCollection.getInstance(pageCache, new IHasPermControl() {
            @Override
            public HasEafcPermOrgResult getHasEafcPermOrgResult() {
                String appId = view.getFormShowParameter().getAppId();
                return PageUtils.hasPermOrgIds(appId, VoucherMatchListPlugin.this.getEntityId(), "47150e89000000ac");
            }
        }, false);
        HasEafcPermOrgResult permOrgResult = cachePermCollection.getPermOrgResult();
        return permOrgResult.getHasPermOrgs();
    }

    /**
     * Uses the entity id of the "billlistap" list and falls back to its entity type's name when
     * that id is blank.
     */
    private String getEntityId() {
        BillList billList = getView().getControl("billlistap");
        String entityId = billList.getEntityId();

        if (StringUtil.isBlank(entityId)) {
            entityId = billList.getEntityType().getName();
        }
        return entityId;
    }

}
