/*
 * Runs an image-info sync for each bill of an operation whose key is "synimage", one task per
 * bill, on a static thread pool shared by every instance of the plugin. beginOperationTransaction
 * hands the bills to synImage, which submits the tasks and blocks on a latch until all have
 * finished or 24 hours pass. Each task reloads its bill and picks a business service from the
 * bill's business type. If AwsInvoiceUtil.isAwsYXSys is true, it syncs through synAwsYXByImageNo;
 * otherwise it syncs through synByImageNo only when the bill's organization enables it. A failure
 * on one bill is logged and does not stop the others.
 */
package kd.eafc.collect.opplugin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.collect.service.AbstractBusinessService;
import kd.eafc.collect.servicehelper.BusinessFactory;
import kd.eafc.collect.util.AwsInvoiceUtil;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.EafcUtil;

/**
 * @description：影像信息同步OpPlugin
 */
public class SynImageOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(SynImageOpPlugin.class);

    /**
     * The thread count is read from the "synImage_threads" setting once, at class load, with "3"
     * as the default; a value that is not an integer makes class initialization fail.
     */
    private static final ExecutorService executeService = ThreadPools.newExecutorService("SynImageOpPlugin",Integer.parseInt( ConfigHelper.getValueIfEmpty("synImage_threads","3")));
    // 超时时间24小时（ 秒）
    private static final int TIMEOUT = 24 * 60 * 60;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        EafcUtil.addFields(e,billEntityType);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 执行同步
        String optKey = e.getOperationKey();
        // Any other operation key passes through without syncing.
        if ("synimage".equals(optKey)) {
            DynamicObject[] billObjs = e.getDataEntities();
            // Returning here avoids a latch and a pool submission when there is nothing to sync.
            if (billObjs == null || billObjs.length == 0) {
                return;
            }
            synImage(billObjs);
        }
    }

    private void synImage(DynamicObject[] billObjs) {
        log.error("开始同步影像数据，条数={}", billObjs.length);
        // 使用 CountDownLatch 控制任务完成
        CountDownLatch latch = new CountDownLatch(billObjs.length);
        for (DynamicObject dynamicObject : billObjs) {
            executeService.submit(() -> {
                try {
                    executeSyn(dynamicObject);
                } catch (Exception e) {
                    log.error("SynImageOpPlugin executeSyn error",e);
                } finally {
                    latch.countDown(); // 任务完成后递减计数器
                }
            });
        }
        log.info("同步任务已提交");
        try {
            // The transaction thread blocks here; after 86,400 seconds the wait ends and the
            // method returns even if some tasks are still running.
            latch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            log.error("executeBackup thread interrupted",e);
            // Restores the interrupt flag that await cleared, so code up the call stack can still
            // see it.
            Thread.currentThread().interrupt();
        }

        log.info("同步任务已完成");
    }

    private void executeSyn(DynamicObject dynamicObject) {
        // Reloads the full bill by id with the incoming object's type, so the task reads fields
        // from the database copy and not from the transaction's entity.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dynamicObject.getDynamicObjectType());
        if (billObj == null) {
            log.error("SynImageOpPlugin synImage 根据id获取单据对象失败");
            return;
        }
        DynamicObject businessTypeObj = billObj.getDynamicObject("eafc_business");
        if (businessTypeObj == null) {
            log.error("SynImageOpPlugin 获取三级类别失败，单据id={}", billObj.getLong("id"));
            return;
        }
        AbstractBusinessService abstractBusinessService = BusinessFactory.getBusinessService(businessTypeObj.getString("eafc_businesstype"));
        boolean synAws = AwsInvoiceUtil.isAwsYXSys();
        // The AWS path takes precedence; the per-organization switch below is not consulted when
        // it applies.
        if (synAws) {
            log.info("SynImageOpPlugin 同步影像信息:aws");
            abstractBusinessService.synAwsYXByImageNo(billObj, new StringBuilder());
            return;
        }
        // Falls back to the current request's organization when the bill has no org.
        long orgId = billObj.getDynamicObject("org") == null ? RequestContext.get().getOrgId() : billObj.getDynamicObject("org").getLong("id");
        boolean synImage = ConfigHelper.getSysConfig("eafc_online_syn_image", orgId);
        if (synImage) {
            log.info("SynImageOpPlugin 同步影像信息:星瀚，组织id={}", orgId);
            // Only the business-type number is filled in on the DTO passed to synByImageNo.
            BusinessTypeDto dto = new BusinessTypeDto();
            dto.setNumber(businessTypeObj.getString("number"));
            abstractBusinessService.synByImageNo(billObj, dto ,new StringBuilder());
        } else {
            log.info("SynImageOpPlugin 同步影像信息:不同步，组织id={}", orgId);
        }
    }

}
