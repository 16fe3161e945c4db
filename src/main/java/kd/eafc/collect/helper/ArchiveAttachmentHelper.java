/*
 * Deletes bos_attachment rows that belong to given bills, identified by form id and bill primary
 * key. The three public methods build filters on FInterID and FBillType, optionally excluding some
 * file ids, and pass them to one private method; any exception raised there is logged instead of
 * thrown. That method reads the matching rows and evicts temporary-file URLs from the temp file
 * cache. It then deletes the rows and drops the file mapping record of each remaining URL that
 * nothing else references.
 */
package kd.eafc.collect.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ArchiveAttachmentHelper {
    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(ArchiveAttachmentHelper.class);

    /**
     * 删除附件
     *
     * @param formId
     * @param pkIds
     */
    public static void batchRemoveAttachment(String formId, List<Object> pkIds) {
        // A null or empty id list does nothing.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        try {
            // Ids are turned into strings first, so ids 1001 and 1002 give FInterID in
            // ("1001","1002").
            QFilter[] filters = new QFilter[]{
                    new QFilter("FInterID", "in", pkIds.stream().map(String::valueOf).toArray()),
                    new QFilter("FBillType", "=", formId)
            };
            removeAttachmentByQFilter(filters);
        } catch (Exception e) {
            LOGGER.error("批量删除附件失败,表单ID:{},pkIds:{}", formId, pkIds, e);
        }
    }


    /**
     * 删除附件
     *
     * @param formId
     * @param pkId
     */
    public static void removeAttachmentByPkId(String formId, Object pkId) {
        if (null == pkId) {
            return;
        }
        try {
            QFilter[] filters = new QFilter[]{
                    new QFilter("FInterID", "=", pkId.toString()),
                    new QFilter("FBillType", "=", formId)
            };
            removeAttachmentByQFilter(filters);
        } catch (Exception e) {
            LOGGER.error("删除附件失败,表单ID:{},pkId:{}", formId, pkId, e);
        }
    }


    /**
     * 排除excludeUrls删除附件
     *
     * @param formId
     * @param pkId
     * @param excludeUrls
     */
    public static void removeAttachmentByPkIdExcludeUrls(String formId, Object pkId, Set<String> excludeUrls) {
        if (null == pkId) {
            return;
        }
        // With no file ids to keep, this is the same as deleting every attachment of the bill.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(excludeUrls)) {
            removeAttachmentByPkId(formId, pkId);
            return;
        }
        try {
            QFilter[] filters = new QFilter[]{
                    new QFilter("FInterID", "=", pkId.toString()),
                    new QFilter("FBillType", "=", formId),
                    new QFilter("FFileId", "not in", excludeUrls.toArray())
            };
            removeAttachmentByQFilter(filters);
        } catch (Exception e) {
            LOGGER.error("删除附件失败,表单ID:{},pkId:{}", formId, pkId, e);
        }
    }

    /**
     * 删除附件
     *
     * @param filters
     */
    private static void removeAttachmentByQFilter(QFilter[] filters) {
        // Only ID, FInterId and FFileId are read; FFileId is the URL used in the steps below.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_attachment",
                "ID,FInterId,FFileId", filters);
        Set<String> urlSet = new HashSet<>();
        if (null != dynamicObjectCollection && dynamicObjectCollection.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String url = dynamicObject.getString("FFileId");
                if (StringUtils.isBlank(url)) {
                    continue;
                }
                // Temporary upload URLs are only evicted from the temp file cache and never reach
                // the mapping cleanup.
                if (url.contains("tempfile/download.do?configKey")) {
                    CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url);
                    continue;
                }
                urlSet.add(url);
            }
        }
        // Rows are deleted only when at least one non-temporary URL was found; if every match is
        // blank or temporary, the rows stay.
        if (!CollectionUtils.isEmpty(urlSet)) {
            DeleteServiceHelper.delete("bos_attachment", filters);
            for (String url : urlSet) {
                // The reference check runs after the delete, so the rows just removed no longer
                // count as references to the path.
                boolean canDelete = !AttachmentServiceHelper.checkRefByPath(url);
                if (canDelete) {
                    BillFileMappingWriter.removeMappingRecord(url, "attach");
                }
            }
        }
    }
}
