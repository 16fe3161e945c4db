/*
 * Drives a voucher list page built on AbstractPreListPlugin. It registers the show and hide
 * toolbar items for click events, fixes the list's sort order, and supplies two lists of field
 * keys through overridden hooks. Clicks on show and hide call the inherited switchColumn and
 * record the choice in the page cache under VISIBLE_KEY, which filterContainerInit later reads
 * back. The relation item opens a separate relation form, but only when exactly one voucher row is
 * selected.
 */
package kd.eafc.collect.formplugin.pre.list;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;

import org.apache.commons.lang3.StringUtils;

public class VoucherPreListPlugin extends AbstractPreListPlugin {

    /**
     * Page-cache key under which the show and hide items store their last choice as a numeric
     * string.
     */
    private static final String VISIBLE_KEY = "visible";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers these two item keys so that their clicks are delivered to itemClick below.
        this.addItemClickListeners("eafc_show_item", "eafc_hide_item");
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Runs after super.setFilter, so this ordering is the one that applies. Rows group by
        // archive org with the newest period first, then sort ascending by voucher type, prefix
        // and sequence.
        e.setOrderBy("eafc_arcorg,eafc_period desc,eafc_voucher_type,eafc_voucher_prefix,eafc_voucher_seq");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "eafc_switch":
                // The show item is made visible only when the cached "show_or_hide" entry equals
                // "63". A missing entry compares as not equal and hides it.
                String showOrHide = this.getPageCache().get("show_or_hide");
                Boolean visible = StringUtils.equals(showOrHide, "63");
                this.getView().setVisible(visible,"eafc_show_item");
                break;
            case "bar_refresh":
                break;
            case "eafc_show_item":
                // Passes 0 with true to the inherited switchColumn, then caches "63" under
                // VISIBLE_KEY. The hide branch mirrors this with the two values swapped.
                switchColumn(0, true);
                this.getPageCache().put(VISIBLE_KEY, "63");
                break;
            case "eafc_hide_item":
                switchColumn(63, true);
                this.getPageCache().put(VISIBLE_KEY, "0");
                break;
            case "check_relation":
                // 此处判断，获取选中行的个数。
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // 判断是否选中行。
                if (selectedRows == null || selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据","VoucherPreListPlugin_0",
                            "eafc-collect", new Object[0]));
                    return;
                }
                // 判断是否选中多行。
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据查看关系", "VoucherPreListPlugin_1",
                            "eafc-collect", new Object[0]));
                    return;
                }
                // 执行到这里，证明只有一行，此处获取选中行的主键。
                Object pkId = selectedRows.get(0).getPrimaryKeyValue();
                // Opens the relation form in a new main tab. The key is passed as a string, so a
                // numeric id of 123 arrives as "123".
                FormShowParameter showParam = new FormShowParameter();
                showParam.setFormId("eafc_archival_relation");
                showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParam.setCustomParam("fid", String.valueOf(pkId));
                // 会计凭证关系view
                showParam.setCustomParam("businessType", "PZ");
                getView().showForm(showParam);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Reads back what the show or hide click stored. A missing or empty entry gives 0, and a
        // non-numeric entry would make parseInt throw.
        String key = this.getPageCache().get(VISIBLE_KEY);
        int visible = StringUtils.isNotEmpty(key) ? Integer.parseInt(key) : 0;
    }

    /**
     * Applies one visibility value to every currently shown column except header fields. It then
     * refreshes the billlistap control so the change is rendered.
     */
    private void showItem(int visible) {
        BillList billList = (BillList)this.getControl("billlistap");
        List<IListColumn> columns = billList.getShowListColumns();
        for (IListColumn column : columns) {
            if (!column.isHeaderField()) {
                column.setVisible(visible);
            }
        }
        this.getView().updateView("billlistap");
    }



    @Override
    protected List<String> getBussinessColumn() {
        // Hook returning the ten voucher business field keys in display order. A new mutable list
        // is built on each call.
        return Lists.newArrayList(
        "eafc_voucher_type",
        "eafc_vouchernum",
        "eafc_account_date",
        "eafc_creater",
        "eafc_auditing",
        "eafc_posting",
        "eafc_review",
        "eafc_accounter",
        "eafc_currencyfield",
        "fpy_rate");
    }

    @Override
    protected List<String> getArchiveColumn() {
        // Hook returning the ten archive field keys in display order. Like the business list, it
        // is rebuilt on each call.
        return Lists.newArrayList("eafc_file_code",
                "eafc_file_sign",
                "eafc_storage_period",
                "eafc_encrypt_type",
                "eafc_file_way",
                "eafc_entity_status",
                "eafc_filecount",
                "eafc_pagecount",
                "eafc_duty_user",
                "eafc_open_log");
    }

}
