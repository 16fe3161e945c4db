/*
 * Drives the file catalogue list for base bills. A toolbar item sends the selected ids to the
 * eafc_rs_process form, but only when every selected bill is in data status "5". Unless the list
 * was opened with a volumeId parameter, setFilter limits rows to business types of category "PZ"
 * and to data status "5" or "6". Hyperlinks on a row open either its shelf location form or a
 * read-only voucher details tab.
 */
package kd.eafc.collect.formplugin.catalogue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.service.OpenCommonFormService;
import kd.eafc.common.service.impl.OpenCommonFormServiceImpl;

import org.apache.commons.lang3.StringUtils;

public class FileCatalogueListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(FileCatalogueListPlugin.class);
    /**
     * Key of the toolbar item that starts the process form; itemClick compares it with the clicked
     * item key.
     */
    private static String KEY_MBAR = "eafc_baritemap";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(KEY_MBAR, evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据！", "FileCatalogueListPlugin_0", "eafc-collect", new Object[0]));
                return;
            }
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

            // One selected bill whose status is not "5" blocks the whole action, and no form is
            // opened.
            if (ORM.create().exists("eafc_base_bill", new QFilter("id", "in", ids)
                    .and("eafc_data_stauts", "!=", "5").toArray())) {
                getView().showErrorNotification(ResManager.loadKDString("存在不是编目状态的文件",
                        "FileCatalogueListPlugin_1", "eafc-collect", new Object[0]));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            // The process form receives the selected primary keys under the "IDS" custom
            // parameter.
            fsp.setCustomParam("IDS", ids);
            fsp.setFormId("eafc_rs_process");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setShowTitle(true);
            getView().showForm(fsp);
            getView().sendFormAction(getView().getParentView());

        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A list opened with a volumeId parameter skips the business type and status filters
        // below.
        if (null != customParams.get("volumeId")) {
            return;
        }
        // Selects business types with radio value "2", category code "PZ" and the in-use flag "1".
        QFilter qFilter = new QFilter("eafc_radiogroupfield", "=", "2")
                .and("eafc_fcategory_code", "=", "PZ")
                .and("eafc_fuseing", "=", "1");
        // 查询业务类型
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_business_type",
                "id", qFilter.toArray());
        if (dynamicObjects.length > 0) {
            // Limits rows to those business types, and then to data status "5" or "6".
            e.addCustomQFilter(new QFilter( "eafc_business", "in", Arrays.stream(dynamicObjects).map(o->o.get("id")).toArray()));
            // 业务类型存在时 按业务类型及数据状态过滤
            e.addCustomQFilter(new QFilter("eafc_data_stauts", "in", Arrays.asList("5", "6")));
        } else {
            // Rather than leaving the list unfiltered when no business type matches, restricts it
            // to id 0.
            e.addCustomQFilter(new QFilter("id", "=", 0L));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling, so only the cases below act on the click.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // Takes the clicked row from the list's current rows by the row index of the event.
        ListSelectedRow listSelectedRow = billList.getCurrentListAllRowCollection().get(args.getRowIndex());
        switch (fieldName) {
            case "eafc_shelf_location_obj_name":
                DynamicObject eafcArchiveBox = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "eafc_base_bill");
                DynamicObject eafcShelfLocationObj = eafcArchiveBox.getDynamicObject("eafc_shelf_location_obj");
                // A bill without a shelf location opens nothing.
                if (eafcShelfLocationObj == null) {
                    return;
                }
                OpenCommonFormService openCommonFormService = new OpenCommonFormServiceImpl();
                openCommonFormService.openShelfLocationForm(this, eafcArchiveBox);
                break;
            case "eafc_file_code":
                // 借阅人，用于水印
                Object borrowUserId = getView().getFormShowParameter().getCustomParam("BORROW_USER_ID");
                RequestContext.get();
                //直接弹出
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId("eafc_voucher_details");
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.VIEW);
                // The borrower id is forwarded as the watermark user only when the list was opened
                // with one.
                if (borrowUserId != null) {
                    billShowParameter.setCustomParam("PARAM_WATERMASK_USER",borrowUserId);
                }
                // The voucher details form expects the voucher id wrapped in a one-element list.
                billShowParameter.setCustomParam("voucherId", Collections.singletonList(listSelectedRow.getPrimaryKeyValue()));
                getView().showForm(billShowParameter);
                break;
            default:
                break;
        }

    }

}
