/*
 * Links the bank receipts passed in by the opening form to vouchers looked up from this dialog's
 * entry rows, then records the link, a task and its logs. Clicking OK runs bankRelationVoucher,
 * which turns each row's period, number and type into a voucher query scoped by the cross_arcorg
 * setting, and stops at the first row that fails. saveVoucherBank then works one voucher at a
 * time: it rebuilds the manual link rows, marks receipts as linked, recomputes the voucher's
 * collect status, and saves it. It also logs behavior, starts inspection, syncs file way, and
 * writes a task and per-receipt logs. Task numbers come from a per-day counter kept in the shared
 * distributed cache.
 */
package kd.eafc.collect.formplugin.relation;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.collect.service.RegisterConfirmService;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.FpyMatchRelateConfConstant;
import kd.eafc.common.constant.collect.FpyRelationTaskConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class RelationVoucherFormPlugin extends AbstractFormPlugin {

    // ~ Fields
    // --------------------------------------------------------------------------------------------------------------------

    private static final String BTN_OK = "btnok";
    /**
     * Distributed cache region "eafc", shared across sessions and server instances, so the per-day
     * task counter stays unique cluster-wide.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * Prefix of the counter key; getTaskNo appends the yyyyMMdd date, so each day has its own
     * counter.
     */
    private static final String REDIS_TASK_KEY = "relation:task:";
    // ~ Methods
    // --------------------------------------------------------------------------------------------------------------------

    /**
     * ～添加事件监听～
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() is never called for the OK button.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 执行默认方法，若子类未重写父类方法，则父类方法不可缺省
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the OK button starts linking; other controls just get the base behavior.
        if (BTN_OK.equals(key)) {
            bankRelationVoucher();
        }
    }

    /**
     * Validates every entry row before anything is saved, collecting all matched vouchers and
     * handing them to saveVoucherBank only if every row succeeds.
     */
    public void bankRelationVoucher() {
        //按分录逐行查询凭证：校验属期、凭证号、凭证类型，并按跨组织设置过滤机构、账套
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        DynamicObjectCollection eafcEntryentity = this.getModel().getEntryEntity("eafc_entryentity");
        // An empty entry shows a tip and saves nothing.
        if (eafcEntryentity == null || eafcEntryentity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("凭证为空", "RelationVoucherFormPlugin_0",
                    "eafc-collect", new Object[]{}));
            return;
        }
        // Values the opening form passed in; arcOrgId scopes the query when cross_arcorg is empty
        // or "1", bookTypeId only when it is empty.
        Object arcOrgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
        Object bookTypeId = this.getView().getFormShowParameter().getCustomParam("bookTypeId");
        for (int i = 0; i < eafcEntryentity.size(); i++) {
            Date period = (Date) this.getModel().getValue("eafc_period", i);
            // A missing period aborts the whole action; since saving happens after the loop, rows
            // already matched are discarded.
            if (period == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择属期", "RelationVoucherFormPlugin_1",
                        "eafc-collect", new Object[]{}));
                return;
            }
            String voucherNum = (String) this.getModel().getValue("eafc_vouchernum", i);
            String voucherType = (String) this.getModel().getValue("eafc_voucher_type", i);
            // The period is widened to its whole calendar month in the system zone, e.g. a period
            // in mid-February of a leap year gives the 1st at 00:00:00 through the 29th at
            // 23:59:59.999999999. Date keeps milliseconds, so the end becomes ...59.999.
            LocalDateTime localDateTime = period.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            // 获取月初日期
            LocalDateTime startOfMonth = localDateTime.withDayOfMonth(1)
                    .withHour(0)
                    .withMinute(0)
                    .withSecond(0)
                    .withNano(0);
            // 获取月末日期
            LocalDateTime endOfMonth = localDateTime.withDayOfMonth(
                            localDateTime.getMonth().length(localDateTime.toLocalDate().isLeapYear()))
                    .withHour(23)
                    .withMinute(59)
                    .withSecond(59)
                    .withNano(999999999);
            // 将 LocalDateTime 转换回 Date
            Date startDate = Date.from(startOfMonth.atZone(ZoneId.systemDefault()).toInstant());
            Date endDate = Date.from(endOfMonth.atZone(ZoneId.systemDefault()).toInstant());
            // List of archive orgs available to the current user; it is only applied when
            // cross_arcorg is "2".
            List<Long> currentUserAcrOrgList = ShouldCollectDataHelper.getCurrentUserAcrOrgList(this.getPageCache(), this.getView());
            // Matches vouchers with the same number and type, a period inside the month, and a
            // data status other than "5".
            QFilter qFilter = new QFilter("eafc_vouchernum", QCP.equals, voucherNum)
                    .and("eafc_voucher_type", QCP.equals, voucherType)
                    .and("eafc_period", QCP.large_equals, startDate)
                    .and("eafc_period", QCP.less_equals, endDate)
                    .and("eafc_data_stauts", QCP.not_equals, "5");
            // flag marks the cross-org modes, in which several matching vouchers are accepted and
            // all of them are linked.
            boolean flag = false;
            Object crossArcOrg = this.getModel().getValue("cross_arcorg");
            // Empty cross_arcorg limits the search to the opener's org and book type. "2" allows
            // any of the user's orgs, and "1" allows the opener's org with any book type. Any
            // other value adds no org filter and leaves flag false.
            if (StringUtil.isEmpty(crossArcOrg)) {
                qFilter.and("eafc_arcorg", QCP.equals, arcOrgId)
                        .and("eafc_book_type", QCP.equals, bookTypeId);
            } else {
                if ("2".equals(crossArcOrg.toString())) {
                    qFilter.and("eafc_arcorg", QCP.in, currentUserAcrOrgList);
                    flag = true;
                } else if ("1".equals(crossArcOrg.toString())) {
                    qFilter.and("eafc_arcorg", QCP.equals, arcOrgId);
                    flag = true;
                }
            }
            // These fields are what saveVoucherBank and createRelationLog later read from each
            // voucher.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher",
                    "fid,eafc_uniqueid,eafc_vouchernum,eafc_voucher_type,eafc_period," +
                            "eafc_arcorg,eafc_book_type,eafc_data_stauts,eafc_business," +
                            "eafc_file_code,eafc_file_sign", qFilter.toArray());

            // The message uses a 1-based row number, e.g. the third row is reported as row 3.
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("第", "RelationVoucherFormPlugin_2", "eafc-collect", new Object[]{}) +
                                (i + 1)
                                + ResManager.loadKDString("行未找到凭证(请检查凭证是否已归档或者是否需要跨组织)",
                                "RelationVoucherFormPlugin_3", "eafc-collect", new Object[]{}));
                return;
            }
            // Outside the cross-org modes a row must resolve to exactly one voucher.
            if (!flag && dynamicObjects.length > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("第", "RelationVoucherFormPlugin_2", "eafc-collect", new Object[]{}) +
                                (i + 1)
                                + ResManager.loadKDString("行找到多个凭证，请检查",
                                "RelationVoucherFormPlugin_4", "eafc-collect", new Object[]{}));
                return;
            }
            // Every match is appended; a voucher matched by two rows is added, and later
            // processed, twice.
            for (int j = 0; j < dynamicObjects.length; j++) {
                dynamicObjectList.add(dynamicObjects[j]);
            }
        }

        // Reached only when every row produced at least one voucher.
        this.saveVoucherBank(dynamicObjectList);
    }

    /**
     * Processes each voucher on its own: links, status, saves, inspection and task/log all happen
     * per voucher, and the dialog closes only after the last one.
     */
    private void saveVoucherBank(List<DynamicObject> voucherObjects) {
        //begin 变更收集数据状态
        // length is the receipt count and is only used in the task's result text.
        JSONArray bankKeyIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("bankKeyIds");
        int length = bankKeyIds.toArray().length;
        //针对 收关系中的凭证 设定归档方式
        BusinessTypeConfig btConfig = new BusinessTypeConfig();
        // One helper instance serves all vouchers.
        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        for (DynamicObject voucherObject : voucherObjects) {
            // Fresh lists per voucher, so each save, behavior log and inspection covers only this
            // voucher and its receipts.
            List<DynamicObject> behavoirList = new ArrayList<>();
            List<DynamicObject> baseBillList = Lists.newLinkedList();
            // 新增凭证回单关系对象，保存之
            List<DynamicObject> saveList = Lists.newLinkedList();
            Long voucherId = voucherObject.getLong("id");
            List<Long> voucherIdList = new ArrayList<>();
            // voucherIdList holds just this voucher for updateVoucherFileWay. Next, existing links
            // between this voucher and these receipts whose source system is in MANUAL_SOURCE are
            // deleted, so running again does not duplicate them.
            voucherIdList.add(voucherId);
            // 删除既存
            DeleteServiceHelper.delete("eafc_voucher_bank_receipt",
                    new QFilter[]{
                            new QFilter("eafc_voucherid", QCP.equals, voucherId),
                            new QFilter("eafc_bankreceiptid", QCP.in, bankKeyIds),
                            new QFilter("eafc_source_system", QCP.in, FpyMatchRelateConfConstant.MANUAL_SOURCE)});

            for (Object bankKeyId : bankKeyIds.toArray()) {
                DynamicObject bankObj = BusinessDataServiceHelper.loadSingle(bankKeyId, "eafc_bank_receipt");
                // The receipt is saved only when its linked flag flips from false to true; the
                // unboxing needs the field to be non-null.
                if (!(Boolean) bankObj.get("eafc_isrel_voucher")) {
                    bankObj.set("eafc_isrel_voucher", true);
                    SaveServiceHelper.save(new DynamicObject[]{bankObj});
                }
                // One link row per voucher and receipt pair, e.g. 2 vouchers and 3 receipts give 6
                // rows.
                DynamicObject voucherBank = BusinessDataServiceHelper.newDynamicObject("eafc_voucher_bank_receipt");
                voucherBank.set("eafc_voucherid", voucherObject.get("id"));
                voucherBank.set("eafc_voucher_no", voucherObject.get("eafc_uniqueid"));
                voucherBank.set("eafc_bankreceiptid", bankKeyId);
                voucherBank.set("eafc_bankreceiptno", bankObj.get("eafc_uniqueid"));
                // The source system is stored as the localized text for manual entry.
                voucherBank.set("eafc_source_system", ResManager.loadKDString("手工", "RelationVoucherFormPlugin_5",
                        "eafc-collect", new Object[]{}));
                saveList.add(voucherBank);
                behavoirList.add(bankObj);
            }

            //收关系后更新凭证的收集数据状态
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(voucherObject.get("id"), "eafc_base_bill");
            String currentStatus = dynamicObject.getString("eafc_data_stauts");
            // The status is left as is only when it is VAR_12 and register confirmation is
            // enabled; otherwise it is recalculated.
            if (!EafcBaseBillConstant.DataStauts.VAR_12.getValue().equals(currentStatus) || !RegisterConfirmService.isRegisterConfirmEnabled()) {
                // A voucher already tied to a volume (non-zero relation id) goes straight to
                // VAR_3.
                if (0L != dynamicObject.getLong("eafc_volume_relationid")) {
                    dynamicObject.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_3.getValue());
                } else {
                    DynamicObject businessTypeObj = dynamicObject.getDynamicObject("eafc_business");
                    boolean isFileLevel = false;
                    if (businessTypeObj != null) {
                        int businessTypeCode = businessTypeObj.getInt("eafc_businesstype");
                        // Business types matching DY, HD or FP count as file level; otherwise the
                        // default category scheme's management standard decides, and any exception
                        // there leaves it false.
                        isFileLevel = btConfig.isMatch(businessTypeCode, "DY")
                                || btConfig.isMatch(businessTypeCode, "HD")
                                || btConfig.isMatch(businessTypeCode, "FP");
                        if (!isFileLevel) {
                            try {
                                ManagementStandard ms = cateHelper.defaultScheme().getManagementStandard(businessTypeObj.getLong("id"));
                                if (ms != null) {
                                    isFileLevel = ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(ms.getAggregLevel());
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                    // File level gives VAR_3, everything else, including a voucher with no
                    // business type, gives VAR_2.
                    dynamicObject.set("eafc_data_stauts",
                            isFileLevel
                                    ? EafcBaseBillConstant.DataStauts.VAR_3.getValue()
                                    : EafcBaseBillConstant.DataStauts.VAR_2.getValue());
                }
            }
            baseBillList.add(dynamicObject);
            behavoirList.add(dynamicObject);

            // Each voucher saves, and hands to the inspection, only its own entries.
            EafcUtil.save(saveList);
            // Link rows are saved before the base bill's save operation, which then runs through
            // the platform's operation pipeline.
            SaveServiceHelper.saveOperate("eafc_base_bill", baseBillList.toArray(new DynamicObject[0]), OperateOption.create());


            // The list always holds at least the voucher, so behavior is always logged.
            if (behavoirList.size() > 0) {
                BehaviorSaveService.saveBehavior(behavoirList.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_3.getValue());
            }
            //依据配置生成待办单据
            AbstractFourInspect.startHandleInspect(baseBillList.toArray(new DynamicObject[baseBillList.size()]));
            // 同步案卷中相关单据归档方式
            ArchiveUtil.updateVoucherFileWay(voucherIdList,
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new ArrayList<>());

            // 创建任务和日志
            String taskNo = createRelationTask(length);
            // Each voucher gets its own task, and each task reports the full receipt count, not a
            // per-voucher count.
            createRelationLog(taskNo, voucherObject, bankKeyIds.toArray());


        }
        //end

        this.getView().returnDataToParent("success");
        // Saves happen per voucher, so an exception partway leaves earlier vouchers' changes saved
        // and the dialog open without returning "success".
        this.getView().close();
    }

    /**
     * Builds and saves a completed relation task, from bank receipts to vouchers, stamped with the
     * current user and time, and returns its number for the logs.
     */
    public String createRelationTask(int length) {

        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("fpy_relation_task");
        // The number is taken before the save, so a failed save still consumes a counter value.
        String taskNo = getTaskNo();
        // 任务编号
        task.set("fpy_task_no", taskNo);
        // 关联源
        task.set("fpy_source", ResManager.loadKDString("银行回单", "RelationVoucherFormPlugin_6",
                "eafc-collect", new Object[]{}));
        // 关联目标
        task.set("fpy_targets", ResManager.loadKDString("凭证", "RelationVoucherFormPlugin_7",
                "eafc-collect", new Object[]{}));
        // 任务开始时间
        task.set("fpy_start_time", new Date());
        // 任务状态 完成
        task.set("fpy_status", "2");
        //创建人
        RequestContext context = RequestContext.get();
        // The creator is the user of the current request.
        task.set("fpy_creater", context.getUserId());
        //创建日期
        task.set("fpy_createdate", new Date());
        QueryServiceHelper.queryOne("eafc_arc_org", "id",
                new QFilter[]{new QFilter("number", QCP.equals, RequestContext.get().getTenantId())});
        //类型
        task.set("eafc_type", FpyRelationTaskConstant.eafcType.VAR_2.getValue());
        // The archive org comes from the opener's "createrArcOrgId" parameter, not from the
        // voucher.
        task.set("eafc_arcorg", this.getView().getFormShowParameter().getCustomParam("createrArcOrgId"));
        //结束时间
        task.set("fpy_end_time", new Date());
        // With 3 receipts the result reads the localized "linked successfully: 3 items".
        task.set("fpy_result_desc", ResManager.loadKDString("关联成功：", "RelationVoucherFormPlugin_8",
                "eafc-collect", new Object[]{}) + length
                + ResManager.loadKDString("条", "RelationVoucherFormPlugin_9",
                "eafc-collect", new Object[]{}));


        SaveServiceHelper.save(new DynamicObject[]{task});
        return taskNo;
    }


    /**
     * The first call on a day creates the key at 1, so the third task that day is GLRW_ plus the
     * date plus 000003. %06d sets a minimum width, so counts past 999999 grow longer.
     */
    private static String getTaskNo() {
        // 生成任务编号：日期 + 6位当日流水号
        String date = DateUtils.getDate("yyyyMMdd");
        // 第一次会生成,时间失效,自增时间共享
        long incr = CACHE.incrBy(REDIS_TASK_KEY + date, 1);
        // Expiry is reset to 86400 seconds (one day) on every call, so a day's key lapses about a
        // day after its last use.
        CACHE.expireAfter(REDIS_TASK_KEY + date, 86400);
        return String.format("GLRW_%s%06d", date, incr);
    }

    /**
     * Writes one log per receipt, with source fields read from the receipt and target fields
     * copied from the voucher, all tagged with the task number.
     */
    public void createRelationLog(String taskNo, DynamicObject voucherObject, Object[] bankKeyIds) {
        Object voucherId = voucherObject.get("id");
        Object voucherBookType = voucherObject.get("eafc_book_type");
        // The dotted path reads the id of the referenced archive org.
        Object voucherOrg = voucherObject.get("eafc_arcorg.id");
        Object voucherBusiness = voucherObject.get("eafc_business");
        Object voucherFileCode = voucherObject.get("eafc_file_code");
        Object voucherFileSign = voucherObject.get("eafc_file_sign");
        for (Object bankKeyId : bankKeyIds) {
            DynamicObject relationLogObject = BusinessDataServiceHelper.newDynamicObject("fpy_relation_log");
            // Each receipt is queried separately by id for its book type, org, business and file
            // fields.
            DynamicObject bankObject = QueryServiceHelper.queryOne("eafc_bank_receipt",
                    "id,eafc_book_type,eafc_arcorg,eafc_business,eafc_file_code,eafc_file_sign",
                    new QFilter[]{new QFilter("id", QCP.equals, bankKeyId)});
            relationLogObject.set("fpy_id", bankObject.get("id"));
            relationLogObject.set("fpy_book_type", bankObject.get("eafc_book_type"));

            relationLogObject.set("eafc_arcorg", bankObject.get("eafc_arcorg"));
            relationLogObject.set("fpy_business", bankObject.get("eafc_business"));
            relationLogObject.set("fpy_file_code", bankObject.get("eafc_file_code"));
            relationLogObject.set("fpy_file_sign", bankObject.get("eafc_file_sign"));
            relationLogObject.set("fpy_id_tar", voucherId);
            relationLogObject.set("fpy_book_type_tar", voucherBookType);
            relationLogObject.set("fpy_arcorg_tar", voucherOrg);
            relationLogObject.set("fpy_business_tar", voucherBusiness);
            relationLogObject.set("fpy_file_code_tar", voucherFileCode);
            relationLogObject.set("fpy_file_sign_tar", voucherFileSign);
            relationLogObject.set("fpy_task_no", taskNo);
            // Mode "3" and status "1" are fixed for every log written here.
            relationLogObject.set("fpy_relation_mode", "3");
            relationLogObject.set("fpy_relation_status", "1");
            relationLogObject.set("fpy_description", ResManager.loadKDString("关联成功", "RelationVoucherFormPlugin_10",
                    "eafc-collect", new Object[]{}));
            RequestContext context = RequestContext.get();
            relationLogObject.set("fpy_operator", context.getUserId());
            relationLogObject.set("fpy_createdate", new Date());
            // Links made here come from no matching configuration or rule, so both are left empty.
            relationLogObject.set("fpy_relation_conf", null);
            relationLogObject.set("fpy_rule_name", null);
            //关联创建
            SaveServiceHelper.save(new DynamicObject[]{relationLogObject});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }
}
