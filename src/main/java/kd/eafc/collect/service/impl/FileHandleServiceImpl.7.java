package kd.eafc.collect.service.impl;

import com.google.common.collect.Lists;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.task.ArchiveRequestTask;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcArchiveDetailLogConstant;
import kd.eafc.common.constant.collect.EafcArchiveLogConstant;
import kd.eafc.common.enums.ArchiveLogStatusEnum;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.StringUtil;

public class FileHandleServiceImpl implements FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleServiceImpl.class);


    private void removeVolumedVoucherData(int business, List<DynamicObject> baseBillList, List<DynamicObject> delFailObjs){

        // Business types 3 and 13 skip this filter, so their sealed rows stay in the list. For all
        // other types, rows whose data status is VAR_3 are moved into delFailObjs. They are added
        // there before being removed here, so the caller still sees which rows were refused.
        if(3 != business && 13 != business){
            // 已封档的数据，不允许进行删除
            List<DynamicObject> volumedFilterList = baseBillList.stream().filter(item ->
                    EafcBaseBillConstant.DataStauts.VAR_3.getValue().equals(item.getString("eafc_data_stauts"))
            ).collect(Collectors.toList());
            delFailObjs.addAll(volumedFilterList);
            // 剔除封档数据
            baseBillList.removeAll(volumedFilterList);
        }
    }

    /**
     * Takes the same distributed lock as addTaskCache, so the wait list, the execution list and
     * the conflict set are never changed at the same time.
     */
    private void removeTaskCache(Object logId) {
        //先移除执行队列
        DLock lock = DLock.create("ArchiveRequestTask_lock");
        lock.lock();
        try{
            CacheHelper.removeListObject(CacheDbEnum.EAFC, "request_task_exec_list", logId+"");
            DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, "eafc_archive_log");
            // The conflict key is built from the log row. If the row is gone, only the
            // execution-list entry can be cleared.
            if(logObj != null){
                CacheHelper.removeSetValue(CacheDbEnum.EAFC, "request_task_conflict_exec_set", ArchiveRequestTask.formatConflictValue(logObj));
            }else{
                LOGGER.info("removeTaskCache: 归档日志不存在,logId:{},跳过冲突集合清理", logId);
            }
            LOGGER.info("从执行队列中移除成功,logId:{}", logId);
        }finally {
            lock.unlock();
        }

    }

    private void addTaskCache(Object logId) {
        DLock lock = DLock.create("ArchiveRequestTask_lock");
        lock.lock();
        try{
            CacheHelper.addList(CacheDbEnum.EAFC, "request_task_wait_list", logId+"");
            LOGGER.info("添加到待执行队列成功,logId:{}", logId);
        }finally {
            lock.unlock();
        }
    }

    /**
     * 将yyyy-MM格式的特殊日期解析为有效日期
     *
     * @param dateStr 输入的日期字符串，格式为yyyy-MM
     * @return 解析后的Date对象
     * @throws ParseException 当无法解析日期时抛出（如非数字格式）
     */
    public  Date parseSpecialDate(String dateStr) throws ParseException {
        // 1. 按"-"拆分，提取年份和月份
        String[] parts = dateStr.split("-");
        // Only the first two parts are read, so "2023-07-15" yields July and the day is ignored.
        if (parts.length < 2) {
            // 格式错误（如没有月份部分）
            throw new ParseException("Invalid date format. Expected yyyy-MM", 0);
        }

        String yearStr = parts[0];

        String monthStr = parts[1];

        // Non-digits are stripped from the month, so "2023-07abc" gives 7. A month with no digits
        // at all becomes an empty string, and the parse then fails.
        monthStr = monthStr.replaceAll("[^0-9]", "");

        // 2. 验证年份和月份是否为有效数字
        int year, month;
        try {
            year = Integer.parseInt(yearStr);
            month = Integer.parseInt(monthStr);
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid number format in date", 0);
        }

        // The month is clamped instead of rejected: "2023-15" becomes December and "2023-00"
        // becomes January.
        if(month > 12) month = 12;

        if(month < 1) month = 1;

        // 4. 构造标准日期字符串（yyyy-MM-dd 00:00:00）
        String normalizedDate = String.format("%d-%02d-01 00:00:00", year, month);

        // 5. 使用SimpleDateFormat解析标准日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Always returns the first day of the month at midnight, in the default time zone.
        return sdf.parse(normalizedDate);
    }

    public  void updateDeleteDetailAndLog(Map<String, Object> paramMap, QFilter qFilter) {
        // The counters, status VAR_6 and progress are reset before any detail rows are written.
        // Later branches may overwrite the status.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(paramMap.get("logId"), "eafc_archive_log");
        dynamicObject.set("org", paramMap.get("org"));
        dynamicObject.set("eafc_arcorg", paramMap.get("arcOrg"));
        //机构/问题
        dynamicObject.set("eafc_book_type", paramMap.get("bookType"));
        dynamicObject.set("eafc_general_org", paramMap.get("generalOrg"));
        dynamicObject.set("eafc_batch_num",paramMap.get("batchNumber").toString());
        dynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("periodNew") + ""));
        dynamicObject.set("eafc_total", 0);
        dynamicObject.set("eafc_fail", 0);
        dynamicObject.set("eafc_main_count", 0);
        dynamicObject.set("eafc_main_ok_count", 0);
        dynamicObject.set("eafc_main_fail_count", 0);
        dynamicObject.set("eafc_append_count", 0);
        dynamicObject.set("eafc_append_ok_count", 0);
        dynamicObject.set("eafc_append_fail_count", 0);
        dynamicObject.set("eafc_refbill_count", 0);
        dynamicObject.set("eafc_ref_ok_count", 0);
        dynamicObject.set("eafc_ref_fail_count", 0);
        dynamicObject.set("eafc_bytediffer_count", 0);
        dynamicObject.set("eafc_creator", paramMap.get("archivist"));
        // The source "integrate" is stored as "2". Any other value is stored as given.
        dynamicObject.set("eafc_source_system", !"integrate".equals(paramMap.get("dataSource")) ? paramMap.get("dataSource") : "2");
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_6.getValue());
        dynamicObject.set("eafc_progress","100%");
        dynamicObject.set("modifytime",new Date());

        // 未指定单据id时，按业务类型逐个处理
        if(StringUtil.isEmpty(paramMap.get("billids"))){
            String businessTypes = paramMap.get("businessType").toString();
            String[] split = businessTypes.split(",");
            for (String businessType : split) {
                int business = Integer.parseInt(businessType);
                if (business == 2) {
                    business = 1;
                }else if(business == 4){
                    business = 3;
                }
                if(business == 99){
                    continue;
                }
                QFilter newQfilter = null;
                // The filter is copied on each pass so that one type's conditions do not carry
                // over into the next.
                newQfilter = qFilter.copy();
                newQfilter.and("eafc_business.eafc_businesstype", "=", business)
                        .and("eafc_period_new", "=", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""))
                        .and("eafc_data_stauts", "!=", "9");
                boolean baseBillExist = QueryServiceHelper.exists("eafc_base_bill", newQfilter.toArray());
                if(!baseBillExist){
                    LOGGER.info("当前组织+机构+属期+类型不存在数据");
                }else {
                    DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_business.id,eafc_uniqueid,eafc_file_code,eafc_file_sign", newQfilter.toArray());

                    for (DynamicObject baseBill : baseBills) {
                        updateInvoiceDeleteDetailAndLog(baseBill, paramMap, dynamicObject,true);
                    }
                }
            }
        }else {
            int business  = Integer.parseInt(paramMap.get("businessType").toString());
            if (business == 2) {
                business = 1;
            }else if(business == 4){
                business = 3;
            }
            String[] billids = paramMap.get("billids").toString().split(",");
            DynamicObject businessType = getBusinessType(business);
            // From here on, paramMap holds the business-type object instead of the numeric string.
            paramMap.put("businessType", businessType);
            // FP bills get no detail rows here. The run goes straight to the batch summary below.
            if (!"FP".equals(businessType.getString("number"))) {
                // This adds conditions to the caller's qFilter itself, not to a copy.
                qFilter.and("eafc_uniqueid", "in", billids).and("eafc_business.eafc_businesstype", "=", business).and("eafc_data_stauts", "!=", "9");
                boolean exists = QueryServiceHelper.exists("eafc_base_bill" , qFilter.toArray());
                if(!exists){
                    LOGGER.info("当前组织+机构+属期+类型+唯一id不存在数据");
                    // If no bill matches, the log is saved with status VAR_5 and the batch summary
                    // is skipped.
                    dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_5.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    return;
                }
                DynamicObject[] baseBills  = BusinessDataServiceHelper.load("eafc_base_bill", "eafc_business.id,eafc_uniqueid,eafc_file_code,eafc_file_sign", qFilter.toArray());
                for (DynamicObject baseBill : baseBills) {
                    updateInvoiceDeleteDetailAndLog(baseBill, paramMap, dynamicObject, true);
                }
            }
        }
        // The summary counts every detail row of this batch, not only the rows written in this
        // call.
        QFilter qFilter1 = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber"));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("eafc_archive_detail_log", qFilter1.toArray(), null, -1);
        List<DynamicObject> dynamicObjects = Lists.newArrayList();
        if(primaryKeys.size() == 0){
            dynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_5.getValue());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return;
        }
        // The main count and the main success count are both set to the number of detail rows.
        dynamicObject.set("eafc_main_count",primaryKeys.size());
        dynamicObject.set("eafc_main_ok_count",primaryKeys.size());
        // Ids are queried in chunks of 10000. For example, 25000 ids give queries of 10000, 10000
        // and 5000.
        while (primaryKeys.size() > 0){
            if(primaryKeys.size() < 10000){
                dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log", "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name", new QFilter[]{new QFilter("id", "in", primaryKeys)}));
                break;
            }
            List<Object> subPrimaryKeys = primaryKeys.subList(0, 10000);
            dynamicObjects.addAll(QueryServiceHelper.query("eafc_archive_detail_log", "id,eafc_status,eafc_billid,eafc_business.id,eafc_business.name", new QFilter[]{new QFilter("id", "in", subPrimaryKeys)}));
            primaryKeys.removeAll(subPrimaryKeys);
        }
        // Rows are grouped by business id. Only detail status VAR_3 counts as success and VAR_6 as
        // failure; all other statuses are left out of the description.
        Map<Long, List<DynamicObject>> successCollect = dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_3.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
        Map<Long, List<DynamicObject>> failCollect = dynamicObjects.stream().filter(dynamicObject1 -> EafcArchiveDetailLogConstant.Status.VAR_6.getValue().equals(dynamicObject1.getString("eafc_status"))).collect(Collectors.groupingBy(dynamicObject1 -> dynamicObject1.getLong("eafc_business.id")));
        StringBuilder descSb = new StringBuilder();
        // If any failure exists, the description lists only the failures and the log status
        // becomes VAR_6. Otherwise it lists the successes.
        if(failCollect.size() > 0){
            // Business id 0 is left out. Ids are sorted so the description order stays the same
            // between runs.
            List<Long> list = failCollect.keySet().stream().filter(key1->key1!=0).sorted().collect(Collectors.toList());
            for (Long key : list) {
                descSb.append(",").append(failCollect.get(key).get(0).getString("eafc_business.name")).append("[").append(failCollect.get(key).size()).append("件]");
            }
            dynamicObject.set("eafc_status", ArchiveLogStatusEnum.VAR_6.getStatus());
        }else{
            List<Long> list = successCollect.keySet().stream().filter(key1->key1!=0).sorted().collect(Collectors.toList());
            for (Long key : list) {
                descSb.append(",").append(successCollect.get(key).get(0).getString("eafc_business.name"))
                        .append("[").append(successCollect.get(key).size()).append("件]");
            }
        }
        // The leading comma is dropped, so a description reads like "A[3件],B[1件]".
        dynamicObject.set("eafc_desc", descSb.length() > 0 ? descSb.substring(1) : "");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Writes one detail row per bill, with a fixed sealed-data message and type "3". Organisation,
     * book type, source and times are copied from the header log, so the caller must set those on
     * it first.
     */
    public  void updateInvoiceDeleteDetailAndLog(DynamicObject baseBill, Map<String, Object> paramMap, DynamicObject dynamicObject, boolean flag) {
        DynamicObject logDetailDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_archive_detail_log");
        logDetailDynamicObject.set("org", paramMap.get("org"));
        logDetailDynamicObject.set("eafc_batch_num", paramMap.get("batchNumber").toString());
        logDetailDynamicObject.set("eafc_arcorg", dynamicObject.get("eafc_arcorg"));
        logDetailDynamicObject.set("eafc_book_type", dynamicObject.get("eafc_book_type"));
        logDetailDynamicObject.set("eafc_period", PeriodUtils.formatPeriod(paramMap.get("period") + ""));
        logDetailDynamicObject.set("eafc_period_new", PeriodUtils.formatPeriodNew(paramMap.get("period") + ""));
        logDetailDynamicObject.set("eafc_source_system", dynamicObject.get("eafc_source_system"));
        logDetailDynamicObject.set("createtime", dynamicObject.get("createtime"));
        logDetailDynamicObject.set("modifytime", dynamicObject.get("modifytime"));
        logDetailDynamicObject.set("eafc_status", EafcArchiveLogConstant.Status.VAR_6.getValue());
        logDetailDynamicObject.set("eafc_type", "3");
        logDetailDynamicObject.set("fpy_desc", "已封档，无法对数据进行反归档");
        String periodNew = PeriodUtils.formatPeriodNew(paramMap.get("period") + "");
        // This reads the archive organisation's name through the header log, which therefore needs
        // eafc_arcorg set as a reference.
        logDetailDynamicObject.set("fpy_desc_tag", "归档组织为："+dynamicObject.get("eafc_arcorg.name") +"，机构/问题为："+paramMap.get("bookTypeName")+"，属期为："+periodNew+"的数据已封档，无法对数据进行反归档");
        logDetailDynamicObject.set("eafc_business", baseBill.getLong("eafc_business.id"));
        logDetailDynamicObject.set("eafc_file_code", baseBill.get("eafc_file_code"));
        logDetailDynamicObject.set("eafc_file_sign", baseBill.get("eafc_file_sign"));
        // With flag set, any earlier row for the same batch and unique id is deleted before
        // saving. A rerun therefore keeps one row per bill. Without flag, no unique id is stored
        // and nothing is deleted.
        if (flag) {
            logDetailDynamicObject.set("eafc_uniqueid", baseBill.get("eafc_uniqueid"));
            QFilter logFilter = new QFilter("eafc_batch_num", "=", paramMap.get("batchNumber")).and("eafc_uniqueid", "=",baseBill.get("eafc_uniqueid"));
            if (QueryServiceHelper.exists("eafc_archive_detail_log", logFilter.toArray())) {
                DeleteServiceHelper.delete("eafc_archive_detail_log",logFilter.toArray());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{logDetailDynamicObject});
    }

    /**
     * 删除差异明细数据
     * 
     * @param paramMap 查询参数
     * @param delObjs 成功反归档的档案列表
     */
    void deleteDiffDetail(Map<String, Object> paramMap, List<DynamicObject> delObjs) {
        // Failures here are only logged, so the calling operation carries on whether or not the
        // diff rows were removed.
        try {
            if (delObjs == null || delObjs.isEmpty()) {
                LOGGER.info("无成功反归档的档案，跳过删除差异明细");
                return;
            }

            // Rows with no business, or with business DY, HD or FP, are excluded, and so are blank
            // unique ids.
            List<String> successUniqueIds = delObjs.stream()
                    .filter(obj -> {
                        // 只保留有业务类型且不是DY/HD/FP类型的记录
                        DynamicObject objBusiness = obj.getDynamicObject("eafc_business");
                        if (objBusiness == null) {
                            return false;
                        }
                        String objBusinessNumber = objBusiness.getString("number");
                        // 跳过DY/HD/FP类型
                        return !"DY".equals(objBusinessNumber) 
                                && !"HD".equals(objBusinessNumber) 
                                && !"FP".equals(objBusinessNumber);
                    })
                    .map(obj -> obj.getString("eafc_uniqueid"))
                    .filter(uid -> uid != null && !uid.isEmpty())
                    .collect(Collectors.toList());

            if (successUniqueIds.isEmpty()) {
                LOGGER.info("无有效的档案唯一ID，跳过删除差异明细");
                return;
            }

            // arcOrgId and bookType must be numeric. A missing or non-numeric value ends up in the
            // catch below.
            Long arcOrgId = Long.valueOf(paramMap.get("arcOrgId").toString());
            Long bookTypeId = Long.valueOf(paramMap.get("bookType").toString());
            String period = paramMap.get("period").toString();

            QFilter filter = new QFilter("eafc_arcorg", "=", arcOrgId);
            filter.and("eafc_book_type", "=", bookTypeId);
            // The raw period is compared with eafc_period without formatting, so the caller must
            // pass it in the stored form.
            filter.and("eafc_period", "=", period);
            filter.and("eafc_file_id", "in", successUniqueIds);
            DeleteServiceHelper.delete("fpy_eafc_diffdetail", new QFilter[]{filter});
            // This logs the number of ids requested, not the number of rows actually deleted.
            LOGGER.info("删除差异明细数据成功，删除记录数:{}", successUniqueIds.size());
        } catch (Exception e) {
            LOGGER.info("删除差异明细数据失败:{}", e);
        }
    }

}
