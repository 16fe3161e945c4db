/*
 * Rolls archived, or still archiving, data back to its state before archiving. doReverse and
 * doStopArchive choose the target statuses and, depending on the dimension, start at either
 * returnVolumes or returnFiles. returnVolumes resets the matching volumes and gathers their files
 * and invoices. returnFiles resets the matching base bills and invoices, persists them and deletes
 * their archive behavior rows. Every step loads records filtered by the expected current status,
 * so records in any other state are left untouched.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;

/**
 * 反归档与停止归档：把已归档（或归档中）的案卷、文件退回归档前的状态，撤销归档时写入的档号、登记信息与归档行为。
 * 按案卷（案卷及卷内文件、随卷归档的关联单据、回单、发票）或按文件处理。
 */
public class DoReverseArchiveService {

    private static final String VOLUME = "eafc_volume";
    private static final String BASE_BILL = "eafc_base_bill";
    private static final String INVOICE = "eafc_invoice";

    /**
     * Decides whether incoming ids are volumes or files; only VAR_2 takes the file path.
     */
    private final EafcRecordSaveConstant.Dimension dimension;

    public DoReverseArchiveService(EafcRecordSaveConstant.Dimension dimension) {
        // A null dimension defaults to VAR_1, which takes the volume path.
        this.dimension = dimension == null ? EafcRecordSaveConstant.Dimension.VAR_1 : dimension;
    }

    /**
     * 反归档：按案卷维度时传入案卷，已归档的案卷回到待归档，其已归档的文件回到归档前状态；按文件维度时传入文件
     */
    public void doReverse(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Only primary keys are kept; records are reloaded with a status filter below, so the
        // content of the input objects does not matter.
        List<Object> ids = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList());
        if (EafcRecordSaveConstant.Dimension.VAR_2 == dimension) {
            // On the file path, the ids are looked up only in eafc_base_bill, and the invoice set
            // is empty.
            returnFiles(new LinkedHashSet<>(ids), new LinkedHashSet<>(),
                    EafcBaseBillConstant.DataStauts.VAR_5.getValue());
            return;
        }
        // Reverse matches volumes in VAR_8 and files in VAR_5; stopping an archive uses VAR_3 and
        // VAR_4 instead.
        returnVolumes(ids, EafcVolumeConstant.VolumeStauts.VAR_8.getValue(), EafcBaseBillConstant.DataStauts.VAR_5.getValue());
    }

    /**
     * 停止归档：归档失败的批次（eafc_record_save），批次内仍在归档中的案卷回到待归档、文件回到归档前状态
     */
    public void doStopArchive(DynamicObject record) {
        if (record == null) {
            return;
        }
        List<Object> pkIds = new ArrayList<>();
        for (DynamicObject entry : record.getDynamicObjectCollection("eafc_file")) {
            Object pkId = entry.get("eafc_file_pkid");
            // Null, "0" and empty keys are skipped; any other value must parse as a Long, or
            // Long.valueOf throws NumberFormatException.
            if (pkId != null && !"0".equals(pkId.toString()) && !pkId.toString().isEmpty()) {
                pkIds.add(Long.valueOf(pkId.toString()));
            }
        }
        // A batch without usable keys does nothing.
        if (pkIds.isEmpty()) {
            return;
        }
        if (EafcRecordSaveConstant.Dimension.VAR_2 == dimension) {
            returnFiles(new LinkedHashSet<>(pkIds), new LinkedHashSet<>(), EafcBaseBillConstant.DataStauts.VAR_4.getValue());
        } else {
            returnVolumes(pkIds, EafcVolumeConstant.VolumeStauts.VAR_3.getValue(), EafcBaseBillConstant.DataStauts.VAR_4.getValue());
        }
    }

    /**
     * 状态为 volumeStatus 的案卷回到待归档，其卷内及随卷归档的文件中状态为 fileStatus 的回到归档前状态
     */
    private void returnVolumes(List<Object> volumeIds, String volumeStatus, String fileStatus) {
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME, EafcUtil.getAllFieldSql(VOLUME),
                new QFilter[]{new QFilter("id", "in", volumeIds), new QFilter("eafc_volume_stauts", "=", volumeStatus)});
        Set<Object> fileIds = new LinkedHashSet<>();
        Set<Object> invoiceIds = new LinkedHashSet<>();
        for (DynamicObject volume : volumes) {
            volume.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_2.getValue());
            volume.set("eafc_archivenum", "");
            volume.set("eafc_record_person", "");
            volume.set("eafc_record_no", "");
            volume.set("eafc_record_time", null);
            volume.set("eafc_register", "");
            volume.set("eafc_register_time", null);
            volume.set("eafc_expire_time", null);
            // Related files are read per volume before saving. The base-bill kinds are merged into
            // one set, while invoices are kept apart because they live in eafc_invoice.
            ArchiveRelationFileDto relationFiles = VolumeUtil.getVolumeArchiveRelationFiles(volume.getLong("id"));
            fileIds.addAll(relationFiles.getVoucherOrOtherIds());
            fileIds.addAll(relationFiles.getBillIds());
            fileIds.addAll(relationFiles.getBankIds());
            fileIds.addAll(relationFiles.getCusBusIds());
            invoiceIds.addAll(relationFiles.getInvoiceIds());
        }
        if (volumes.length > 0) {
            // Volumes are saved before their files are processed; an empty load saves nothing, but
            // returnFiles still runs on empty sets.
            SaveServiceHelper.save(volumes);
        }
        returnFiles(fileIds, invoiceIds, fileStatus);
    }

    /**
     * 状态为 fileStatus 的文件、发票回到归档前状态：在案卷中的为档案管理，不在案卷中的按件管理的业务为档案管理、其余为暂存数据
     */
    private void returnFiles(Set<Object> fileIds, Set<Object> invoiceIds, String fileStatus) {
        BusinessTypeConfig btConfig = new BusinessTypeConfig();
        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        if (!fileIds.isEmpty()) {
            DynamicObject[] files = BusinessDataServiceHelper.load(BASE_BILL, EafcUtil.getAllFieldSql(BASE_BILL),
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(fileIds)), new QFilter("eafc_data_stauts", "=", fileStatus)});
            if (files.length > 0) {
                for (DynamicObject file : files) {
                    returnFile(file, btConfig, cateHelper);
                }
                // Base bills go through VolumeUtil.syncBaseBillData, while invoices below are
                // saved directly with SaveServiceHelper.
                VolumeUtil.syncBaseBillData(files);
                // VAR_6 behavior rows are removed only for files that were actually reset.
                BehaviorSaveService.deleteBehavior(files, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
            }
        }
        if (!invoiceIds.isEmpty()) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE, EafcUtil.getAllFieldSql(INVOICE),
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(invoiceIds)), new QFilter("eafc_data_stauts", "=", fileStatus)});
            if (invoices.length > 0) {
                for (DynamicObject invoice : invoices) {
                    returnFile(invoice, btConfig, cateHelper);
                }
                SaveServiceHelper.save(invoices);
                BehaviorSaveService.deleteBehavior(invoices, FpyBehaviorLogConstant.Behavior.VAR_6.getValue());
            }
        }
    }

    private static void returnFile(DynamicObject file, BusinessTypeConfig btConfig, CategoryManagerHelper cateHelper) {
        // Example: a file with a nonzero eafc_volume_relationid becomes VAR_3. A file outside any
        // volume whose business is not DY, HD or FP and has no by-file standard becomes VAR_2.
        file.set("eafc_data_stauts", isFileLevel(file, btConfig, cateHelper)
                ? EafcBaseBillConstant.DataStauts.VAR_3.getValue() : EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        file.set("eafc_archivenum", "");
        file.set("eafc_register", "");
        file.set("eafc_register_time", null);
        // Files clear eafc_fexpire_time, while volumes clear eafc_expire_time.
        file.set("eafc_fexpire_time", null);
    }

    /**
     * 文件是否按档案管理：在案卷中，或其业务按件管理（DY、HD、FP 总是按件）
     */
    private static boolean isFileLevel(DynamicObject file, BusinessTypeConfig btConfig, CategoryManagerHelper cateHelper) {
        // A nonzero volume relation id means the file is in a volume.
        if (file.getLong("eafc_volume_relationid") != 0L) {
            return true;
        }
        DynamicObject business = file.getDynamicObject("eafc_business");
        if (business == null) {
            // With no business, no rule applies, so the file gets the VAR_2 status.
            return false;
        }
        int businessType = business.getInt("eafc_businesstype");
        if (btConfig.isMatch(businessType, "DY") || btConfig.isMatch(businessType, "HD") || btConfig.isMatch(businessType, "FP")) {
            return true;
        }
        // The default scheme is fetched again for each file; a business without a standard, or
        // with another aggregation level, returns false.
        ManagementStandard standard = cateHelper.defaultScheme().getManagementStandard(business.getLong("id"));
        return standard != null && ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(standard.getAggregLevel());
    }
}
