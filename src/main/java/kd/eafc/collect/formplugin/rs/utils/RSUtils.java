/*
 * Static helpers for a form that hosts child pages and shows a record's check or archive header
 * and progress. Child page ids are stored in the parent view's page cache under a key built from
 * the form id. They are read back to reach the "eafc_rs_baseinfo" child's data entity, or a saved
 * "eafc_record_save" record when the view carries an "rsId" custom parameter. That base record
 * feeds the header fields that initCheckInfo fills and the InspectInfo that getInspectInfo builds.
 * putChildPageIdCache must run before any lookup; until then every lookup returns null.
 */
package kd.eafc.collect.formplugin.rs.utils;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.model.inspect.InspectInfo;
import kd.eafc.common.constant.collect.InspectConstant;

import org.apache.commons.lang.StringUtils;

public class RSUtils {
    /**
     * Prefix of the page cache key; the full key is this prefix followed by the form id, such as
     * "page_id_cache" plus "eafc_rs_baseinfo".
     */
    private static final String FORM_PAGEID_CACHE = "page_id_cache";

    /**
     * 获取基础信息
     */
    public static DynamicObject getBaseInfo(IFormView view) {
        IFormView baseView = getBaseView(view);
        if (baseView == null) {
            return null;
        }
        // The rsId check runs only after a base view is found, so a missing child page yields null
        // even when rsId is set.
        if (view.getFormShowParameter().getCustomParam("rsId") != null) {
            return BusinessDataServiceHelper.loadSingle(view.getFormShowParameter().getCustomParam("rsId"), "eafc_record_save");
        }
        return baseView.getModel().getDataEntity(true);
    }

    /**
     * 获取基础视图
     */
    public static IFormView getBaseView(IFormView view) {
        IFormView baseView = getChildView(view, "eafc_rs_baseinfo");
        if (baseView == null) {
            return null;
        }
        return baseView;
    }

    public static IFormView getChildView(IFormView view, String formId) {
        String baseInfoPage = getChildPageIdCache(view, formId);
        if (baseInfoPage == null) {
            return null;
        }
        // A cached id that resolves to no view is reported as null, just like a missing cache
        // entry.
        IFormView childView = view.getView(baseInfoPage);
        if (childView == null) {
            return null;
        }

        return childView;
    }

    /**
     * 缓存子页面id
     *
     * @param childPageId 子页面缓存
     */
    public static void putChildPageIdCache(IFormView view, String childPageId, String formId) {
        view.getPageCache().put(FORM_PAGEID_CACHE + formId, childPageId);
    }


    public static String getChildPageIdCache(IFormView view, String formId) {
        return view.getPageCache().get(FORM_PAGEID_CACHE + formId);
    }


    /**
     * 标题栏初始化
     */
    public static void initCheckInfo(IFormView view) {
        String billno = "-";
        String checkRange = "-";
        int count = 0;
        int inspectType = 1;
        DynamicObject baseInfo;
        // 归档类型
        if (view.getFormShowParameter().getCustomParam("rsId") != null) {
            baseInfo = BusinessDataServiceHelper.loadSingle(view.getFormShowParameter().getCustomParam("rsId"), "eafc_record_save");
            // 归档情况显示。
            view.getModel().setValue("eafc_result", ResManager.loadKDString("已完成。", "RSUtils_0", "eafc-collect"));
        } else {
            baseInfo = RSUtils.getBaseInfo(view.getParentView());
            // 归档情况显示。
            view.getModel().setValue("eafc_result", ResManager.loadKDString("进行中...", "RSUtils_1", "eafc-collect"));
        }
        // When no record is found, the header keeps its defaults: "-" for bill number and range, 0
        // for count, and 1 for the system inspect type.
        if (baseInfo != null) {
            billno = baseInfo.getString("billno");
            count = baseInfo.getInt("eafc_count");
            inspectType = baseInfo.getInt("eafc_inspect_type");
            DynamicObjectCollection fileColl = baseInfo.getDynamicObjectCollection("eafc_file");
            Map<String, Integer> typeCount = Maps.newHashMapWithExpectedSize(fileColl.size());
            // Files are counted per business name. For example, two files of type A and one of
            // type B give A=2 and B=1. The order of the entries depends on the HashMap, so it is
            // not fixed.
            for (DynamicObject file : fileColl) {
                DynamicObject fileTypeDyn = file.getDynamicObject("eafc_file_business");
                // Every file must reference a business type, or this line throws a
                // NullPointerException.
                String curType = fileTypeDyn.getString("eafc_businessname");
                Integer curCount = typeCount.get(curType);
                if (curCount == null) {
                    curCount = 0;
                }
                curCount++;
                typeCount.put(curType, curCount);
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Integer> entry : typeCount.entrySet()) {
                sb.append(entry.getKey());
                sb.append(ResManager.loadKDString("类", "RSUtils_2", "eafc-collect"));
                sb.append(entry.getValue());
                sb.append(ResManager.loadKDString("条数据;", "RSUtils_3", "eafc-collect"));
            }
            // Removes only the last character, which is the trailing ';' of the default text, so
            // "A类2条数据;B类1条数据;" loses its final semicolon.
            if (sb.length() > 0) {
                sb.delete(sb.length() - 1, sb.length());
                checkRange = sb.toString();
            }
        }
        view.getModel().setValue("eafc_range", checkRange);
        view.getModel().setValue("eafc_billno", billno);
        // 待检测数量
        view.getModel().setValue("eafc_check_count", count);
        // The user id must be numeric text, or Long.parseLong throws.
        String userId = RequestContext.get().getUserId();
        // 检测人
        view.getModel().setValue("eafc_user", Long.parseLong(userId));
        // Only these two entity ids set a type or date; any other form leaves both fields
        // untouched.
        if ("eafc_rs_check".equals(view.getEntityId())) {
            // 检测类型
            view.getModel().setValue("eafc_type", inspectType == 1 ? ResManager.loadKDString("系统检测", "RSUtils_4", "eafc-collect") : ResManager.loadKDString("人工检测", "RSUtils_5", "eafc-collect"));
            // 检测日期
            view.getModel().setValue("eafc_date", null != baseInfo && baseInfo.get("eafc_checktime") != null ? baseInfo.get("eafc_checktime") : new Date());
        } else if ("eafc_rs_record".equals(view.getEntityId())) {
            // 上传日期
            view.getModel().setValue("eafc_date", null != baseInfo && baseInfo.get("eafc_archivetime") != null ? baseInfo.get("eafc_archivetime") : new Date());
        }
    }

    /**
     * 刷新检测进度与结果
     */
    public static void refreshResult(IDataModel model, ProgressEvent evt) {
        // The three counts are unboxed from Integer, so a null model value throws a
        // NullPointerException.
        int errorCount = (Integer) model.getValue("eafc_check_error");
        int successCount = (Integer) model.getValue("eafc_check_success");
        int checkedCount = errorCount + successCount;
        int allCount = (Integer) model.getValue("eafc_check_count");
        // A total of 0 takes this branch, because any non-negative checked count reaches it, so
        // the division below never divides by zero.
        if (checkedCount >= allCount) {
            evt.setProgress(100);
            ProgressBar bar = (ProgressBar) evt.getSource();
            // Stopping the bar ends further progress events once every file has a result.
            bar.stop();
        } else {
            // Integer division rounds down; for example, 3 checked out of 8 gives 300 / 8 = 37
            // percent.
            int eafcCheckRate = (checkedCount * 100) / allCount;
            evt.setProgress(eafcCheckRate);
        }
        model.setValue("eafc_result", successCount + ResManager.loadKDString("个文件通过，", "RSUtils_6", "eafc-collect") + errorCount + ResManager.loadKDString("个未通过", "RSUtils_7", "eafc-collect"));
    }

    /**
     * 值判空
     *
     * @param value        值
     * @param defaultValue 若空需设置的默认值
     * @return 返回值判断结果
     */
    public static String ifNull(String value, String defaultValue) {
        // Null, empty and whitespace-only values all return the default.
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    public static InspectInfo getInspectInfo(IFormView view) {
        DynamicObject baseInfo = RSUtils.getBaseInfo(view.getParentView());
        if (baseInfo == null) {
            return null;
        }
        String billno = baseInfo.getString("billno");
        DynamicObject eafcRecordUser = baseInfo.getDynamicObject("eafc_record_user");
        InspectInfo isInfo = new InspectInfo();
        isInfo.setBatchNo(billno);
        isInfo.setInspectLink(InspectConstant.INSPECT_LINK_ARCHIVE);
        // The record user must be set, or this call throws a NullPointerException.
        isInfo.setInspectUser(eafcRecordUser.getLocaleString("name").toString());
        // The ".id" path reads the primary key of the referenced organization; the next line does
        // the same for the book type.
        isInfo.setOrg(baseInfo.getLong("eafc_arcorg.id"));
        isInfo.setBookTypeId(baseInfo.getLong("eafc_book_type.id"));
        return isInfo;
    }
}
