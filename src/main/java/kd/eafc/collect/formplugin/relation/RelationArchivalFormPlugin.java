/*
 * Shows every document linked to one archive record in four grids, each under its own tab:
 * business bills, invoices, bank receipts and vouchers. On a new form, formShowData reads the
 * record id and type passed in by the caller. It finds the record's category number and runs one
 * of four branch methods. Each branch activates the record's own tab and runs four loaders. A
 * loader reads a link entity, checks that each target still exists, loads the target, appends a
 * grid row and puts the row count in the tab title. The record id and category sit in two fields
 * mirrored in the page cache, and later callbacks read them through the getters. Toolbar clicks
 * open the matching form or refresh the grids; clicks on operation cells ask for confirmation and
 * delete a link, or open a detail form.
 */
package kd.eafc.collect.formplugin.relation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.StringUtil;

/**
 * Acts as form plugin, grid cell-click listener, tab-select listener and toolbar item-click
 * listener at once. The currentFid and currentBusinessType fields are set only by formShowData
 * after a successful load, and are mirrored to the page cache under the same names. Grid
 * eafc_entryentity belongs to tab eafc_tabpageap (bills, id field fid, delete flag operation4);
 * eafc_entryentity1 to eafc_tabpageap1 (invoices, fid1, operation5); eafc_entryentity2 to
 * eafc_tabpageap2 (bank receipts, fid2, operation6); eafc_entryentity3 to eafc_tabpageap3
 * (vouchers, fid3, operation7).
 */
public class RelationArchivalFormPlugin extends AbstractFormPlugin implements CellClickListener, TabSelectListener, ItemClickListener {

    //当前档案主键ID
    private Long currentFid;
    //当前档案的业务类型
    private String currentBusinessType;

    /**
     * Wires this instance to the four grids, the tab container and the toolbar. Without these
     * registrations cellClick, tabSelected and itemClick would never be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryEntity = this.getControl("eafc_entryentity");
        EntryGrid entryEntity1 = this.getControl("eafc_entryentity1");
        EntryGrid entryEntity2 = this.getControl("eafc_entryentity2");
        EntryGrid entryEntity3 = this.getControl("eafc_entryentity3");
        entryEntity.addCellClickListener(this);
        entryEntity1.addCellClickListener(this);
        entryEntity2.addCellClickListener(this);
        entryEntity3.addCellClickListener(this);

        Tab tab = this.getControl("eafc_tabap");
        tab.addTabSelectListener(this);

        //添加工具栏的点击事件监听
        this.addItemClickListeners("toolbarap");
    }

    /**
     * The first load of a new form passes true, so the trailing row of each grid is removed after
     * loading; refreshes reach formShowData with false.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        formShowData(true);
    }

    /**
     * 加载并显示档案关联表单列表
     * @param removeTrailingBlankRow true移除末尾空白行，false保留
     */
    public void formShowData(boolean removeTrailingBlankRow){
        // Both values come from the custom parameters of whoever opened this form. fid may arrive
        // as a number or a string, so parseFid normalizes it.
        Object fidParam = this.getView().getFormShowParameter().getCustomParam("fid");
        Object type = this.getView().getFormShowParameter().getCustomParam("businessType");

        Long fid = parseFid(fidParam);
        // An invalid id stops here before anything is cached, so the fields and page cache keep
        // whatever they held before, and the add-relation button visibility is not updated.
        if (fid == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("档案主键ID为空或格式不正确", "RelationArchivalFormPlugin_16", "eafc-collect"));
            return;
        }

        DynamicObject dynamicObject = new DynamicObject();
        String businessType = null;
        // String.valueOf turns a missing type into "null", so only the exact value "FP" reads the
        // invoice entity. Anything else, including no type at all, reads eafc_base_bill. Both
        // paths take the category from eafc_business.number and stop with an error when it is
        // blank.
        if (String.valueOf(type).equals("FP")) {
            dynamicObject = QueryServiceHelper.queryOne("eafc_invoice", "id,eafc_business.number", new QFilter("id", "=", fid).toArray());
            businessType = dynamicObject.getString("eafc_business.number");
            if (StringUtil.isBlank(businessType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("三级类别为空", "RelationArchivalFormPlugin_0", "eafc-collect"));
                return;
            }
        } else {
            dynamicObject = QueryServiceHelper.queryOne("eafc_base_bill", "id,eafc_business.number", new QFilter("id", "=", fid).toArray());
            businessType = dynamicObject.getString("eafc_business.number");
            if (StringUtil.isBlank(businessType)) {
                this.getView().showErrorNotification(ResManager.loadKDString("三级类别为空", "RelationArchivalFormPlugin_0", "eafc-collect"));
                return;
            }
        }

        // Picks one branch by category: PZ voucher, DY bill, HD bank receipt, FP invoice. An
        // unknown category loads no rows, but the code below still runs, so the record is cached
        // and, on first load, each non-empty grid still loses its last row.
        if (businessType.equals("PZ")) {
            //记账凭证
            this.voucherArchivalRelation(fid);
        } else if (businessType.equals("DY")) {
            //单据
            this.billArchivalRelation(fid);
        } else if (businessType.equals("HD")) {
            //银行回单
            this.bankArchivalRelation(fid);
        } else if (businessType.equals("FP")) {
            //发票
            this.invoiceArchivalRelation(fid);
        }

        // 仅初始加载做末尾空白行清理，刷新时跳过以避免误删数据行
        if (removeTrailingBlankRow) {
            // Loaders write values at index count - 1 while appending rows. So if a grid already
            // held one row before loading, n results land in rows 0..n-1 and the n+1th appended
            // row stays blank; this call removes that last row. After refreshRelationData empties
            // the grids the indexes line up exactly, and removing the last row would drop real
            // data.
            this.deleteFinalRow();
        }

        //缓存当前业务参数，供按钮点击等后续操作使用
        currentFid = fid;
        currentBusinessType = businessType;
        // Stores the id as its decimal string so getCurrentFid can parse it back with
        // Long.parseLong. isCurrentArchived, called right after, reads these values through the
        // getters.
        this.getView().getPageCache().put("currentFid", String.valueOf(fid));
        this.getView().getPageCache().put("currentBusinessType", businessType);

        //已归档时隐藏添加关联
        this.getView().setVisible(!isCurrentArchived(), "eafc_add_relation");
    }


    /**
     * 获取当前档案主键ID
     * 优先从实例字段获取，实例字段为空时从PageCache获取
     */
    private Long getCurrentFid() {
        // Prefers the field and falls back to the page cache when the field is null, for example
        // in an instance where formShowData has not run. Returns null when neither holds a value.
        if (currentFid != null) {
            return currentFid;
        }
        String fidStr = this.getView().getPageCache().get("currentFid");
        // Only formShowData writes this key, always from a Long, so the parse sees digits or
        // nothing.
        return fidStr != null ? Long.parseLong(fidStr) : null;
    }

    /**
     * 获取当前档案的业务类型
     * 优先从实例字段获取，实例字段为空时从PageCache获取
     */
    private String getCurrentBusinessType() {
        // Same field-then-page-cache lookup as getCurrentFid; returns null if formShowData never
        // completed.
        if (currentBusinessType != null) {
            return currentBusinessType;
        }
        return this.getView().getPageCache().get("currentBusinessType");
    }

    /**
     * 解析档案主键ID，兼容String/Long/Number等格式
     * @param fidParam 传入的主键ID参数（可能为null、Long、Integer、String等）
     * @return 解析成功的Long型主键ID，null或格式错误返回null
     */
    private Long parseFid(Object fidParam) {
        if (fidParam == null) {
            return null;
        }
        // Examples: Long 42 is returned as is; Integer 42 becomes 42L through longValue; a Double
        // 4.9 is truncated to 4.
        if (fidParam instanceof Long) {
            return (Long) fidParam;
        }
        if (fidParam instanceof Number) {
            return ((Number) fidParam).longValue();
        }
        // Strings are trimmed first, so " 123 " gives 123. A blank string or the literal text
        // "null" gives null, and "abc" fails Long.valueOf and also gives null.
        String fidStr = String.valueOf(fidParam).trim();
        if(StringUtil.isBlank(fidStr) || "null".equals(fidStr)) {
            return null;
        }
        try {
            return Long.valueOf(fidStr);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * 记账凭证档案关联关系
     */
    public void voucherArchivalRelation(Long fid) {
        // Activates the voucher tab first, then the four loaders fill and retitle all four tabs.
        // Each loader writes to a different grid, so within this branch no grid is appended to
        // twice.
        Tab tab = this.getControl("eafc_tabap");
        //激活记账凭证签页
        tab.activeTab("eafc_tabpageap3");

        //记账凭证关联记账凭证
        this.voucherToVoucher(fid);
        //记账凭证关联业务单据
        this.voucherToBill(fid);
        //记账凭证关联银行回单
        this.voucherToBank(fid);
        //记账凭证关联发票
        this.voucherToInvoice(fid);

    }

    /**
     * 记账凭证关联记账凭证
     */
    public void voucherToVoucher(Long fid) {
        // One counter serves both the upstream and the downstream loop. Downstream rows therefore
        // continue the numbering: with 2 upstream and 1 downstream link, rows 0 and 1 are
        // upstream, row 2 is downstream, and the title shows 3.
        int count = 0;
        //1.上游凭证
        DynamicObjectCollection dynamicObjectRealtions = QueryServiceHelper.query("eafc_bill_relation", "eafc_billid,eafc_upper_billid", new QFilter("eafc_billid", "=", fid).and("eafc_upper_billid", "!=", 0L).toArray());
        // Upstream links are rows of eafc_bill_relation whose eafc_billid is this record; the
        // linked id is eafc_upper_billid, and 0 there is filtered out. A null or empty result
        // skips the loop.
        if ((dynamicObjectRealtions != null ? dynamicObjectRealtions.size() : 0) > 0) {
            for (DynamicObject dynamicObjectRealtion : dynamicObjectRealtions) {
                // Existence is checked against eafc_base_bill, while the row data is loaded as
                // eafc_voucher. Skipped links do not advance count, so they leave no gap in the
                // row indexes.
                boolean exists = QueryServiceHelper.exists("eafc_base_bill", new QFilter("id", "=", dynamicObjectRealtion.get("eafc_upper_billid")).toArray());
                if (!exists) {
                    continue;
                }
                DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(dynamicObjectRealtion.get("eafc_upper_billid"), "eafc_voucher");
                // count is raised before the row is written, so count - 1 is the zero-based index
                // for this target. The first match writes to row 0.
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity3");
                this.getModel().setValue("fid3", voucherObject.get("id"), count - 1);
                this.getModel().setValue("eafc_voucher_type3", voucherObject.get("eafc_voucher_type"), count - 1);
                this.getModel().setValue("eafc_vouchernum3", voucherObject.get("eafc_vouchernum"), count - 1);
                this.getModel().setValue("eafc_creater3", voucherObject.get("eafc_creater"), count - 1);
                this.getModel().setValue("eafc_account_date3", voucherObject.get("eafc_account_date"), count - 1);
                this.getModel().setValue("eafc_file_sign3", voucherObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg3", voucherObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period3", voucherObject.get("eafc_period"), count - 1);
                // Upstream and downstream rows get a direction label and componentrelation "否".
                // They get no operation7 flag, so cellClick offers no delete for them.
                this.getModel().setValue("updownrealtion3", ResManager.loadKDString("上游凭证", "RelationArchivalFormPlugin_2", "eafc-collect"), count - 1);
                this.getModel().setValue("componentrelation3", ResManager.loadKDString("否", "RelationArchivalFormPlugin_3", "eafc-collect"), count - 1);

            }

        }

        //2.下游凭证
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_bill_relation", "eafc_billid,eafc_upper_billid", new QFilter("eafc_upper_billid", "=", fid).and("eafc_billid", "!=", 0L).toArray());
        // Downstream is the mirror query: this record as eafc_upper_billid, the linked id taken
        // from eafc_billid.
        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean exists = QueryServiceHelper.exists("eafc_base_bill", new QFilter("id", "=", dynamicObject.get("eafc_billid")).toArray());
                if (!exists) {
                    continue;
                }
                DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_billid"), "eafc_voucher");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity3");
                this.getModel().setValue("fid3", voucherObject.get("id"), count - 1);
                this.getModel().setValue("eafc_voucher_type3", voucherObject.get("eafc_voucher_type"), count - 1);
                this.getModel().setValue("eafc_vouchernum3", voucherObject.get("eafc_vouchernum"), count - 1);
                this.getModel().setValue("eafc_creater3", voucherObject.get("eafc_creater"), count - 1);
                this.getModel().setValue("eafc_account_date3", voucherObject.get("eafc_account_date"), count - 1);
                this.getModel().setValue("eafc_file_sign3", voucherObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg3", voucherObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period3", voucherObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion3",ResManager.loadKDString("下游凭证","RelationArchivalFormPlugin_4", "eafc-collect"), count - 1);
                this.getModel().setValue("componentrelation3", ResManager.loadKDString("否", "RelationArchivalFormPlugin_3", "eafc-collect"), count - 1);

            }
        }

        // Retitles the voucher tab through a metadata patch shaped {text: {zh_CN: label + count +
        // ")"}}. Only the zh_CN text is set. With no links the title still updates and ends in
        // "(0)".
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("记账凭证(","RelationArchivalFormPlugin_5", "eafc-collect") + count + ")");

        this.getView().updateControlMetadata("eafc_tabpageap3", map);
    }

    /**
     * 记账凭证关联业务单据
     */
    public void voucherToBill(Long fid) {
        // Reads eafc_voucher_bill rows whose eafc_voucherid is this record, ignoring rows with
        // bill id 0, and lists each bill in the bill grid.
        int count = 0;
        //记账凭证(业务单据) (关联多个)
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid,eafc_voucherid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_voucherid", "=", fid).and("eafc_billid", "!=", 0L)
                });
        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // A link whose bill no longer exists in eafc_bill is skipped without a row and
                // without raising count.
                boolean isRepite = QueryServiceHelper.exists("eafc_bill", new QFilter("id", "=", dynamicObject.get("eafc_billid")).toArray());
                if (!isRepite) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_billid"), "eafc_bill");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity");
                this.getModel().setValue("fid", billObject.get("id"), count - 1);
                this.getModel().setValue("eafc_file_code", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_billname", billObject.get("eafc_billname"), count - 1);
                this.getModel().setValue("eafc_billtime", billObject.get("eafc_billtime"), count - 1);
                this.getModel().setValue("eafc_file_sign", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period", billObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion", null, count - 1);
                // Links from this table are marked componentrelation "是" and have no direction
                // label, unlike the upstream and downstream bill-relation rows.
                this.getModel().setValue("componentrelation", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                // Only links whose source system is "手工" get operation4 = "1". cellClick checks
                // that flag before it offers to delete, so links from other sources cannot be
                // removed here.
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation4", "1", count - 1);
                }
            }
        }

        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("业务单据(","RelationArchivalFormPlugin_7", "eafc-collect") + count + ")");

        this.getView().updateControlMetadata("eafc_tabpageap", map);
    }

    /**
     * 记账凭证关联银行回单
     */
    public void voucherToBank(Long fid) {
        // Same pattern for eafc_voucher_bank_receipt: this voucher's bank receipts go to the bank
        // receipt grid, and manual links get operation6 = "1".
        int count = 0;
        //记账凭证（银行回单）(关联多个)
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid,eafc_voucherid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_voucherid", "=", fid).and("eafc_bankreceiptid", "!=", 0L)
                });

        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean isRepite = QueryServiceHelper.exists("eafc_bank_receipt", new QFilter("id", "=", dynamicObject.get("eafc_bankreceiptid")).toArray());
                if (!isRepite) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_bankreceiptid"), "eafc_bank_receipt");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity2");
                this.getModel().setValue("fid2", billObject.get("id"), count - 1);
                this.getModel().setValue("eafc_tradeid2", billObject.get("eafc_tradeid"), count - 1);
                this.getModel().setValue("eafc_amount2", billObject.get("eafc_amount"), count - 1);
                // The grid date column is filled from the receipt's eafc_tradedate_date field.
                this.getModel().setValue("eafc_tradedate2", billObject.get("eafc_tradedate_date"), count - 1);
                this.getModel().setValue("eafc_file_code2", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_file_sign2", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg2", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type2", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period2", billObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion2", null, count - 1);
                this.getModel().setValue("componentrelation2", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation6", "1", count - 1);
                }
            }
        }

        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("银行回单(","RelationArchivalFormPlugin_8", "eafc-collect") + count + ")");

        this.getView().updateControlMetadata("eafc_tabpageap2", map);

    }

    /**
     * 记账凭证关联发票
     */
    public void voucherToInvoice(Long fid) {
        // Same pattern for eafc_voucher_invoice: this voucher's invoices go to the invoice grid,
        // and manual links get operation5 = "1". No period column is filled for invoices.
        int count = 0;
        // 记账凭证（发票）（关联多个）
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid,eafc_voucherid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_voucherid", "=", fid).and("eafc_invoiceid", "!=", 0L)
                });

        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean isRepite = QueryServiceHelper.exists("eafc_invoice", new QFilter("id", "=", dynamicObject.get("eafc_invoiceid")).toArray());
                if (!isRepite) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_invoiceid"), "eafc_invoice");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity1");
                this.getModel().setValue("fid1", billObject.get("id"), count - 1);
                this.getModel().setValue("invoice_code1", billObject.get("invoice_code"), count - 1);
                this.getModel().setValue("invoice_no1", billObject.get("invoice_no"), count - 1);
                this.getModel().setValue("invoice_date1", billObject.get("invoice_date"), count - 1);
                this.getModel().setValue("eafc_file_code1", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_file_sign1", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg1", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type1", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("updownrealtion1", null, count - 1);
                this.getModel().setValue("componentrelation1", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation5", "1", count - 1);
                }
            }
        }
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("发票(","RelationArchivalFormPlugin_9", "eafc-collect") + count + ")");

        this.getView().updateControlMetadata("eafc_tabpageap1", map);
    }

    /**
     * 业务单据档案关联关系
     */
    public void billArchivalRelation(Long fid) {
        // Activates the bill tab, then fills and retitles all four tabs from the bill's point of
        // view.
        Tab tab = this.getControl("eafc_tabap");
        //激活业务单据签页
        tab.activeTab("eafc_tabpageap");

        //业务单据关联记账凭证
        this.billToVoucher(fid);
        //业务单据关联业务单据
        this.billToBill(fid);
        //业务单据关联银行回单
        this.billToBank(fid);
        //业务单据关联发票
        this.billToInvoice(fid);

    }

    /**
     * 业务单据关联记账凭证
     */
    public void billToVoucher(Long fid) {
        // Reverse of voucherToBill: the same eafc_voucher_bill table, filtered on eafc_billid =
        // this record, with vouchers that still exist in eafc_voucher listed in the voucher grid.
        // Manual links get operation7 = "1".
        int count = 0;
        //业务单据（记账凭证）(关联多个)
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid,eafc_voucherid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_billid", "=", fid).and("eafc_voucherid", "!=", 0L)
                });
        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean isRepite = QueryServiceHelper.exists("eafc_voucher", new QFilter("id", "=", dynamicObject.get("eafc_voucherid")).toArray());
                if (!isRepite) {
                    continue;
                }
                DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_voucherid"), "eafc_voucher");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity3");
                this.getModel().setValue("fid3", voucherObject.get("id"), count - 1);
                this.getModel().setValue("eafc_voucher_type3", voucherObject.get("eafc_voucher_type"), count - 1);
                this.getModel().setValue("eafc_vouchernum3", voucherObject.get("eafc_vouchernum"), count - 1);
                this.getModel().setValue("eafc_creater3", voucherObject.get("eafc_creater"), count - 1);
                this.getModel().setValue("eafc_account_date3", voucherObject.get("eafc_account_date"), count - 1);
                this.getModel().setValue("eafc_file_sign3", voucherObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg3", voucherObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period3", voucherObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion3", null, count - 1);
                this.getModel().setValue("componentrelation3", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation7", "1", count - 1);
                }
            }
        }
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("记账凭证(","RelationArchivalFormPlugin_5", "eafc-collect") + count + ")");

        this.getView().updateControlMetadata("eafc_tabpageap3", map);
    }

    /**
     * 业务单据关联业务单据
     */
    public void billToBill(Long fid) {
        // Same two-direction walk over eafc_bill_relation as voucherToVoucher, but targets must
        // exist in eafc_bill and are shown in the bill grid. Upstream rows come first, and one
        // counter covers both loops.
        int count = 0;
        //1.上游单据
        DynamicObjectCollection dynamicObjectRealtions = QueryServiceHelper.query("eafc_bill_relation", "eafc_billid,eafc_upper_billid", new QFilter("eafc_billid", "=", fid).and("eafc_upper_billid", "!=", 0L).toArray());
        if ((dynamicObjectRealtions != null ? dynamicObjectRealtions.size() : 0) > 0) {
            for (DynamicObject dynamicObjectRealtion : dynamicObjectRealtions) {
                boolean isRepite = QueryServiceHelper.exists("eafc_bill", new QFilter("id", "=", dynamicObjectRealtion.get("eafc_upper_billid")).toArray());
                if (!isRepite) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObjectRealtion.get("eafc_upper_billid"), "eafc_bill");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity");
                this.getModel().setValue("fid", billObject.get("id"), count - 1);
                this.getModel().setValue("eafc_file_code", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_billname", billObject.get("eafc_billname"), count - 1);
                this.getModel().setValue("eafc_billtime", billObject.get("eafc_billtime"), count - 1);
                this.getModel().setValue("eafc_file_sign", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period", billObject.get("eafc_period"), count - 1);
                // Direction rows again get componentrelation "否" and no operation4 flag, so they
                // cannot be deleted from this form.
                this.getModel().setValue("updownrealtion", ResManager.loadKDString("上游单据","RelationArchivalFormPlugin_11", "eafc-collect"), count - 1);
                this.getModel().setValue("componentrelation", ResManager.loadKDString("否", "RelationArchivalFormPlugin_3", "eafc-collect"), count - 1);
            }

        }
        //2.下游单据
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_bill_relation", "eafc_billid,eafc_upper_billid", new QFilter("eafc_upper_billid", "=", fid).and("eafc_billid", "!=", 0L).toArray());
        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean isRepite = QueryServiceHelper.exists("eafc_bill", new QFilter("id", "=", dynamicObject.get("eafc_billid")).toArray());
                if (!isRepite) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_billid"), "eafc_bill");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity");
                this.getModel().setValue("fid", billObject.get("id"), count - 1);
                this.getModel().setValue("eafc_file_code", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_billname", billObject.get("eafc_billname"), count - 1);
                this.getModel().setValue("eafc_billtime", billObject.get("eafc_billtime"), count - 1);
                this.getModel().setValue("eafc_file_sign", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period", billObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion", ResManager.loadKDString("下游单据","RelationArchivalFormPlugin_12", "eafc-collect"), count - 1);
                this.getModel().setValue("componentrelation", ResManager.loadKDString("否", "RelationArchivalFormPlugin_3", "eafc-collect"), count - 1);
            }
        }

        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("业务单据(","RelationArchivalFormPlugin_7", "eafc-collect") + count + ")");

        this.getView().updateControlMetadata("eafc_tabpageap", map);
    }

    /**
     * 业务单据关联银行回单
     */
    public void billToBank(Long fid) {
        // Reads eafc_bill_bank_receipt by eafc_billid and lists existing bank receipts in the bank
        // receipt grid. Manual links get operation6 = "1".
        int count = 0;
        //业务单据（银行回单）(关联多个)
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_bill_bank_receipt", "eafc_bankreceiptid,eafc_billid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_billid", "=", fid).and("eafc_bankreceiptid", "!=", 0L)
                });

        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean exists = QueryServiceHelper.exists("eafc_bank_receipt", new QFilter("id", "=", dynamicObject.get("eafc_bankreceiptid")).toArray());
                if (!exists) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_bankreceiptid"), "eafc_bank_receipt");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity2");
                this.getModel().setValue("fid2", billObject.get("id"), count - 1);
                this.getModel().setValue("eafc_tradeid2", billObject.get("eafc_tradeid"), count - 1);
                this.getModel().setValue("eafc_amount2", billObject.get("eafc_amount"), count - 1);
                this.getModel().setValue("eafc_tradedate2", billObject.get("eafc_tradedate_date"), count - 1);
                this.getModel().setValue("eafc_file_code2", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_file_sign2", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg2", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type2", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period2", billObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion2", null, count - 1);
                this.getModel().setValue("componentrelation2", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation6", "1", count - 1);
                }
            }
        }

        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("银行回单(","RelationArchivalFormPlugin_8", "eafc-collect") + count + ")");

        this.getView().updateControlMetadata("eafc_tabpageap2", map);
    }

    /**
     * 业务单据关联发票
     */
    public void billToInvoice(Long fid) {
        // Reads eafc_bill_invoice by eafc_billid and lists existing invoices in the invoice grid.
        // Manual links get operation5 = "1".
        int count = 0;
        // 业务单据（发票）（关联多个）
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid,eafc_billid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_billid", "=", fid).and("eafc_invoiceid", "!=", 0L)
                });

        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean exists = QueryServiceHelper.exists("eafc_invoice", new QFilter("id", "=", dynamicObject.get("eafc_invoiceid")).toArray());
                if (!exists) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_invoiceid"), "eafc_invoice");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity1");
                this.getModel().setValue("fid1", billObject.get("id"), count - 1);
                this.getModel().setValue("invoice_code1", billObject.get("invoice_code"), count - 1);
                this.getModel().setValue("invoice_no1", billObject.get("invoice_no"), count - 1);
                this.getModel().setValue("invoice_date1", billObject.get("invoice_date"), count - 1);
                this.getModel().setValue("eafc_file_code1", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_file_sign1", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg1", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type1", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("updownrealtion1", null, count - 1);
                this.getModel().setValue("componentrelation1", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation5", "1", count - 1);
                }
            }
        }
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("发票(","RelationArchivalFormPlugin_9", "eafc-collect") + count + ")");

        this.getView().updateControlMetadata("eafc_tabpageap1", map);
    }

    /**
     * 银行回单档案关联关系
     */
    public void bankArchivalRelation(Long fid) {
        // Activates the bank receipt tab, then runs the four bank receipt loaders. Only the
        // voucher and bill loaders query anything.
        Tab tab = this.getControl("eafc_tabap");
        //激活银行回单签页
        tab.activeTab("eafc_tabpageap2");

        //银行回单关联记账凭证
        this.bankToVoucher(fid);
        //银行回单关联业务单据
        this.bankToBill(fid);
        //银行回单关联银行回单
        this.bankToBank(fid);
        //银行回单关联发票
        this.bankToInvoice(fid);

    }

    /**
     * 银行回单关联记账凭证
     */
    public void bankToVoucher(Long fid) {
        // Reverse of voucherToBank: eafc_voucher_bank_receipt filtered on eafc_bankreceiptid =
        // this record, with vouchers listed in the voucher grid. Manual links get operation7 =
        // "1".
        int count = 0;
        //银行回单（记账凭证）(关联多个)
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid,eafc_voucherid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_bankreceiptid", "=", fid).and("eafc_voucherid", "!=", 0L)
                });
        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean exists = QueryServiceHelper.exists("eafc_voucher", new QFilter("id", "=", dynamicObject.get("eafc_voucherid")).toArray());
                if (!exists) {
                    continue;
                }
                DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_voucherid"), "eafc_voucher");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity3");
                this.getModel().setValue("fid3", voucherObject.get("id"), count - 1);
                this.getModel().setValue("eafc_voucher_type3", voucherObject.get("eafc_voucher_type"), count - 1);
                this.getModel().setValue("eafc_vouchernum3", voucherObject.get("eafc_vouchernum"), count - 1);
                this.getModel().setValue("eafc_creater3", voucherObject.get("eafc_creater"), count - 1);
                this.getModel().setValue("eafc_account_date3", voucherObject.get("eafc_account_date"), count - 1);
                this.getModel().setValue("eafc_file_sign3", voucherObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg3", voucherObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period3", voucherObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion3", null, count - 1);
                this.getModel().setValue("componentrelation3", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation7", "1", count - 1);
                }
            }
        }

        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("记账凭证(","RelationArchivalFormPlugin_5", "eafc-collect") + count + ")");
        this.getView().updateControlMetadata("eafc_tabpageap3", map);
    }

    /**
     * 银行回单关联业务单据
     */
    public void bankToBill(Long fid) {
        // Reverse of billToBank: eafc_bill_bank_receipt filtered on eafc_bankreceiptid, with bills
        // listed in the bill grid. Manual links get operation4 = "1".
        int count = 0;
        //业务单据（银行回单）(关联多个)
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_bill_bank_receipt", "eafc_billid,eafc_bankreceiptid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_bankreceiptid", "=", fid).and("eafc_billid", "!=", 0L)
                });
        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean exists = QueryServiceHelper.exists("eafc_bill", new QFilter("id", "=", dynamicObject.get("eafc_billid")).toArray());
                if (!exists) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_billid"), "eafc_bill");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity");
                this.getModel().setValue("fid", billObject.get("id"), count - 1);
                this.getModel().setValue("eafc_file_code", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_billname", billObject.get("eafc_billname"), count - 1);
                this.getModel().setValue("eafc_billtime", billObject.get("eafc_billtime"), count - 1);
                this.getModel().setValue("eafc_file_sign", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period", billObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion", null, count - 1);
                this.getModel().setValue("componentrelation", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation4", "1", count - 1);
                }
            }
        }

        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("业务单据(","RelationArchivalFormPlugin_7", "eafc-collect") + count + ")");
        this.getView().updateControlMetadata("eafc_tabpageap", map);
    }

    /**
     * 银行回单关联银行回单
     */
    public void bankToBank(Long fid) {
        // Does not read fid or query anything; it only sets the bank receipt tab title with a
        // count of 0 and adds no rows.
        int count = 0;
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("银行回单(","RelationArchivalFormPlugin_8", "eafc-collect") + count + ")");
        this.getView().updateControlMetadata("eafc_tabpageap2", map);
    }

    /**
     * 银行回单关联发票
     */
    public void bankToInvoice(Long fid) {
        // Like bankToBank: no query and no rows, just the invoice tab title with a count of 0.
        int count = 0;
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("发票(","RelationArchivalFormPlugin_9", "eafc-collect") + count + ")");
        this.getView().updateControlMetadata("eafc_tabpageap1", map);
    }

    /**
     * 发票档案关联关系
     */
    public void invoiceArchivalRelation(Long fid) {
        // Activates the invoice tab, then runs the four invoice loaders. Only the voucher and bill
        // loaders query anything.
        Tab tab = this.getControl("eafc_tabap");
        //激活发票签页
        tab.activeTab("eafc_tabpageap1");

        //发票关联记账凭证
        this.invoiceToVoucher(fid);
        //发票关联业务单据
        this.invoiceToBill(fid);
        //发票关联银行回单
        this.invoiceToBank(fid);
        //发票关联发票
        this.invoiceToInvoice(fid);

    }

    /**
     * 发票关联记账凭证
     */
    public void invoiceToVoucher(Long fid) {
        // Reverse of voucherToInvoice: eafc_voucher_invoice filtered on eafc_invoiceid = this
        // record, with vouchers listed in the voucher grid. Manual links get operation7 = "1".
        int count = 0;
        // 记账凭证（发票）（关联多个）
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid,eafc_voucherid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_invoiceid", "=", fid).and("eafc_voucherid", "!=", 0L)
                });

        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean exists = QueryServiceHelper.exists("eafc_voucher", new QFilter("id", "=", dynamicObject.get("eafc_voucherid")).toArray());
                if (!exists) {
                    continue;
                }
                DynamicObject voucherObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_voucherid"), "eafc_voucher");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity3");
                this.getModel().setValue("fid3", voucherObject.get("id"), count - 1);
                this.getModel().setValue("eafc_voucher_type3", voucherObject.get("eafc_voucher_type"), count - 1);
                this.getModel().setValue("eafc_vouchernum3", voucherObject.get("eafc_vouchernum"), count - 1);
                this.getModel().setValue("eafc_creater3", voucherObject.get("eafc_creater"), count - 1);
                this.getModel().setValue("eafc_account_date3", voucherObject.get("eafc_account_date"), count - 1);
                this.getModel().setValue("eafc_file_sign3", voucherObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg3", voucherObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_book_type3", voucherObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period3", voucherObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion3", null, count - 1);
                this.getModel().setValue("componentrelation3", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation7", "1", count - 1);
                }
            }
        }

        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("记账凭证(","RelationArchivalFormPlugin_5", "eafc-collect") + count + ")");
        this.getView().updateControlMetadata("eafc_tabpageap3", map);
    }

    /**
     * 发票关联业务单据
     */
    public void invoiceToBill(Long fid) {
        // Reverse of billToInvoice: eafc_bill_invoice filtered on eafc_invoiceid, with bills
        // listed in the bill grid. Manual links get operation4 = "1".
        int count = 0;
        // 业务单据（发票）（关联多个）
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eafc_bill_invoice", "eafc_billid,eafc_invoiceid,eafc_source_system",
                new QFilter[]{
                        new QFilter("eafc_invoiceid", "=", fid).and("eafc_billid", "!=", 0L)
                });

        if ((dynamicObjectCollection != null ? dynamicObjectCollection.size() : 0) > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                boolean exists = QueryServiceHelper.exists("eafc_bill", new QFilter("id", "=", dynamicObject.get("eafc_billid")).toArray());
                if (!exists) {
                    continue;
                }
                DynamicObject billObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("eafc_billid"), "eafc_bill");
                count++;
                this.getModel().createNewEntryRow("eafc_entryentity");
                this.getModel().setValue("fid", billObject.get("id"), count - 1);
                this.getModel().setValue("eafc_file_code", billObject.get("eafc_file_code"), count - 1);
                this.getModel().setValue("eafc_billname", billObject.get("eafc_billname"), count - 1);
                this.getModel().setValue("eafc_billtime", billObject.get("eafc_billtime"), count - 1);
                this.getModel().setValue("eafc_file_sign", billObject.get("eafc_file_sign"), count - 1);
                this.getModel().setValue("eafc_arcorg", billObject.get("eafc_arcorg"), count - 1);
                this.getModel().setValue("eafc_book_type", billObject.get("eafc_book_type"), count - 1);
                this.getModel().setValue("eafc_period", billObject.get("eafc_period"), count - 1);
                this.getModel().setValue("updownrealtion", null, count - 1);
                this.getModel().setValue("componentrelation", ResManager.loadKDString("是", "RelationArchivalFormPlugin_6", "eafc-collect"), count - 1);
                String sourceSystem = dynamicObject.getString("eafc_source_system");
                if ("手工".equals(sourceSystem)) {
                    this.getModel().setValue("operation4", "1", count - 1);
                }
            }
        }

        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("业务单据(","RelationArchivalFormPlugin_7", "eafc-collect") + count + ")");
        this.getView().updateControlMetadata("eafc_tabpageap", map);
    }

    /**
     * 发票关联银行回单
     */
    public void invoiceToBank(Long fid) {
        // No query: sets the bank receipt tab title with a count of 0.
        int count = 0;
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("银行回单(","RelationArchivalFormPlugin_8", "eafc-collect") + count + ")");
        this.getView().updateControlMetadata("eafc_tabpageap2", map);
    }

    /**
     * 发票关联发票
     */
    public void invoiceToInvoice(Long fid) {
        // No query: sets the invoice tab title with a count of 0.
        int count = 0;
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> textMap = new HashMap<>();
        map.put("text",textMap);
        textMap.put("zh_CN", ResManager.loadKDString("发票(","RelationArchivalFormPlugin_9", "eafc-collect") + count + ")");
        this.getView().updateControlMetadata("eafc_tabpageap1", map);
    }

    /**
     * 删除最后一行
     */
    public void deleteFinalRow(){
        // Reads all four counts before deleting anything, then removes the row at index count - 1
        // in each grid that has rows. An empty grid is left alone, so count 0 never produces index
        // -1.
        int rowCount = this.getModel().getEntryRowCount("eafc_entryentity");
        int rowCount1 = this.getModel().getEntryRowCount("eafc_entryentity1");
        int rowCount2 = this.getModel().getEntryRowCount("eafc_entryentity2");
        int rowCount3 = this.getModel().getEntryRowCount("eafc_entryentity3");
        if(rowCount > 0){
            this.getModel().deleteEntryRow("eafc_entryentity", rowCount-1);
        }
        if(rowCount1 > 0){
            this.getModel().deleteEntryRow("eafc_entryentity1", rowCount1-1);
        }
        if(rowCount2 > 0){
            this.getModel().deleteEntryRow("eafc_entryentity2", rowCount2-1);
        }
        if(rowCount3 > 0){
            this.getModel().deleteEntryRow("eafc_entryentity3", rowCount3-1);
        }
    }

    /**
     * 逻辑：
     * 添加关联：打开关联匹配窗口
     * 刷新：重新加载列表数据，并停留在当前签页
     *
     * 工具栏按钮点击事件处理
     * @param evt 按钮点击事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles two toolbar keys and ignores any others.
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        // Opens eafc_voucher_match in a new main tab with the current record id as a string (or
        // null) and its category. The close callback id addRelationCallback makes closedCallBack
        // reload the grids once the match form is closed.
        if ("eafc_add_relation".equals(itemKey)) {
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("eafc_voucher_match");
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Long fid = this.getCurrentFid();
            showParam.setCustomParam("fid", fid == null ? null : String.valueOf(fid));
            showParam.setCustomParam("businessType", this.getCurrentBusinessType());
            showParam.setCloseCallBack(new CloseCallBack(this, "addRelationCallback"));
            this.getView().showForm(showParam);
        } else if ("eafc_reflesh".equals(itemKey)) {
            //刷新前保存当前激活的签页key，刷新后恢复到该签页
            Tab currentTabControl = this.getControl("eafc_tabap");
            // Branch methods call activeTab on the record's own tab while reloading. The tab the
            // user was on is saved here and reactivated after the refresh, so the view does not
            // jump.
            String currentTabKey = currentTabControl != null ? currentTabControl.getCurrentTab() : null;

            // Empties all four grids, then reloads without removing trailing rows.
            refreshRelationData();

            //恢复刷新前的签页焦点
            if (currentTabControl != null && !StringUtil.isBlank(currentTabKey)) {
                currentTabControl.activeTab(currentTabKey);
            }

            //刷新后执行已归档判断，已归档则隐藏添加关联
            this.getView().setVisible(!isCurrentArchived(), "eafc_add_relation");

        }
    }


    /**
     * 判断当前档案是否已归档
     * 查询当前档案主表字段eafc_data_stauts，与已归档状态比较
     */
    private boolean isCurrentArchived() {
        // Returns false when there is no current id or the record row is not found, which leaves
        // the add-relation button visible.
        Long fid = this.getCurrentFid();
        String businessType = this.getCurrentBusinessType();
        if (fid == null) {
            return false;
        }
        //发票关联时加载的是eafc_invoice实体，其余均用eafc_base_bill
        String entityName = "FP".equals(businessType) ? "eafc_invoice" : "eafc_base_bill";
        // The record is read from eafc_invoice for category FP and from eafc_base_bill for every
        // other category, matching the entity formShowData read the category from.
        DynamicObject archivalObj = QueryServiceHelper.queryOne(
                entityName, "eafc_data_stauts", new QFilter("id", "=", fid).toArray());

        if (archivalObj == null) {
            return false;
        }

        String dataStatus = archivalObj.getString("eafc_data_stauts");
        // Archived means eafc_data_stauts equals the value of the DataStauts.VAR_5 constant; any
        // other value, including null, counts as not archived.
        return EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dataStatus);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Acts only on Yes answers to dialogs whose id starts with deleteRelation_. cellClick
        // builds that id from the operation field and row index.
        super.confirmCallBack(event);
        //接收确认框回调，处理删除关联关系操作
        //callbackId格式：deleteRelation_operation4_行号（如 deleteRelation_operation4_0）
        String callBackId = event.getCallBackId();
        if (callBackId != null && callBackId.startsWith("deleteRelation_") && MessageBoxResult.Yes.equals(event.getResult())) {
            String remaining = callBackId.substring("deleteRelation_".length());
            // The row index is split off at the last underscore, so field names that contain
            // underscores still parse. Example: "deleteRelation_operation5_3" leaves
            // "operation5_3", which yields field operation5 and row 3.
            int lastUnderscore = remaining.lastIndexOf("_");
            String operationField = remaining.substring(0, lastUnderscore);
            int rowIndex = Integer.parseInt(remaining.substring(lastUnderscore + 1));
            deleteRelationByOperation(operationField, rowIndex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Reacts only to the match form's close; the saved tab is not restored here, so the
        // record's own tab becomes active again.
        super.closedCallBack(event);
        //接收添加关联窗口关闭后的回调，刷新当前列表
        if ("addRelationCallback".equals(event.getActionId())) {
            refreshRelationData();
        }
    }

    /**
     * 根据operation字段和行号删除档案关联关系
     * @param operationField operation字段名（如 "operation4"）
     * @param rowIndex       行号
     */
    private void deleteRelationByOperation(String operationField, int rowIndex) {
        // Goes from the operation field to its grid, to that grid's id field, to the target id in
        // the clicked row. It stops quietly on an unknown field, a negative row, a missing id or
        // an id that does not parse as a long.
        String entryKey = getEntryKeyByOperation(operationField);
        if (StringUtil.isBlank(entryKey)) {
            return;
        }
        if (rowIndex < 0) {
            return;
        }

        String fidField = getFidFieldByEntry(entryKey);
        Object targetId = this.getModel().getValue(fidField, rowIndex);
        Long fid = this.getCurrentFid();
        if (targetId == null || fid == null) {
            return;
        }

        // The link table and columns depend on both the current record's category and the clicked
        // grid; see getRelationColumns.
        String[] relationInfo = getRelationColumns(operationField);
        if (relationInfo == null) {
            return;
        }

        String relationEntity = relationInfo[0];
        String col1 = relationInfo[1];
        String col2 = relationInfo[2];

        Long otherId;
        try {
            otherId = Long.parseLong(String.valueOf(targetId));
        } catch (NumberFormatException ex) {
            return;
        }

        //两个方向的关联记录都删除
        QFilter orientation1 = new QFilter(col1, "=", fid).and(new QFilter(col2, "=", otherId));
        // Deletes the link in both column orders, so the delete works no matter which side stored
        // the current record. Example: a voucher and a bill give (voucherid = record and billid =
        // target) OR (voucherid = target and billid = record). For bill-relation pairs this covers
        // upstream and downstream rows alike.
        QFilter orientation2 = new QFilter(col1, "=", otherId).and(new QFilter(col2, "=", fid));
        DeleteServiceHelper.delete(relationEntity, new QFilter[]{orientation1.or(orientation2)});

        //刷新前保存当前激活的签页key
        Tab currentTabControl = this.getControl("eafc_tabap");
        String currentTabKey = currentTabControl != null ? currentTabControl.getCurrentTab() : null;

        // The grids are reloaded from the database, so the deleted row disappears and the tab
        // counts drop. The active tab is saved before the reload and restored after it, as in
        // itemClick.
        refreshRelationData();

        //恢复刷新前的签页焦点
        if (currentTabControl != null && !StringUtil.isBlank(currentTabKey)) {
            currentTabControl.activeTab(currentTabKey);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RelationArchivalFormPlugin_15", "eafc-collect"));
    }

    /**
     * 刷新当前档案关联数据：删除所有分录之后重新加载，确保数据与数据库一致
     */
    private void refreshRelationData() {
        // Clears every grid before reloading, so loader indexes start at 0 and nothing from the
        // previous load stays in the grids. The fields and page cache are overwritten by
        // formShowData, or left as they were if it stops early.
        this.getModel().deleteEntryData("eafc_entryentity");
        this.getModel().deleteEntryData("eafc_entryentity1");
        this.getModel().deleteEntryData("eafc_entryentity2");
        this.getModel().deleteEntryData("eafc_entryentity3");

        this.formShowData(false);
    }

    /**
     * 根据operation字段名获取对应的分录标识
     * @param operation operation字段名（如 "operation4"）
     * @return 分录标识（如 "eafc_entryentity"），未匹配返回空字符串
     */
    private String getEntryKeyByOperation(String operation) {
        // Maps each delete flag field to its grid; any other name gives "", which
        // deleteRelationByOperation treats as "do nothing".
        switch (operation) {
            case "operation4": return "eafc_entryentity";
            case "operation5": return "eafc_entryentity1";
            case "operation6": return "eafc_entryentity2";
            case "operation7": return "eafc_entryentity3";
            default: return "";
        }
    }

    /**
     * Maps each grid to the field that holds the linked record's id. An unknown key gives "".
     */
    private String getFidFieldByEntry(String entryKey) {
        switch (entryKey) {
            case "eafc_entryentity": return "fid";
            case "eafc_entryentity1": return "fid1";
            case "eafc_entryentity2": return "fid2";
            case "eafc_entryentity3": return "fid3";
            default: return "";
        }
    }

    /**
     * 根据当前档案类型与点击的operation所属分录，解析出要删除的关联表列。
     * @return {关联表标识, 当前档案列, 关联目标列}；无法解析时返回null
     */
    private String[] getRelationColumns(String operationField) {
        String self = kindOfBusiness(getCurrentBusinessType());
        String other = kindOfOperation(operationField);
        if (self == null || other == null) {
            return null;
        }
        // Same-kind pairs use eafc_bill_relation only for vouchers and bills; two bank receipts or
        // two invoices give null.
        if (self.equals(other)) {
            //同类档案之间仅凭证与单据存在上下游关联
            if ("V".equals(self) || "B".equals(self)) {
                return new String[]{"eafc_bill_relation", "eafc_billid", "eafc_upper_billid"};
            }
            return null;
        }
        // The kinds are ordered first, so both directions share one case. Example: category PZ (V)
        // with a click in operation4 (B) gives "BV", which maps to eafc_voucher_bill with
        // eafc_voucherid and eafc_billid.
        String pair = pairKey(self, other);
        // Pairs without a case, such as invoice with bank receipt ("IK"), return null, so nothing
        // is deleted.
        switch (pair) {
            case "BV": return new String[]{"eafc_voucher_bill", "eafc_voucherid", "eafc_billid"};
            case "IV": return new String[]{"eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid"};
            case "KV": return new String[]{"eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid"};
            case "BI": return new String[]{"eafc_bill_invoice", "eafc_billid", "eafc_invoiceid"};
            case "BK": return new String[]{"eafc_bill_bank_receipt", "eafc_billid", "eafc_bankreceiptid"};
            default: return null;
        }
    }

    /** 将三级类别映射为档案类型标识：V记账凭证/B单据/K银行回单/I发票 */
    private String kindOfBusiness(String businessType) {
        // A category other than these four, or null, gives null.
        if ("PZ".equals(businessType)) { return "V"; }
        if ("DY".equals(businessType)) { return "B"; }
        if ("HD".equals(businessType)) { return "K"; }
        if ("FP".equals(businessType)) { return "I"; }
        return null;
    }

    /** 将operation字段映射为被点击分录对应的档案类型标识 */
    private String kindOfOperation(String operationField) {
        // Each flag field names the kind of record listed in its grid, not the kind of the current
        // record.
        switch (operationField) {
            case "operation4": return "B";
            case "operation5": return "I";
            case "operation6": return "K";
            case "operation7": return "V";
            default: return null;
        }
    }

    /** 将两个档案类型字母按固定顺序（B/I/K/V）拼成对键，便于switch */
    private String pairKey(String a, String b) {
        // Orders by position in "BIKV". Example: pairKey("V","B") finds V at 3 and B at 0, so it
        // returns "BV"; pairKey("B","I") returns "BI".
        String order = "BIKV";
        if (order.indexOf(a) <= order.indexOf(b)) {
            return a + b;
        }
        return b + a;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // The row is read from the grid of the active tab, not from the grid that raised the
        // event. If no known tab is active, fid and arcorg stay null.
        String key = cellClickEvent.getFieldKey();//字段标识
        EntryGrid entryGrid = (EntryGrid)cellClickEvent.getSource();
        // The tab key decides which id and archive-organization fields are read. Each tab's grid
        // uses its own suffix: none, 1, 2 or 3.
        String currentTab = this.<Tab>getControl("eafc_tabap").getCurrentTab();//获取当前签页
        DynamicObject rowData = new DynamicObject();
        Object fid = null;
        Object arcorg = null;
        if ("eafc_tabpageap".equals(currentTab)) {//业务单据页签
            rowData = entryGrid.getModel().getEntryRowEntity("eafc_entryentity", cellClickEvent.getRow());
            fid = rowData.get("fid");
            arcorg = rowData.get("eafc_arcorg.id");
        } else if ("eafc_tabpageap1".equals(currentTab)) {//发票页签
            rowData = entryGrid.getModel().getEntryRowEntity("eafc_entryentity1", cellClickEvent.getRow());
            fid = rowData.get("fid1");
            arcorg = rowData.get("eafc_arcorg1.id");
        } else if ("eafc_tabpageap2".equals(currentTab)) {//回单页签
            rowData = entryGrid.getModel().getEntryRowEntity("eafc_entryentity2", cellClickEvent.getRow());
            fid = rowData.get("fid2");
            arcorg = rowData.get("eafc_arcorg2.id");
        } else if ("eafc_tabpageap3".equals(currentTab)) {//凭证页签
            rowData = entryGrid.getModel().getEntryRowEntity("eafc_entryentity3", cellClickEvent.getRow());
            fid = rowData.get("fid3");
            arcorg = rowData.get("eafc_arcorg3.id");
        }


        //点击operation4~operation7单元格时：弹出确认框，点"是"后删除关联关系
        if ("operation4".equals(key) || "operation5".equals(key)
                || "operation6".equals(key) || "operation7".equals(key)) {
            // The flag is read from the page model by field key and row, not from rowData.
            int rowIndex = cellClickEvent.getRow();
            Object opValue = this.getModel().getValue(key, rowIndex);
            // Only rows whose flag is "1", set by the loaders for manual links, get the confirm
            // dialog. Other cells in these columns do nothing.
            if ("1".equals(String.valueOf(opValue))) {
                this.getView().showConfirm(
                        ResManager.loadKDString("是否确认删除该关联关系？", "RelationArchivalFormPlugin_14", "eafc-collect"),
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("deleteRelation_" + key + "_" + rowIndex, this));
            }
            // Returns so that a delete-column click never falls through to the detail-opening
            // branch below.
            return;
        }

        //点击operation~operation3单元格时：打开档案详情
        if (("operation".equals(key) || "operation1".equals(key) || "operation2".equals(key) || "operation3".equals(key))) {
            // 判断用户是否有该记录组织的权限
            Object pk = fid;
            // The row's archive organization must be in the current user's organization list from
            // ShouldCollectDataHelper; otherwise a tip is shown and no form opens.
            List<Long> currentUserAcrOrgList = ShouldCollectDataHelper.getCurrentUserAcrOrgList(getPageCache(),this.getView());
            if (!currentUserAcrOrgList.contains(arcorg)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织无权限访问该数据", "RelationArchivalFormPlugin_13", "eafc-collect"));
                return;
            }
            // The detail form receives the record id wrapped in a one-element list under
            // voucherId, plus isVoucherRelation "1".
            List<Object> pkIds = new ArrayList<>();
            pkIds.add(pk);
            FormShowParameter billShowParameter = new FormShowParameter();
            billShowParameter.setFormId("eafc_voucher_details");
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCustomParam("voucherId", pkIds);
            billShowParameter.setCustomParam("isVoucherRelation", "1");
            //发票签页打开详情时传入来源类型
            if("eafc_tabpageap1".equals(currentTab)){
                // Only the invoice tab adds sourceType 3; the other tabs send no source type.
                billShowParameter.setCustomParam("sourceType",3);
            }
            this.getView().showForm(billShowParameter);
        }

    }

    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Stores the key of the newly selected tab in the page cache under currentTabKey.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("currentTabKey", tabKey);

    }
}
