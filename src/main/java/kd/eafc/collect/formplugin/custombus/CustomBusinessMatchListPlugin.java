/*
 * List plugin on a custom business list opened inside a parent page that holds a business
 * directory tree. That tree lives as JSON under "data_json_cache" in the parent's page cache, and
 * the selected node's uid under "current_node_cache". setFilter narrows the list by the business
 * number parameter, the parent's org and book type, and two data statuses. It then includes or
 * excludes records already matched under the selected node, depending on the parent's eafc_matched
 * value. The addmatch operation builds a tree node for the chosen record, with linked invoices as
 * children when the entity is eafc_bill, and attaches a copy under every node sharing the selected
 * node's id and type. It then writes the tree back to the parent cache, pushes it to the parent's
 * custom control and refreshes the list. packageData hides the addmatch action in matched mode.
 */
package kd.eafc.collect.formplugin.custombus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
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
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 自定义业务目录列表，匹配归档目录时使用
 */
public class CustomBusinessMatchListPlugin extends AbstractListPlugin {
    /**
     * Status values removed from the filter options of the eafc_data_stauts column.
     */
    private static final Set<String> HIDDEN_DATA_STATUS_VALUES = new HashSet<>(Arrays.asList(
            EafcBaseBillConstant.DataStauts.VAR_1.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_2.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_4.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_5.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_9.getValue(),
            EafcBaseBillConstant.DataStauts.VAR_11.getValue()
    ));

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Only the eafc_data_stauts column has its compare combo items trimmed; other columns keep
        // theirs.
        if (!"eafc_data_stauts".equals(args.getListFieldKey()))
            return;
        // 审批状态
        args.getComboItems().removeIf(item -> HIDDEN_DATA_STATUS_VALUES.contains(item.getValue()));
    }

    /**
     * 设置过滤条件
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // the entity the list matches, read back when a row is added to the tree
        getView().getPageCache().put("entityName", ((BillList) getView().getControl("billlistap")).getEntityId());
        FormShowParameter parameter = getView().getFormShowParameter();
        // The business number drives both the list filter and the business type lookup below.
        String businessNum = (String) parameter.getCustomParam("CUS_TYPE_BUSINESS_NUM");
        //业务类型参数
        e.addCustomQFilter(new QFilter("eafc_business.number", "=", businessNum));
        //归档组织、账簿类型过滤条件
        e.addCustomQFilter(new QFilter("eafc_arcorg.id", "=", EafcUtil.parseLong(getView().getParentView().getPageCache().get("page_id_cache_org"))));
        e.addCustomQFilter(new QFilter("eafc_book_type.id", "=", EafcUtil.parseLong(getView().getParentView().getPageCache().get("page_id_cache_booktype"))));
        // Only records in status VAR_12 or VAR_3 are listed.
        e.addCustomQFilter(new QFilter("eafc_data_stauts","in", new String[]{
                EafcBaseBillConstant.DataStauts.VAR_12.getValue(),
                EafcBaseBillConstant.DataStauts.VAR_3.getValue(),
        }));

        String cache = getView().getParentView().getPageCache().get("data_json_cache");

        // The whole tree is parsed from the parent cache on every filter pass.
        JSONArray dataJson = JSON.parseArray(cache);

        List<Object> idList = Lists.newArrayList();

        // The eafc_businesstype code of this business is what matched tree children carry in their
        // "type" field.
        DynamicObject dynamicObject =
                QueryServiceHelper.queryOne("eafc_business_type", "id,eafc_businesstype",
                        new QFilter[]{new QFilter("number","=",businessNum)});

        String currentNode = getView().getParentView().getPageCache().get("current_node_cache");

        // Gathers the ids of the selected node's direct children whose type equals that code.
        getMatchedIdListByNode(dataJson, idList, dynamicObject.getString("eafc_businesstype"), currentNode);

        // eafc_matched picks the mode: unmatched excludes the gathered ids and matched shows only
        // them; e.g. gathered ids 5 and 7 give "not in (5,7)" or "in (5,7)".
        boolean matched = (boolean) getView().getParentView().getModel().getValue("eafc_matched");
        if (!matched) {
            if (idList.size() > 0){
                e.addCustomQFilter(new QFilter("id", "not in", idList));
            }
        } else {
            if (idList.size() > 0){
                e.addCustomQFilter(new QFilter("id", "in", idList));
            } else {
                // With nothing matched, the matched mode filters on id 0, which keeps only rows
                // whose id is 0.
                e.addCustomQFilter(new QFilter("id", "=", 0L));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only the operation column's items are adjusted.
        if(e.getSource() instanceof ListOperationColumnDesc){
            List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
            for(OperationColItem operationColItem : operationColItems){
               //判断是否为当前操作项，是则设置可见与不可见
                if("addmatch".equalsIgnoreCase(operationColItem.getOperationKey())){
                    // In matched mode the addmatch action is hidden on every row; otherwise its
                    // visibility is left as packaged.
                    if ((boolean) getView().getParentView().getModel().getValue("eafc_matched")) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        switch (opKey) {
            case "addmatch":
                // 添加至的节点id
                String currentNode = getView().getParentView().getPageCache().get("current_node_cache");
                // Without a selected node nothing is added; the tip is shown on the parent and
                // sendFormAction pushes it there.
                if (StringUtil.isEmpty(currentNode)) {
                    getView().getParentView().showTipNotification(ResManager.loadKDString("请选择左侧要添加的树节点", "CustomBusinessMatchListPlugin_0", "eafc-collect", new Object[0]));
                    getView().sendFormAction(this.getView().getParentView());
                    return;
                }

                JSONArray dataJson = JSON.parseArray(this.getView().getParentView().getPageCache().get("data_json_cache"));
                // getCurrentNodeJson gives an empty JSONObject when no node has that uid.
                JSONObject currentNodeJson = getCurrentNodeJson(dataJson, currentNode);

                // 添加的新数据就是选中项
                List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
                // If the operation succeeded for no rows, the tree is left unchanged.
                if (CollectionUtils.isEmpty(successPkIds)) {
                    return;
                }
                // The entity name comes from this page's cache under "entityName". Only the first
                // successful pk is added to the tree.
                DynamicObject dynamicObject = QueryServiceHelper
                        .queryOne(getView().getPageCache().get("entityName"), "id,eafc_file_sign,eafc_file_code," +
                                "eafc_business.eafc_businesstype,eafc_arcorg,eafc_business.eafc_businessname",
                                new QFilter[]{new QFilter("id", "=", successPkIds.get(0))});

                // The new node's pid is the selected node's id and its title joins file code and
                // sign, e.g. code "A01" and sign "S" give "A01_S".
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", successPkIds.get(0));
                jsonObject.put("pid", currentNodeJson.get("id"));
                jsonObject.put("title", String.format("%s_%s", dynamicObject.getString("eafc_file_code"),
                        dynamicObject.getString("eafc_file_sign")));

                jsonObject.put("type", dynamicObject.getString("eafc_business.eafc_businesstype"));
                // For business type "13" the localized "回单" label replaces the business name.
                jsonObject.put("typeName", !StringUtil.equals(dynamicObject.getString("eafc_business.eafc_businesstype"),
                        "13") ? dynamicObject.getString("eafc_business.eafc_businessname") : ResManager.loadKDString("回单", "CustomBusinessMatchListPlugin_1", "eafc-collect", new Object[0]));
                // Tag 3 marks the added business record; invoice children get 1 or 2 below.
                jsonObject.put("tag", 3);

                // 业务为单据时， 将“单据关联发票”保存到业务目录树中
                if (StringUtil.equals(getView().getPageCache().get("entityName"), "eafc_bill")) {

                    // Invoices linked to the bill are found through eafc_bill_invoice rows whose
                    // eafc_billid is the added pk.
                    DynamicObjectCollection billInvoices =
                            QueryServiceHelper.query("eafc_bill_invoice", "id,eafc_invoiceid,eafc_source_system",
                            new QFilter[]{new QFilter("eafc_billid", "=", successPkIds.get(0))});
                    JSONArray children = new JSONArray();

                    for (DynamicObject billInvoice : billInvoices) {
                        // 构建发票业务
                        QFilter[] invoiceFilter = {new QFilter("id", "=", billInvoice.get("eafc_invoiceid"))};
                        // Each invoice record is queried separately by the invoice id stored on
                        // its link row.
                        DynamicObject invoiceObj = QueryServiceHelper.queryOne("eafc_invoice",
                                "id,eafc_file_sign,eafc_file_code," +
                                "eafc_business.eafc_businesstype,eafc_business.eafc_businessname,eafc_source_system",
                                invoiceFilter);

                        JSONObject invoiceJson = new JSONObject();
                        invoiceJson.put("id", invoiceObj.get("id"));
                        invoiceJson.put("pid", jsonObject.get("id"));
                        invoiceJson.put("uid", UUID.randomUuid());
                        // jsonObject has no uid yet at this point; each copy below sets its
                        // children's puid again.
                        invoiceJson.put("puid", jsonObject.get("uid"));
                        invoiceJson.put("title", String.format("%s_%s", invoiceObj.getString("eafc_file_code"),
                                invoiceObj.getString("eafc_file_sign")));

                        invoiceJson.put("type", invoiceObj.getString("eafc_business.eafc_businesstype"));
                        invoiceJson.put("typeName", !StringUtil.equals(invoiceObj.getString("eafc_business.eafc_businesstype"),
                                "13") ? invoiceObj.getString("eafc_business.eafc_businessname") : ResManager.loadKDString("回单", "CustomBusinessMatchListPlugin_1", "eafc-collect", new Object[0]));
                        // Tag 2 when the link's source system equals the localized "手工" text, 1
                        // otherwise.
                        invoiceJson.put("tag", !StringUtil.equals(billInvoice.getString("eafc_source_system"),
                                ResManager.loadKDString("手工", "CustomBusinessMatchListPlugin_2", "eafc-collect", new Object[0])) ? 1 : 2);
                        children.add(invoiceJson);
                    }
                    jsonObject.put("children", children);
                }

                // 查询与当前节点id与type相同的节点，并同步添加子节点
                List<JSONObject> sameNodes = Lists.newArrayList();
                // Collects every node at any depth with the same id and type as the selected one,
                // the selected node included.
                getSameNodeJson(dataJson, currentNodeJson, sameNodes);

                for (JSONObject node : sameNodes) {
                    // Creates the children array on nodes that have none, so the add below has a
                    // list to append to.
                    if (node.getJSONArray("children") == null) {
                        node.put("children", new JSONArray());
                    }
                    // A JSON round trip makes a separate copy per target node, so uid and puid
                    // changes on one copy do not reach the others.
                    JSONObject jsonObject1 = JSON.parseObject(jsonObject.toJSONString());
                    // Each copy gets a fresh uid, and its puid points at the node it is attached
                    // to; the copy's invoice children hang under the copy.
                    jsonObject1.put("uid", UUID.randomUuid());
                    Optional.ofNullable(jsonObject1.getJSONArray("children")).ifPresent(copies -> copies.forEach(child ->
                            ((JSONObject) child).fluentPut("uid", UUID.randomUuid()).put("puid", jsonObject1.get("uid"))));
                    jsonObject1.put("puid", node.get("uid"));
                    node.getJSONArray("children").add(jsonObject1);
                }

                // 添加数据后，刷新树，并向父页面传递数据
                getView().getParentView().getPageCache().put("data_json_cache", dataJson.toJSONString());

                // The selected node stays selected after the tree is redrawn.
                this.sendDataToCustom(dataJson, currentNode);

                BillList billlistap = (BillList)getView().getControl("billlistap");
                // Refreshing the list runs the filter again against the updated tree cache.
                billlistap.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * 根据uid查询当前操作的节点
     *
     * @param dataJson
     * @param currentNode
     * @return
     */
    private JSONObject getCurrentNodeJson(JSONArray dataJson, String currentNode) {
        // Depth-first search in document order: each node's uid is checked before its children,
        // and the first match is returned; e.g. in [A{children:[B]}] a search for B checks A, then
        // recurses and returns B.
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            if (StringUtil.equals(currentNode, jsonObject.getString("uid"))) {
                return jsonObject;
            }
            if (CollectionUtils.isNotEmpty(jsonObject.getJSONArray("children"))) {
                JSONObject currentNodeJson = getCurrentNodeJson(jsonObject.getJSONArray("children"), currentNode);
                // An empty result from a subtree means no match there, so the scan goes on to the
                // next sibling.
                if (currentNodeJson.size() != 0) {
                    return currentNodeJson;
                }
            }
        }
        // An empty JSONObject rather than null signals "not found".
        return new JSONObject();
    }

    /**
     * 获取与当前操作节点id、type相同的节点列表
     *
     * @param dataJson
     * @param currentNode
     * @param nodes
     */
    private void getSameNodeJson(JSONArray dataJson, JSONObject currentNode, List<JSONObject> nodes) {
        for (Object object : dataJson) {
            JSONObject jsonObject = (JSONObject) object;
            // Nodes match when both id and type are equal as strings; the whole tree is walked, so
            // matches are appended in document order.
            if (StringUtil.equals(currentNode.getString("id"), jsonObject.getString("id"))
                    && StringUtil.equals(currentNode.getString("type"), jsonObject.getString("type"))) {
                nodes.add(jsonObject);
            }
            if (CollectionUtils.isEmpty(jsonObject.getJSONArray("children"))) {
                continue;
            }
            // Recurses into each non-empty children array so nested copies are found too.
            getSameNodeJson(jsonObject.getJSONArray("children"), currentNode, nodes);
        }
    }

    /**
     * 向父页面传递数据并刷新页面
     * @param data 要传递的数据
     * @param selectedUid 要设置选中的节点id
     */
    private void sendDataToCustom(Object data, String selectedUid) {
        CustomControl customControl = getView().getParentView().getControl("eafc_customcontrolap");
        // The parent's custom control receives the tree, the uid to select and an empty collapse
        // list.
        JSONObject treeData = new JSONObject();
        treeData.put("treeData", data);
        treeData.put("selectedUid", selectedUid);
        treeData.put("collapseUids", new JSONArray());
        customControl.setData(treeData);
        // Sends the control update to the parent view.
        getView().sendFormAction(this.getView().getParentView());
    }


    /**
     * 根据当前节点，查询树型结构的当前节点子节点已匹配的业务id
     *
     * @param data
     * @param idList
     * @param businessType
     * @param node
     */
    private void getMatchedIdListByNode(JSONArray data, List<Object> idList, String businessType, String node) {
        // Only direct children of the node are checked, so grandchildren such as a bill's invoice
        // children are never gathered.
        JSONObject currentNodeJson = getCurrentNodeJson(data, node);
        if (null != currentNodeJson) {
            if (CollectionUtils.isNotEmpty(currentNodeJson.getJSONArray("children"))) {
                JSONArray children = currentNodeJson.getJSONArray("children");
                for (Object child : children) {
                    JSONObject childJsonObject = (JSONObject) child;
                    // Children of other business types are skipped, so records of another type
                    // under the same node do not affect this list.
                    if (StringUtil.equals(businessType, childJsonObject.getString("type"))) {
                        idList.add(childJsonObject.getLong("id"));
                    }
                }
            }
        }
    }
}
