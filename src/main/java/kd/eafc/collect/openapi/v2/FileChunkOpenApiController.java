/*
 * Receives an archive transfer package in chunks, then asks for the chunks to be merged. Both
 * endpoints check their own arguments and reject blanks with HTTP 406 and the
 * DEAL_PARAM_VALID_FAIL code. Valid calls go to a FileChunkService, and its errcode map becomes
 * either success or a failure that passes the service's errcode and description through. The
 * upload call passes the batch number with the chunk's name, MD5 and bytes, while the merge call
 * passes the batch number with the final file name and its MD5.
 */
package kd.eafc.collect.openapi.v2;

import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.eafc.collect.service.FileChunkService;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.util.StringUtil;

@ApiController(value = "dev", desc = "文件分片API")
@ApiMapping("/file/chunk")
public class FileChunkOpenApiController {

    private static final Log LOGGER = LogFactory.getLog(FileChunkOpenApiController.class);

    /**
     * Created with the controller and kept in a field, so both endpoints of one controller
     * instance use the same service object.
     */
    private FileChunkService fileChunkService = new FileChunkService();

    /**
     * 上传分片文件
     *
     * @param fbatchNum   批次号
     * @param chunkFileName 分片文件名
     * @param fileMD5 分片文件MD5值
     * @param chunkFile   分片文件
     * @return 上传结果
     */
    @ApiPostMapping(value = {"upload"}, desc = "分片上传移交包")
    public CustomApiResult<Object> upload(@NotNull @ApiParam("批次号") String fbatchNum,
                                          @NotNull @ApiParam("分片文件名") String chunkFileName,
                                          @NotNull @ApiParam("分片文件MD5") String fileMD5,
                                          @ApiParam("分片文件") OpenApiFile chunkFile) {

        // The string checks also reject empty values, which @NotNull alone would allow; chunkFile
        // has no @NotNull, so a missing file or one without data bytes is caught here, while a
        // zero-length byte array is not null and passes.
        if (StringUtil.isEmpty(fbatchNum) || StringUtil.isEmpty(chunkFileName) || StringUtil.isEmpty(fileMD5) || chunkFile == null || chunkFile.getFileData() == null) {
            // Setting the status makes the rejection visible at the HTTP level as well as in the
            // result body.
            ServiceApiContext.getResponse().setHttpStatus(HttpStatus.NOT_ACCEPTABLE.getStatusCode());
            return CustomApiResult.fail(ErrorType.DEAL_PARAM_VALID_FAIL.getErrcode(), ErrorType.DEAL_PARAM_VALID_FAIL.getDescription());
        }

        // Only the content type and byte length of the chunk are logged, never its content.
        LOGGER.info("开始上传文件,批次号:{},分片文件名:{},分片文件类型:{},分片文件长度:{}",
                fbatchNum, chunkFileName, chunkFile.getContentType(), chunkFile.getFileData().length);
        // The caller's MD5 is handed to the service together with the bytes; this controller
        // neither computes nor compares it.
        Map<String,Object> result = fileChunkService.upload(fbatchNum, chunkFileName, fileMD5, chunkFile.getFileData());
        //结果处理
        if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))) {
            LOGGER.info("上传文件成功,批次号:{},分片文件名:{},分片文件类型:{},分片文件长度:{}",
                    fbatchNum, chunkFileName, chunkFile.getContentType(), chunkFile.getFileData().length);
            return CustomApiResult.success(null);
        } else {
            // Failures are logged at info level with the same fields as successes before the
            // service's errcode and description are returned.
            LOGGER.info("上传文件失败,批次号:{},分片文件名:{},分片文件类型:{},分片文件长度:{}",
                    fbatchNum, chunkFileName, chunkFile.getContentType(), chunkFile.getFileData().length);
            return CustomApiResult.fail(result.get("errcode").toString(), result.get("description").toString());
        }
    }


    /**
     * 合并分片
     *
     * @param fbatchNum 批次号
     * @param fileName  文件名
     * @param fileMd5   文件MD5值
     * @return 合并结果
     */
    @ApiPostMapping(value = {"merge"}, desc = "合并移交包")
    public CustomApiResult<Object> merge(@NotNull @ApiParam("批次号") String fbatchNum,
                                         @NotNull @ApiParam("文件名") String fileName,
                                         @NotNull @ApiParam("文件MD5") String fileMd5) {
        // Same blank check as upload, with no file part to validate here.
        if (StringUtil.isEmpty(fbatchNum) || StringUtil.isEmpty(fileName) || StringUtil.isEmpty(fileMd5)) {
            ServiceApiContext.getResponse().setHttpStatus(HttpStatus.NOT_ACCEPTABLE.getStatusCode());
            return CustomApiResult.fail(ErrorType.DEAL_PARAM_VALID_FAIL.getErrcode(), ErrorType.DEAL_PARAM_VALID_FAIL.getDescription());
        }

        LOGGER.info("开始合并文件,批次号:{}", fbatchNum);
        // Only the batch number is logged; fileName and fileMd5 go to the service unchanged.
        Map<String,Object> result = fileChunkService.merge(fbatchNum, fileName, fileMd5);
        //结果处理
        if (ErrorType.SUCCESS.getErrcode().equals(result.get("errcode"))) {
            LOGGER.info("文件合并成功,批次号:{}", fbatchNum);
            return CustomApiResult.success(null);
        } else {
            LOGGER.info("文件合并失败,批次号:{}", fbatchNum);
            return CustomApiResult.fail(result.get("errcode").toString(), result.get("description").toString());
        }
    }


}
