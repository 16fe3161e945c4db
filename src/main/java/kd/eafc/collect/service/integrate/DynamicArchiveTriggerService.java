/*
 * Runs an archive request sent through the API. It checks required fields, then looks up the
 * enabled source system, each enabled content under that system, the archive organisation, a book
 * type and the period, and hands them to ProjectService.executeApiTrigger. The result map holds
 * "errcode" and "description". Each failed check fills the map and returns at once, so only the
 * first problem is reported. The order of steps matters because later lookups need earlier
 * results, such as content lookup needing the system id.
 */
package kd.eafc.collect.service.integrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.openapi.v2.model.TriggerReqModel;
import kd.eafc.collect.util.ErrorType;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * API动态归档触发服务
 */
public class DynamicArchiveTriggerService {

    private static final Log LOGGER = LogFactory.getLog(DynamicArchiveTriggerService.class);
    private static final DynamicArchiveTriggerService INSTANCE = new DynamicArchiveTriggerService();

    private DynamicArchiveTriggerService() {}

    public static DynamicArchiveTriggerService getInstance() {
        return INSTANCE;
    }

    /**
     * API动态归档触发主入口
     *
     * 流程：
     * 1. 校验外层必填字段
     * 2. 校验contents中每条分录的必填字段
     * 3. 按sourceSystem匹配系统
     * 4. 按contentCode匹配内容并验证contentType
     * 5. 匹配归档组织、账套、归档期间
     * 6. 调用ProjectService执行归档
     */
    public Map<String, String> trigger(TriggerReqModel req) {

        // Failures are written into this map, but on success it is replaced by the map that
        // ProjectService returns.
        Map<String, String> result = new HashMap<>();

        try {
            // 1. 外层必填校验
            String validateMsg = validateOuter(req);
            if (validateMsg != null) {
                result.put("errcode", ErrorType.TRIGGER_PARAM_INVALID.getErrcode());
                result.put("description", validateMsg);
                return result;
            }

            // 2. contents分录必填校验
            validateMsg = validateContents(req.getContents());
            // Runs only after validateOuter has rejected a null or empty contents list, because
            // validateContents iterates the list without a null check.
            if (validateMsg != null) {
                result.put("errcode", ErrorType.TRIGGER_PARAM_INVALID.getErrcode());
                result.put("description", validateMsg);
                return result;
            }

            // 3. 集成系统匹配
            DynamicObject system = matchSystem(req.getSourceSystem());
            if (system == null) {
                result.put("errcode", ErrorType.TRIGGER_SYSTEM_NOT_FOUND.getErrcode());
                result.put("description", ErrorType.TRIGGER_SYSTEM_NOT_FOUND.getDescription());
                return result;
            }
            long systemId = system.getLong("id");

            // 4. 每条分录的内容匹配 + contentType比对
            List<DynamicObject> contentList = new ArrayList<>();
            // Entries are checked in list order and positions are reported from 1, so a failure on
            // the second entry reads "第2条".
            for (int i = 0; i < req.getContents().size(); i++) {
                TriggerReqModel.ContentEntry entry = req.getContents().get(i);
                // The lookup is limited to systemId, so a code that exists only under another
                // system, or is disabled, counts as not found.
                DynamicObject content = matchContent(entry.getContentCode(), systemId);
                if (content == null) {
                    result.put("errcode", ErrorType.TRIGGER_CONTENT_NOT_FOUND.getErrcode());
                    result.put("description", String.format(
                            "第%d条分录的内容编码【%s】在集成系统【%s】下不存在或已禁用",
                            i + 1, entry.getContentCode(), req.getSourceSystem()));
                    return result;
                }
                // 验证contentType与内容记录的三级门类编码一致
                DynamicObject businessType = content.getDynamicObject("eafc_business_type");
                // The match is exact and case-sensitive: contentType "A01" against a linked number
                // "a01" is rejected. A content with no linked type is reported as "空".
                if (businessType == null || !entry.getContentType().equals(businessType.getString("number"))) {
                    String actualNumber = businessType == null ? "空" : businessType.getString("number");
                    result.put("errcode", ErrorType.TRIGGER_PARAM_INVALID.getErrcode());
                    result.put("description", String.format(
                            "第%d条分录的 contentType【%s】与内容编码【%s】挂载的三级门类编码【%s】不一致",
                            i + 1, entry.getContentType(), entry.getContentCode(), actualNumber));
                    return result;
                }
                contentList.add(content);
            }

            // 5. 匹配归档组织
            DynamicObject arcOrg = EafcOrgUtil.getOrgByNumber(req.getOrgCode());
            if (arcOrg == null) {
                result.put("errcode", ErrorType.TRIGGER_ARC_ORG_NOT_FOUND.getErrcode());
                result.put("description", "归档组织 orgCode=" + req.getOrgCode() + " 不存在");
                return result;
            }

            // 6. 匹配账套
            DynamicObject bookType = BookTypeUtil.getBookType(req.getOrgCode(), req.getBookCode(), null);
            // An unmatched org/book pair does not fail the request. The default book type is used
            // instead, so the requested bookCode is not necessarily the one archived.
            if (bookType == null) {
                bookType = BookTypeUtil.getDefaultBookType();
            }

            // 7. 匹配归档期间
            DynamicObject periodObj = QueryServiceHelper.queryOne(
                    "fpy_period", "id, fpy_number, fpy_periodtype",
                    new QFilter[]{new QFilter("fpy_number", "=", req.getArchivePeriod())});

            // The period must have a number exactly equal to archivePeriod.
            if (periodObj == null) {
                result.put("errcode", ErrorType.TRIGGER_PARAM_INVALID.getErrcode());
                result.put("description", "归档期间【" + req.getArchivePeriod() + "】在系统中不存在");
                return result;
            }

            // 8. 构建归档组织列表
            List<DynamicObject> orgObjs = new ArrayList<>();
            // Only the requested organisation is archived. It is wrapped in a list because
            // executeApiTrigger takes a list of organisations.
            orgObjs.add(arcOrg);

            // 9. 日志记录
            LOGGER.info("API触发归档执行: orgCode={}, bookCode={}, sourceSystem={}, period={}, contents={}",
                    req.getOrgCode(), req.getBookCode(), req.getSourceSystem(),
                    req.getArchivePeriod(), req.getContents().size());

            // 10. 调用ProjectService执行
            result = ProjectService.getInstance()
                    .executeApiTrigger(orgObjs, bookType, periodObj, system, contentList);

        } catch (Exception e) {
            // Any exception from the lookups or from ProjectService ends here, so the caller gets
            // DEAL_SERVICE_IS_FAIL with the message instead of a thrown error.
            LOGGER.error("API触发归档执行失败", e);
            result.put("errcode", ErrorType.DEAL_SERVICE_IS_FAIL.getErrcode());
            result.put("description", "API触发执行失败: " + e.getMessage());
        }

        return result;
    }

    // ==================== 校验方法 ====================

    private String validateOuter(TriggerReqModel req) {
        // Collects every blank field so one message names them all, e.g. "缺少必填字段: orgCode,
        // bookCode". A null or empty contents list takes priority and is reported alone.
        List<String> missing = new ArrayList<>();
        if (StringUtil.isBlank(req.getArchivePeriod())) missing.add("archivePeriod");
        if (StringUtil.isBlank(req.getOrgCode())) missing.add("orgCode");
        if (StringUtil.isBlank(req.getBookCode())) missing.add("bookCode");
        if (StringUtil.isBlank(req.getSourceSystem())) missing.add("sourceSystem");
        if (req.getContents() == null || req.getContents().isEmpty()) {
            return "contents 内容分录列表不能为空";
        }
        if (!missing.isEmpty()) {
            return "缺少必填字段: " + String.join(", ", missing);
        }
        return null;
    }

    /**
     * Stops at the first entry with a blank field, checking contentCode before contentType.
     */
    private String validateContents(List<TriggerReqModel.ContentEntry> contents) {
        for (int i = 0; i < contents.size(); i++) {
            TriggerReqModel.ContentEntry entry = contents.get(i);
            if (StringUtil.isBlank(entry.getContentCode())) {
                return "第" + (i + 1) + "条分录缺少 contentCode";
            }
            if (StringUtil.isBlank(entry.getContentType())) {
                return "第" + (i + 1) + "条分录缺少 contentType";
            }
        }
        return null;
    }

    // ==================== 数据匹配 ====================

    private DynamicObject matchSystem(String sourceSystem) {
        // Returns null when no enabled system has this number.
        return QueryServiceHelper.queryOne("eafc_im_system",
                "id, name, number, eafc_http_protocol, eafc_ip, eafc_port",
                new QFilter[]{
                        new QFilter("number", "=", sourceSystem),
                        new QFilter("enable", "=", "1")
                });
    }

    /**
     * Loads the whole content record so trigger can read its linked business type. Returns null
     * when no enabled content with this number belongs to the system.
     */
    private DynamicObject matchContent(String contentCode, long systemId) {
        return BusinessDataServiceHelper.loadSingle("eafc_im_content",
                EafcUtil.getAllFieldSql("eafc_im_content"),
                new QFilter[]{
                        new QFilter("number", "=", contentCode),
                        new QFilter("group.id", "=", systemId),
                        new QFilter("enable", "=", "1")
                });
    }

}
