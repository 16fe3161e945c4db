/*
 * Exposes the archive open API endpoints. Each endpoint turns a validated request model into the
 * form its service expects, then turns the service's answer back into a CustomApiResult. Most
 * endpoints copy model getters into a string-keyed map, create a fresh service implementation for
 * each request, and read back a map whose errcode is compared with ErrorType.SUCCESS; any other
 * errcode becomes a failure carrying the service's errcode and description. The large-file
 * endpoints pass a converted JSON object or raw parameters instead, and always wrap the service's
 * result as success. The class holds no state besides its logger, so calls share nothing.
 */
package kd.eafc.collect.openapi.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.eafc.collect.model.GetFileIdDto;
import kd.eafc.collect.model.UploadChunkDto;
import kd.eafc.collect.openapi.v2.data.ArchiveRecordDataResult;
import kd.eafc.collect.openapi.v2.model.ArchiveReqItemModel;
import kd.eafc.collect.openapi.v2.model.DeleteReqModel;
import kd.eafc.collect.openapi.v2.model.StartReqModel;
import kd.eafc.collect.openapi.v2.model.TriggerReqModel;
import kd.eafc.collect.openapi.v2.model.UploadReqModel;
import kd.eafc.collect.service.ArchiveRecordService;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.UploadBigFileService;
import kd.eafc.collect.service.impl.ArchiveRecordServiceImpl;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.collect.service.impl.UploadBigFileServiceImpl;
import kd.eafc.collect.service.integrate.DynamicArchiveTriggerService;
import kd.eafc.collect.util.ErrorType;

@ApiController(value = "dev", desc = "归档API")
@ApiMapping("/archive")
public class ArchiveOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(ArchiveOpenApiController.class);

    /**
     * 上传文件
     *
     * @param uploadReqModel 参数
     * @return 执行结果
     */
    @ApiPostMapping(value = {"upload"}, desc = "上传文件")
    public CustomApiResult<Object> upload(@NotNull
                                          @Valid
                                          @ApiRequestBody(value = "上传文件请求", required = true) UploadReqModel uploadReqModel) {
        logger.info("ArchiveOpenApiController.upload,param:{}", uploadReqModel);
        // The service receives only this map, so any model field not copied here never reaches it.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("accountBookNo", uploadReqModel.getAccountBookNo());
        paramMap.put("accountBookName", uploadReqModel.getAccountBookName());
        paramMap.put("institutionIssuesNo", uploadReqModel.getInstitutionIssuesNo());
        paramMap.put("institutionIssuesName", uploadReqModel.getInstitutionIssuesName());
        paramMap.put("period", uploadReqModel.getPeriod());
        paramMap.put("batchNumber", uploadReqModel.getBatchNumber());
        paramMap.put("businessType", uploadReqModel.getBusinessType());
        paramMap.put("fileName", uploadReqModel.getFileName());
        paramMap.put("filebase64", uploadReqModel.getFilebase64());
        paramMap.put("filePath", uploadReqModel.getFilePath());
        //文件服务处理接口实现类
        FileHandleService service = new FileHandleServiceImpl();
        Map<String, Object> result = service.upload(paramMap);
        //结果处理
        if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))) {
            // Success carries no payload, so the caller learns only that the request was accepted.
            return CustomApiResult.success(null);
        } else {
            return CustomApiResult.fail(result.get("errcode").toString(), result.get("description").toString());
        }
    }

    /**
     * 归档通知
     *
     * @param startReqModel 参数
     * @return 执行结果
     */
    @ApiPostMapping(value = {"start"}, desc = "归档通知")
    public CustomApiResult<Object> start(@NotNull
                                         @Valid
                                         @ApiRequestBody(value = "归档通知请求", required = true) StartReqModel startReqModel) {
        logger.info("ArchiveOpenApiController.start,param:{}", startReqModel);
        // Unlike upload, the notice sends no file name, content, path or business type, but adds
        // archivist and dataSource.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("accountBookNo", startReqModel.getAccountBookNo());
        paramMap.put("accountBookName", startReqModel.getAccountBookName());
        paramMap.put("institutionIssuesNo", startReqModel.getInstitutionIssuesNo());
        paramMap.put("institutionIssuesName", startReqModel.getInstitutionIssuesName());
        paramMap.put("period", startReqModel.getPeriod());
        paramMap.put("batchNumber", startReqModel.getBatchNumber());
        paramMap.put("archivist", startReqModel.getArchivist());
        paramMap.put("dataSource", startReqModel.getDataSource());
        //文件服务处理接口实现类
        FileHandleService service = new FileHandleServiceImpl();
        Map<String, Object> result = service.startAnalysis(paramMap);
        //结果处理
        if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))) {
            return CustomApiResult.success(null);
        } else {
            return CustomApiResult.fail(result.get("errcode").toString(), result.get("description").toString());
        }
    }

    /**
     * 反归档
     *
     * @param deleteReqModel 参数
     * @return 执行结果，失败时附带失败的单据
     */
    @ApiPostMapping(value = {"delete"}, desc = "反归档")
    public CustomApiResult<@ApiResponseBody List<Map<String, String>>> delete(@NotNull
                                                                               @Valid
                                                                               @ApiRequestBody(value = "反归档请求", required = true) DeleteReqModel deleteReqModel) throws ParseException {
        logger.info("ArchiveOpenApiController.delete,param:{}", deleteReqModel);
        // The reversal request adds the bill ids, currency and report type to the book,
        // institution and period fields; the bill ids go into the map as whatever object
        // getBillids returns.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("accountBookNo", deleteReqModel.getAccountBookNo());
        paramMap.put("accountBookName", deleteReqModel.getAccountBookName());
        paramMap.put("institutionIssuesNo", deleteReqModel.getInstitutionIssuesNo());
        paramMap.put("institutionIssuesName", deleteReqModel.getInstitutionIssuesName());
        paramMap.put("period", deleteReqModel.getPeriod());
        paramMap.put("businessType", deleteReqModel.getBusinessType());
        paramMap.put("billids", deleteReqModel.getBillids());
        paramMap.put("archivist", deleteReqModel.getArchivist());
        paramMap.put("dataSource", deleteReqModel.getDataSource());
        paramMap.put("currency", deleteReqModel.getCurrency());
        paramMap.put("reportType", deleteReqModel.getReportType());

        //文件服务处理接口实现类
        FileHandleService service = new FileHandleServiceImpl();
        // The reversal is delegated to isRepeatArchive on the file service; its errcode decides
        // the outcome, and on failure its data entry may list the bills that could not be
        // reversed.
        Map<String, Object> result = service.isRepeatArchive(paramMap);
        //结果处理
        if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))) {
            // Success returns an empty list rather than null, so a successful caller always finds
            // a list in data.
            return CustomApiResult.success(new ArrayList<>());
        }
        Object data = result.get("data");
        if (null != data) {
            List<Map<String, String>> failList = (List<Map<String, String>>) data;
            // The 4 is only an initial capacity; the list grows to hold every failed entry.
            List<Map<String, String>> deleteFailList = Lists.newArrayListWithExpectedSize(4);
            // Each failed entry is cut down to billid and message; an entry {billid: B1, message:
            // locked, x: 1} reaches the caller as {billid: B1, message: locked}, and a missing key
            // becomes a null value rather than being dropped.
            for (Map<String, String> map : failList) {
                Map<String, String> deleteFailMap = Maps.newHashMap();
                deleteFailMap.put("billid", map.get("billid"));
                deleteFailMap.put("message", map.get("message"));
                deleteFailList.add(deleteFailMap);
            }
            // The failure keeps the service's errcode and description and attaches the trimmed
            // list as data.
            CustomApiResult<List<Map<String, String>>> result1 = CustomApiResult.fail(result.get("errcode").toString(), result.get("description").toString());
            result1.setData(deleteFailList);
            return result1;
        } else {
            // Without a data entry the failure carries no bill list at all.
            return CustomApiResult.fail(result.get("errcode").toString(), result.get("description").toString());
        }
    }

    /**
     * 归档状态查询
     *
     * @param data 查询项（请求体为 JSON 数组，经 OpenApiDeserializerPlugin 放在 data 下）
     * @return 每项的归档状态
     */
    @ApiPostMapping(value = {"archiveStatus"}, desc = "归档状态查询")
    public CustomApiResult<@ApiResponseBody List<ArchiveRecordDataResult>> archiveStatus(@NotNull
                                                                                         @ApiParam("归档状态查询项") List<ArchiveReqItemModel> data) {
        logger.info("ArchiveOpenApiController.archiveStatus,param:{}", data);
        // Unlike the other endpoints, no @Valid check applies here, and the service's list is
        // returned as success without any errcode being inspected.
        ArchiveRecordService service = new ArchiveRecordServiceImpl();
        return CustomApiResult.success(service.getArchiveStatus(data));
    }

    /**
     * ***************************大文件上传api - start************************************
     */
    @ApiPostMapping(value = {"getuploadId"}, desc = "大文件上传接口（获取上传id）")
    public CustomApiResult<Map<String, Object>> getuploadId(@ApiRequestBody(required = true) GetFileIdDto getFileIdModel) {
        logger.info("ArchiveOpenApiController.getFileId");
        //文件服务处理接口实现类
        UploadBigFileService uploadBigFileService = new UploadBigFileServiceImpl();
        // The DTO is converted to a JSONObject before the call, and the service's map is always
        // wrapped as success, so a failure can only show inside that map or as a thrown exception.
        return CustomApiResult.success(uploadBigFileService.uploadBigFile(getFileIdModel.convertToJSONObject()));
    }

    @ApiPostMapping(value = {"uploadChunk"}, desc = "大文件上传接口（分块上传）")
    public CustomApiResult<Map<String, Object>> uploadChunk(@ApiRequestBody(required = true) UploadChunkDto uploadChunkModel) {
        logger.info("ArchiveOpenApiController.uploadChunk");
        //文件服务处理接口实现类
        UploadBigFileService uploadBigFileService = new UploadBigFileServiceImpl();
        // Same pattern as getuploadId: the converted DTO goes in and the service's map always
        // comes back as success.
        return CustomApiResult.success(uploadBigFileService.uploadChunk(uploadChunkModel.convertToJSONObject()));
    }

    /**
     * By the endpoint descriptions this is the last step after getuploadId and uploadChunk;
     * uploadId and fileMd5 arrive as separate parameters rather than as a request body.
     */
    @ApiPostMapping(value = {"mergeFile"}, desc = "大文件上传接口（合并分块）")
    public CustomApiResult<Map<String, Object>> mergeFile(@ApiParam("uploadId") String uploadId, @ApiParam("fileMd5") String fileMd5) {
        logger.info("ArchiveOpenApiController.mergeFile,param1:{}, param2:{}", uploadId, fileMd5);
        //文件服务处理接口实现类
        UploadBigFileService uploadBigFileService = new UploadBigFileServiceImpl();
        return CustomApiResult.success(uploadBigFileService.mergeFile(uploadId, fileMd5));
    }
    /**
     * ***************************大文件上传api - end************************************
     */

    /**
     * 异构归档API触发执行
     *
     * @param req 请求参数
     * @return 处理结果
     */
    @ApiPostMapping(value = {"apiExecute"}, desc = "异构归档API触发执行")
    public CustomApiResult<Object> apiExecute(@NotNull
                                              @Valid
                                              @ApiRequestBody(value = "动态归档触发请求", required = true) TriggerReqModel req) {
        logger.info("ArchiveOpenApiController.apiExecute,param:{}", req);
        // The trigger service is obtained through getInstance rather than created per request like
        // the services above, and it answers with a map of strings.
        Map<String, String> result = DynamicArchiveTriggerService.getInstance().trigger(req);
        if(ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))) {
            // On success only description and batchNumber are copied out, so other entries in the
            // service's map are not exposed.
            Map<String,String> data = new HashMap<>();
            data.put("description",result.get("description"));
            data.put("batchNumber",result.get("batchNumber"));
            CustomApiResult<Object> response =  CustomApiResult.success(data);
            // The success code is also set explicitly as the response's error code.
            response.setErrorCode(ErrorType.SUCCESS.getErrcode());
            return response;
        }
        // Failures pass the service's errcode and description through directly, with no toString,
        // because this map already holds strings.
        return CustomApiResult.fail(result.get("errcode"),result.get("description"));
    }
}
