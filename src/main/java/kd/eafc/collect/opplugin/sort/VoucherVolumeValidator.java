/*
 * Validates volumes built by voucher-level archive sorting on the server side, picking a check by
 * operation key for save, reverse archive and delete; any other key passes with no check. Each
 * check walks the entities of the current operation and records problems with addErrorMessage
 * against the matching entity instead of throwing, so one batch can collect messages for many
 * volumes. Reverse archive runs a chain of database lookups (pending approval intents, destruction
 * bills, storage status, borrow applications) and stops at the first one that blocks a given
 * volume. Save first checks required fields volume by volume, then checks book numbers across the
 * whole batch and against stored volumes sharing organisation, book type, business type and
 * period. Delete refuses volumes received by transfer and volumes whose files are archiving or
 * already archived.
 */
package kd.eafc.collect.opplugin.sort;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.CategorySchemeRow;
import kd.eafc.common.constant.aruse.EafcAruseBorrowApplyConstant;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.QueryUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 凭证级归档整理——案卷保存、取消归档、删除的服务端校验
 */
public class VoucherVolumeValidator extends AbstractValidator {


    /**
     * Entry point called by the validation framework; the only state it reads is the operation key
     * and the data entities supplied by AbstractValidator.
     */
    @Override
    public void validate() {
        String opKey = getOperateKey();
        switch (opKey) {
            case "save":
                //保存校验
                checkSave();
                break;
            case "reverse_archive": {
                //取消归档
                checkReverseArchive();
                break;
            }
            case "delete":
                //校验删除
                checkDelete();
                break;
            default:
                break;
        }
    }

    /**
     * 反归档的校验
     */
    private void checkReverseArchive() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> volumeIds = Arrays.stream(dataEntities)
                .map(item -> (Long) item.getDataEntity().getPkValue()).collect(Collectors.toList());
        List<String> volumeIdsStr = volumeIds.stream().map(Object::toString).collect(Collectors.toList());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            Long billId = (Long) billObj.getPkValue();
            // Asks the intent service whether the volume or its files are involved in a
            // management-type intent still in approval. On conflict, the message names that bill's
            // type name and number.
            IntentServiceHelper.ConflictInfo mgmtConflict = IntentServiceHelper.checkIntentConflictForVolumeAndFiles(billId,
                    EafcArchiveIntentConstant.OpType.MGMT.getValue(), 0L);
            if (mgmtConflict.isConflict()) {
                String mgmtMsg = String.format(ResManager.loadKDString(
                        "案卷或卷内文件存在审批中的单据（%s）（%s），不可取消归档",
                        "VoucherVolumeValidator_0_intent",
                        "eafc-collect", new Object[0]),
                        mgmtConflict.getBillTypeName(), mgmtConflict.getBillNo());
                this.addErrorMessage(dataEntity, mgmtMsg);
                continue;
            }
            // 校验案卷是否存在销毁处置单中
            DynamicObjectCollection destructionRows = QueryServiceHelper.query(
                    "eafc_destruction_info",
                    "billno",
                    new QFilter[]{
                            new QFilter("eafc_entryentity.eafc_relation_fid",
                                    "=", billId.toString())
                    }
            );
            // The query above matches destruction bills whose entry rows reference this volume by
            // its id as a string. A non-empty result blocks reverse archive.
            if (destructionRows != null && !destructionRows.isEmpty()) {
                // Shows at most five distinct, non-blank bill numbers. For example, seven rows
                // holding numbers A, B, A, C, D, E, F give "A, B, C, D, E".
                String destructionBillNos = destructionRows.stream()
					.map(r -> r.getString("billno"))
					.filter(StringUtils::isNotBlank)
					.distinct()
					.limit(5)
					.collect(Collectors.joining(", "));
                // If every returned bill number is blank, the message without numbers is used, so
                // the placeholder is never filled with an empty string.
                String destructionMsg = StringUtils.isNotBlank(destructionBillNos)
                        ? String.format(ResManager.loadKDString(
                                "销毁处置单中存在该案卷（单号：%s），不可取消归档",
                                "VoucherVolumeValidator_1_billno",
                                "eafc-collect", new Object[0]), destructionBillNos)
                        : ResManager.loadKDString(
                                "销毁处置单中存在该案卷,不可取消归档",
                                "VoucherVolumeValidator_1",
                                "eafc-collect", new Object[0]
                        );
                this.addErrorMessage(dataEntity, destructionMsg);
                continue;
            }
            // Looks up the stored volume record by id rather than trusting the in-memory entity. A
            // stored fpy_storage_status of "2" is refused with the out-of-storage message.
            if (QueryServiceHelper.exists("eafc_volume",
                    new QFilter[]{new QFilter("id", "=", billId),
                            new QFilter("fpy_storage_status", "=", "2")})) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("该案卷已出库,不可取消归档",
                                "VoucherVolumeValidator_2",
                                "eafc-collect", new Object[0]));
                continue;
            }
            // Collects the primary keys of base bills whose eafc_volume_relationid is this volume.
            // The three borrow queries below run only when at least one such file exists.
            List<Object> volumeFileIds = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "in", billId)},
                    null, -1);
            if (!volumeFileIds.isEmpty()) {
                List<String> volumeFileIdsStr = volumeFileIds.stream().map(Object::toString).collect(Collectors.toList());
                // 查询状态为 2、3、5、7 的借阅申请单
                DynamicObjectCollection queryBorrowApply = QueryServiceHelper.query(
                        "eafc_aruse_borrow_apply",
                        "billno,billstatus",
                        new QFilter[]{
                                new QFilter("eafc_entryentity.eafc_relation_fid1", "in", volumeFileIdsStr),
                                new QFilter("eafc_borrow_way", "=", EafcAruseBorrowApplyConstant.BorrowWay.VAR_1.getValue()),
                                new QFilter("billstatus", "in", new String[]{"2", "3", "5", "7"})
                        }
                );
                // Second query, for the whole-volume borrow way: it matches entries by the volume
                // id itself rather than by file ids.
                DynamicObjectCollection queryVolumeBorrowApply = QueryServiceHelper.query(
                        "eafc_aruse_borrow_apply",
                        "billno,billstatus",
                        new QFilter[]{
                                new QFilter("eafc_eafc_entryentity.eafc_relation_fid2", "=", billId.toString()),
                                new QFilter("eafc_borrow_way", "=", EafcAruseBorrowApplyConstant.BorrowWay.VAR_2.getValue()),
                                new QFilter("billstatus", "in", new String[]{"2", "3", "5", "7"})
                        }
                );
                // Third query, for the third borrow way: it matches a different entry table by
                // file ids, using the same status set as the other two.
                DynamicObjectCollection queryBorrowFlApply = QueryServiceHelper.query(
                        "eafc_aruse_borrow_apply",
                        "billno,billstatus",
                        new QFilter[]{
                                new QFilter("eafc_entry_cb.eafc_relation_fid_cb", "in", volumeFileIdsStr),
                                new QFilter("eafc_borrow_way", "=", EafcAruseBorrowApplyConstant.BorrowWay.VAR_3.getValue()),
                                new QFilter("billstatus", "in", new String[]{"2", "3", "5", "7"})
                        }
                );
                // Merges all three results into the first collection, so the status flags and bill
                // numbers below cover every borrow way together.
                queryBorrowApply.addAll(queryVolumeBorrowApply);
                queryBorrowApply.addAll(queryBorrowFlApply);
                // Collects the display name of each status found, each followed by "&". If rows
                // with statuses 2 and 5 exist, the builder holds "name2&name5&", in the fixed
                // order 2, 3, 5, 7 whatever the row order.
                StringBuilder applyStatusSb = new StringBuilder();
                if (queryBorrowApply.stream().anyMatch(
                        item -> EafcAruseBorrowApplyConstant.Billstatus.VAR_2.getValue().equals(item.getString("billstatus")))) {

                            applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_2.getName()).append("&");
                            }
                if (queryBorrowApply.stream().anyMatch(
                        item -> EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getValue().equals(item.getString("billstatus")))) {
                    applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_3.getName()).append("&");
                }
                if (queryBorrowApply.stream().anyMatch(
                        item -> EafcAruseBorrowApplyConstant.Billstatus.VAR_5.getValue().equals(item.getString("billstatus")))) {
                    applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_5.getName()).append("&");
                }
                if (queryBorrowApply.stream().anyMatch(
                        item -> EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getValue().equals(item.getString("billstatus")))) {
                    applyStatusSb.append(EafcAruseBorrowApplyConstant.Billstatus.VAR_7.getName()).append("&");
                }
                // A non-empty builder means at least one matching borrow application exists,
                // because every queried row has one of the four statuses.
                if (applyStatusSb.length() > 0) {
                    // 获取单号（去重）
                    String borrowBillNos = queryBorrowApply.stream()
                            .map(r -> r.getString("billno"))
                            .filter(StringUtils::isNotBlank)
                            .distinct()
                            .limit(5)
                            .collect(Collectors.joining(", "));

                    // The substring drops the trailing "&", turning "name2&name5&" into
                    // "name2&name5". Bill numbers are deduplicated and capped at five, as for
                    // destruction bills.
                    String borrowMsg = StringUtils.isNotBlank(borrowBillNos)
                            ? String.format(ResManager.loadKDString(
                            "案卷的文件存在于 %s 的借阅申请单中（单号：%s），不可取消归档",
                            "VoucherVolumeValidator_3_billno",
                            "eafc-collect", new Object[0]),
                            applyStatusSb.substring(0, applyStatusSb.length() - 1),
                            borrowBillNos)
                            : String
                            .format(ResManager.loadKDString(
                                    "案卷的文件存在于 %s 的借阅申请单中,不可取消归档",
                                    "VoucherVolumeValidator_3",
                                    "eafc-collect", new Object[0]),
                                    applyStatusSb.substring(0, applyStatusSb.length() - 1));

                    this.addErrorMessage(dataEntity, borrowMsg);
                }
            }
        }
    }

    /**
     * 检查保存
     * 1.类别不能为空
     * 2.必要字段未选择：公司、档案门类、档案卷别、年度和属期
     */
    private void checkSave() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject volumeDyObj = dataEntity.getDataEntity();
            // A missing business type is reported on its own, and the rest of this volume's field
            // checks are skipped.
            Object businessObj = volumeDyObj.get("eafc_eafc_business");
            if (businessObj == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("类别不能为空!",
                        "VoucherVolumeValidator_4",
                        "eafc-collect", new Object[0]));
                continue;
            }
            // Resolves the field value, which may be an object or an id, to a business-type
            // object. Its category number and own number decide which period field is required
            // below.
            DynamicObject businessType = QueryUtil.getDynamicObjectOrId("eafc_business_type", businessObj);
            String cateNum = businessType.getString("eafc_category.number");
            String busNum = businessType.getString("number");
            Object pkValue = volumeDyObj.getPkValue();
            DynamicObject org1 = QueryUtil.getDynamicObjectOrId("eafc_arc_org", volumeDyObj.get("eafc_arcorg"));
            DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", volumeDyObj.get("eafc_eafc_book_type"));
            Date yearDate = volumeDyObj.getDate("eafc_year");
            // Organisation, book type, business type and year must all be present before any
            // period field is checked. If one is missing, the single generic message is given and
            // the volume is skipped.
            if (org1 == null || bookType == null || businessType == null || yearDate == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("必要字段未选择",
                        "VoucherVolumeValidator_5",
                        "eafc-collect", new Object[0]));
                continue;
            }else{
                Object orgId = org1.getPkValue();
                Object bookTypeId = bookType.getPkValue();
                Object businessId = businessType.getPkValue();
                String month = volumeDyObj.getString("eafc_month");
                QFilter qFilterVolumes = new QFilter("eafc_arcorg.id",
                        "=", orgId);
                qFilterVolumes.and(new QFilter("id", "!=", pkValue));
                qFilterVolumes.and(new QFilter("eafc_eafc_book_type.id",
                        "=", bookTypeId));
                qFilterVolumes.and(new QFilter("eafc_eafc_business.id",
                        "=", businessId));
                qFilterVolumes.and(new QFilter("eafc_volume_stauts", "!=",
                        "9"));
                QFilter qFilterDate = null;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(yearDate);
                Calendar startYearCal = Calendar.getInstance();
                startYearCal.set(calendar.get(Calendar.YEAR),Calendar.JANUARY,1,0, 0, 0);
                startYearCal.set(Calendar.MILLISECOND, 0);  // 毫秒置零
                Calendar endYearCal = Calendar.getInstance();
                endYearCal.set(calendar.get(Calendar.YEAR),Calendar.DECEMBER,31,23, 59, 59);
                qFilterDate = new QFilter("eafc_year", ">=", startYearCal.getTime())
                        .and("eafc_year", "<=", endYearCal.getTime());
                // The period field required depends on the codes. Category "BB" with business "YB"
                // needs a month, "JB" needs a quarter and "BNB" needs a half-year, while other
                // "BB" businesses need none. Every other category needs a month. A blank value
                // adds an error but does not skip the volume.
                if ("BB".equals(cateNum)) {
                    if ("YB".equals(busNum)) {
                        if (StringUtils.isBlank(month)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "属期不能为空",
                                    "VoucherVolumeValidator_6",
                                    "eafc-collect", new Object[0]));
                        } else {
                            qFilterDate.and("eafc_month", "=", month);
                        }
                    } else if ("JB".equals(busNum)) {
                        String quarter = volumeDyObj.getString("eafc_quarter");
                        if (StringUtils.isBlank(quarter)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "季度不能为空",
                                    "VoucherVolumeValidator_7",
                                    "eafc-collect", new Object[0]));
                        } else {
                            qFilterDate.and("eafc_quarter", "=", quarter);
                        }
                    } else if ("BNB".equals(busNum)) {
                        String halfyear = volumeDyObj.getString("eafc_halfyear");
                        if (StringUtils.isBlank(halfyear)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "半年度不能为空",
                                    "VoucherVolumeValidator_8",
                                    "eafc-collect", new Object[0]));
                        } else {
                            qFilterDate.and("eafc_halfyear", "=", halfyear);
                        }
                    }
                } else {
                    if (StringUtils.isBlank(month)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                "月份不能为空",
                                "VoucherVolumeValidator_9",
                                "eafc-collect", new Object[0]));
                    } else {
                        qFilterDate.and("eafc_month", "=", month);
                    }
                }
            }
        }
        // Runs once after the loop over all entities, including ones that already failed the field
        // checks above.
        checkBookNumRepeat(dataEntities);
    }


    /**
     * 检查册号重复
     */
    private void checkBookNumRepeat(ExtendedDataEntity[] dataEntities) {
        // Maps each data object back to its extended entities, so errors found while working with
        // plain data objects can be attached to the right batch row.
        Map<DynamicObject, List<ExtendedDataEntity>> dataEntityMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(item -> item.getDataEntity()));
        // Volumes with book number 0 are left out, so an empty book number never counts as a
        // duplicate.
        List<DynamicObject> dataDyObjs = Arrays.stream(dataEntities).map(item -> item.getDataEntity())
                .filter(dyObj -> dyObj.getInt("eafc_book") != 0)
                .collect(Collectors.toList());
        // Groups by the ids of organisation, book type and business type. Organisation 101, book
        // type 7 and business 33 give the key "101-7-33".
        Map<String, List<DynamicObject >> groupBookMap = dataDyObjs
                .stream()
                .collect(
                        Collectors.groupingBy(item ->
                                item.getLong("eafc_arcorg.id") + "-" +
                                        item.getLong("eafc_eafc_book_type.id") + "-" +
                                        item.getLong("eafc_eafc_business.id")
                        )
                );
        Collection<List<DynamicObject >> groupBookValues = groupBookMap.values();
        for (List<DynamicObject > groupBooks : groupBookValues) {
            // The first member stands for the whole group, since all members share the same three
            // ids.
            DynamicObject groupBookFirst = groupBooks.get(0);
            DynamicObject org = QueryUtil.getDynamicObjectOrId("eafc_arc_org", groupBookFirst.get("eafc_arcorg"));
            DynamicObject bookType = QueryUtil.getDynamicObjectOrId("eafc_book_type", groupBookFirst.get("eafc_eafc_book_type"));
            DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", groupBookFirst.get("eafc_eafc_business"));
            // Groups whose references cannot be resolved are skipped without an error.
            if (org == null || bookType == null || business == null) {
                continue;
            }
            DynamicObject category = business.getDynamicObject("eafc_category");

            // Loads the default category scheme for this organisation and book type, and from it
            // the row for the business type. That row builds the period filters used below.
            CategoryManagerHelper managerHelper = new CategoryManagerHelper(org.getLong("id"), bookType.getLong("id"));
            CategoryScheme categoryScheme = managerHelper.defaultScheme();
            CategorySchemeRow schemeRow = categoryScheme.getCategorySchemeRowByBusId(business.getLong("id"));

            // Names the field holding the period value (such as month) for this category and
            // business. The same key is read from every volume in the group.
            String cycleKey = CategoryManagerHelper.getCycleKey(category, business);
            // Splits the group by period, using the text of the period filter as the key. Two
            // volumes with the same year and the same period value produce the same filter text,
            // so they fall into one group.
            Map<String, List<DynamicObject >> periodBooks = groupBooks.stream().collect(
                    Collectors.groupingBy(item -> {
                        Date year = item.getDate("eafc_year");
                        String month = item.getString(cycleKey);
                        QFilter cycleStrFilter = schemeRow.getCycleStrFilter(year, month);
                        return cycleStrFilter.toString();
                    })
            );
            periodBooks.values().forEach(periodEntrys -> {
                //同年月份重复，不相同的月份重复忽略不计
                DynamicObject periodEntryFirst = periodEntrys.get(0);
                // Year and period are taken from the first entry. They are the same for every
                // entry in this period group and are used both for the query and for the message.
                Date year = (Date) periodEntryFirst.get("eafc_year");
                String yearStr = DateUtils.format(year,"yyyy");
                String month = (String) periodEntryFirst.get(cycleKey);
                QFilter cycleStrFilter = schemeRow.getCycleStrFilter(year,month);
                QFilter qFilter = new QFilter("eafc_arcorg","=",org.getPkValue());
                qFilter = qFilter.and("eafc_eafc_book_type","=",bookType.getPkValue());
                qFilter = qFilter.and("eafc_eafc_business","=",business.getPkValue());
                // Volumes in status VAR_9 are excluded from the stored side, so they never clash
                // with a new book number.
                qFilter = qFilter.and("eafc_volume_stauts","!=", EafcVolumeConstant.VolumeStauts.VAR_9.getValue());
                qFilter = qFilter.and(cycleStrFilter);
                // Counts how often each book number occurs inside this period group of the batch.
                // Books 3, 3 and 4 give {3=2, 4=1}.
                Map<Integer, Long> bookRepeatMap = periodEntrys.stream().map(item -> item.getInt("eafc_book")).collect(Collectors.groupingBy(
                        p -> p, Collectors.counting()));
                // Fetches id and book number of the stored volumes matching the same organisation,
                // book type, business type and period filter.
                DynamicObjectCollection dbVolumes = QueryServiceHelper.query("eafc_volume"
                        , "id,eafc_book"
                        ,qFilter.toArray()
                        );
                for (DynamicObject periodEntry : periodEntrys) {
                    int bookNum = periodEntry.getInt("eafc_book");
                    // A stored row counts as a clash only if its id differs from this entry's id,
                    // so a volume already saved does not clash with its own stored copy.
                    boolean isRepeatInDb = dbVolumes.stream().anyMatch(item ->
                            item.getLong("id") != periodEntry.getLong("id") && item.getInt("eafc_book") == bookNum
                    );
                    // Every entry's book number was counted above, so the lookup always finds a
                    // count of at least 1.
                    Long repeatCount = bookRepeatMap.get(bookNum);
                    // A duplicate inside the batch takes precedence. With books 3, 3 and 4, both
                    // entries with book 3 get the queue message, and the entry with book 4 is
                    // checked against stored volumes only.
                    if (repeatCount > 1L) {
                        dataEntityMap.get(periodEntry).forEach(item ->
                                this.addErrorMessage(item, String.format(ResManager.loadKDString(
                                "在%s年%s月的案卷存储队列中相同周期内存在册号%s",
                                "VoucherVolumeValidator_10",
                                "eafc-collect", new Object[0]),
                                yearStr,month,bookNum))
                        );
                    } else if (isRepeatInDb) {
                        // Reached only when the book number is unique in the batch but already
                        // used by another stored volume in the same period.
                        dataEntityMap.get(periodEntry).forEach(item ->
                                this.addErrorMessage(item, String.format(ResManager.loadKDString(
                                "在%s年%s月的整理案卷中相同周期内存在册号%s",
                                "VoucherVolumeValidator_11",
                                "eafc-collect", new Object[0]),
                                yearStr,month,bookNum))
                        );
                    }
                }
            });
        }
    }

    /**
     * Checks whether each volume may be deleted. Both checks run for every volume, so one volume
     * can receive two messages.
     */
    private void checkDelete() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject volumeDyObj = dataEntity.getDataEntity();
            // Compares the source-system field with the localised text for transfer receipt, so
            // the match depends on the value stored in the field equalling that resource string.
            if (ResManager.loadKDString("移交接收", "VoucherVolumeValidator_12",
                    "eafc-collect", new Object[0]).equals(volumeDyObj.get("eafc_source_system"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("案卷号：%s 来自移交接收，禁止拆卷。", "VoucherVolumeValidator_13",
                        "eafc-collect", new Object[0]), volumeDyObj.getString("eafc_eafc_volume")));
            }
            // Looks for base bills that belong to this volume and whose data status is VAR_4 or
            // VAR_5.
            QFilter filter = new QFilter("eafc_volume_relationid", "in", volumeDyObj.getPkValue());
            filter.and("eafc_data_stauts", "in", new String[]{
                    EafcBaseBillConstant.DataStauts.VAR_4.getValue(),
                    EafcBaseBillConstant.DataStauts.VAR_5.getValue()
            });
            // Any such file blocks deletion of the volume, whatever its other files hold.
            if (QueryServiceHelper.exists("eafc_base_bill", new QFilter[]{filter})) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前案卷存在归档中或已归档的卷内文件，不可直接删除", "VoucherVolumeValidator_14",
                        "eafc-collect", new Object[0]));
            }
        }
    }
}
