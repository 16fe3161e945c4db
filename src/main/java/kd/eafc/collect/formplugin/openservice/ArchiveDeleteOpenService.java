/*
 * Web API entry that checks archive or delete request parameters and passes them to
 * FileHandleService.isRepeatArchive. The service's errcode and description map becomes an
 * ApiResult. Any exception becomes a failure with code "-1" and the exception message.
 */
package kd.eafc.collect.formplugin.openservice;

import java.text.ParseException;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.util.StringUtil;

public class ArchiveDeleteOpenService implements IBillWebApiPlugin {

    private final static Log logger = LogFactory.getLog(ArchiveDeleteOpenService.class);

    /**
     * One static service instance serves every request.
     */
    private static FileHandleService service = new FileHandleServiceImpl();

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            return doBusiness(params);
        } catch (Exception e) {
            logger.info("【电子档案云API】失败：", e);
            // This also covers a NullPointerException raised when the service map lacks errcode or
            // description.
            return errorResult("-1", e.getMessage());
        }
    }

    private ApiResult doBusiness(Map<String, Object> params) throws ParseException {
        logger.info("delete data:{}", params);
        // 参数校验
        if (!checkParam(params)) {
            return errorResult(ErrorType.DEAL_PARAM_IS_NULL);
        }
        Map<String, Object> map = service.isRepeatArchive(params);
        // Any errcode other than SUCCESS's code is passed back unchanged as a failure.
        if (!ErrorType.SUCCESS.getErrcode().equals(map.get("errcode"))) {
            return errorResult(map.get("errcode").toString(), map.get("description").toString());
        }
        return successResult();
    }

    /**
     * @Description 参数校验
     **/
    private boolean checkParam(Map<String, Object> params) {
        //账套号；业务类型；会计期间；删除日志对应原始单据ID
        return StringUtil.isNotEmpty(params) && StringUtil.isNotEmpty(params.get("accountBookNo")) && (StringUtil.isNotEmpty(params.get("businessType"))
            && StringUtil.isNotEmpty(params.get("period")) || StringUtil.isNotEmpty(params.get("billids")));
    }

    /**
     * @Description 成功结果
     **/
    private ApiResult successResult() {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        // A success result carries SUCCESS's own code and description.
        result.setErrorCode(ErrorType.SUCCESS.getErrcode());
        result.setMessage(
                ErrorType.SUCCESS.getDescription());
        return result;
    }

    /**
     * @Description 错误结果
     * @param error
     *            错误enum
     **/
    private ApiResult errorResult(ErrorType error) {
        // ApiResult.fail takes the message first and the code second.
        return ApiResult.fail(error.getDescription(), error.getErrcode());
    }

    /**
     * @Description 错误结果
     * @param errcode
     *            错误码
     * @param description
     *            错误描述
     **/
    private ApiResult errorResult(String errcode, String description) {
        // The arguments are passed in reverse order, because fail expects the description before
        // the code.
        return ApiResult.fail(description, errcode);
    }

}
