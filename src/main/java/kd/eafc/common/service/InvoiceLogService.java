/*
 * Records each invoice-service call as one eafc_invoice_log row and saves the whole batch with a
 * single save call. Every row in a batch gets the current request user, the same localized
 * operation name and the same timestamp, while each row gets its own newly generated request
 * number. The call result is stored twice: cut to 255 characters in the short field, and in full
 * in the tag field.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.invoice.log.InvoiceLogDto;

/**
 * 发票服务调用日志（eafc_invoice_log）：每次调用发票查询、下载等服务记录一条。
 */
public class InvoiceLogService {

    private static final String ENTITY = "eafc_invoice_log";

    /** 文本字段的长度，超出部分只保存在对应的长文本字段中 */
    private static final int TEXT_LENGTH = 255;

    /**
     * 批量保存调用日志
     */
    public void batchSave(List<InvoiceLogDto> logDtoList) {
        // A null or empty list returns before the request context is read, so nothing is saved.
        if (logDtoList == null || logDtoList.isEmpty()) {
            return;
        }
        RequestContext context = RequestContext.get();
        // One Date is created for the whole batch, so all rows of one call share the same opdate.
        Date now = new Date();
        String opName = ResManager.loadKDString("发票服务调用", "InvoiceLogService_0", "eafc-common");
        List<DynamicObject> logs = new ArrayList<>(logDtoList.size());
        for (InvoiceLogDto dto : logDtoList) {
            // Null entries are skipped; if every entry is null, save still runs, with an empty
            // array.
            if (dto == null) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            log.set("username", context.getUserName());
            log.set("opname", opName);
            log.set("opdesc", dto.getArchiveType());
            log.set("opdate", now);
            // The request number is not taken from the DTO; each row gets a fresh long id turned
            // into a string.
            log.set("eafc_request_no", String.valueOf(ID.genLongId()));
            log.set("eafc_archive_type", dto.getArchiveType());
            log.set("eafc_source_system", dto.getSourceSystem());
            log.set("eafc_arcorg", dto.getArcOrgName());
            log.set("eafc_batch_num", dto.getBatchNum());
            log.set("eafc_request_url", dto.getRequestUrl());
            log.set("eafc_params", dto.getRequestParams());
            log.set("eafc_status", dto.isSuccess() ? "1" : "0");
            log.set("eafc_status_code", dto.getStatusCode());
            log.set("eafc_error_info", dto.getErrorMsg());
            String result = dto.getResult();
            // For example, a 300-character result keeps its first 255 characters here and all 300
            // in eafc_request_result_tag; a null result stays null in both fields.
            log.set("eafc_request_result", result != null && result.length() > TEXT_LENGTH ? result.substring(0, TEXT_LENGTH) : result);
            log.set("eafc_request_result_tag", result);
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
