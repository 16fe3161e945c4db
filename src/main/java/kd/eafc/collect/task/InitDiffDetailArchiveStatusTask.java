/*
 * Scheduled job that sets the archive status of diff-detail rows from "0" to "1" once their
 * matching base bill has reached data status VAR_5. It reads the ids of all rows at status "0" and
 * processes them in pages of 1000. For each row it looks up a single eafc_base_bill by
 * organization, book type and business, using the row's file id as the bill's unique id. Matched
 * rows are saved once per page and counted in an AtomicInteger for the final log.
 */
package kd.eafc.collect.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.interfaces.IDataPagerExec;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DataPagerExecHelper;

/**
 * 初始化 差异明细表-归档状态 定时任务
 */
public class InitDiffDetailArchiveStatusTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(InitDiffDetailArchiveStatusTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("开始初始化差异明细表归档状态");
        AtomicInteger sum = new AtomicInteger(0);
        // Only rows still at "0" are read, so rows updated on an earlier run are not revisited.
        QFilter detailFilter = new QFilter("eafc_archive_status", "=", "0");
        List<Long> primaryKeys = CollectionUtil.convertToLongList(QueryServiceHelper.queryPrimaryKeys("fpy_eafc_diffdetail",
                detailFilter.toArray(), "id", -1));
        // The AtomicInteger gives the anonymous callback a mutable counter it can capture.
        DataPagerExecHelper<Long> dataHelper = new DataPagerExecHelper<>(primaryKeys, 1000, new HashMap<String, Object>());
        dataHelper.execProvidePager(new IDataPagerExec<Long>() {
            @Override
            public void pageProvideList(List<Long> pageList, Map<String, Object> params, int start, int end) {
                DynamicObject[] load = BusinessDataServiceHelper.load("fpy_eafc_diffdetail",
                        "id,eafc_arcorg,eafc_book_type,eafc_business,eafc_file_id,eafc_archive_status", new QFilter[] { new QFilter("id", "in", pageList) });
                // A page whose ids load no records is skipped without saving.
                if (load == null || load.length <= 0) {
                    return;
                }
                List<DynamicObject> retObj = new ArrayList<>();
                for (DynamicObject item : load) {
                    // One query runs per row. A row whose file id matches no bill, or whose bill
                    // has another data status, stays "0" and is checked again on the next run.
                    QFilter filter = new QFilter("eafc_arcorg.id", "=", item.get("eafc_arcorg.id")).and("eafc_book_type.id", "=", item.get("eafc_book_type.id"))
                            .and("eafc_business.id", "=", item.get("eafc_business.id")).and("eafc_uniqueid", "=", item.get("eafc_file_id"));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eafc_base_bill", "eafc_data_stauts", filter.toArray());
                    if (null != dynamicObject && EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(dynamicObject.getString("eafc_data_stauts"))) {
                        item.set("eafc_archive_status", "1");// 已归档
                        retObj.add(item);
                    }
                }
                // Pages with no matches skip the save. sum counts the rows handed to save, not
                // rows confirmed written.
                if (retObj.size() > 0) {
                    sum.addAndGet(retObj.size());
                    SaveServiceHelper.save(retObj.toArray(new DynamicObject[0]));
                }
            }
        });
        LOGGER.info("结束初始化差异明细表归档状态,总数:{}", sum.get());
    }

}
