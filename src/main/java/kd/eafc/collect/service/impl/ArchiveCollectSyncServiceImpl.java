/*
 * Saves offline-collected archive data as eafc_voucher records and checks collection bills before
 * they are saved. saveVoucher sends each ArchiveVoucherDTO to one of three collectors, chosen by
 * the bill's eafc_collect_dimension, and merges their MsgDto results into one summary. The two
 * tree-based collectors match each eafc_archive_info_ent entry to the level-2 TreeNode with the
 * same id and save all vouchers in one batch. On success they set the bill's task status and start
 * a quality inspection for each saved voucher. createVolumeInfo creates one eafc_volume per entry
 * inside a transaction and writes each new id into the entry's eafc_case_number; the volume
 * collector later reads that field to update those volumes. verifyVoucher checks each year-month
 * group of entries for voucher-number clashes, first against other collection bills and then
 * against stored vouchers.
 */
package kd.eafc.collect.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.service.inspect.AbstractFourInspect;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;
import kd.eafc.collect.service.AbstractArcBusinessService;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.ArchiveCollectSyncService;
import kd.eafc.collect.servicehelper.ArchiveBusinessFactory;
import kd.eafc.collect.util.DataUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcFileConstant;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no state other than the static logger. Every method works from the objects passed in and
 * from the data it loads or queries itself.
 */
public class ArchiveCollectSyncServiceImpl implements ArchiveCollectSyncService {

    private static final Log log = LogFactory.getLog(ArchiveCollectSyncServiceImpl.class);

    /**
     * Each DTO is handled on its own and adds one MsgDto. A KDBizException thrown by a collector
     * is not caught here, so it ends the loop and the DTOs after it are not processed.
     */
    @Override
    public MsgDto saveVoucher(List<ArchiveVoucherDTO> avDtos) {
        List<MsgDto> msgDtos = new ArrayList<>();
        for (ArchiveVoucherDTO avDto : avDtos) {
            DynamicObject billObj = avDto.getBillObj();
            TreeNode rootNode = avDto.getTreeNode();
            // Dimension "1" goes to the volume collector and "3" to matching files by name. Any
            // other value, including null, goes to collectArchiveVoucher, because "1".equals(null)
            // and "3".equals(null) are both false.
            String dimType = billObj.getString("eafc_collect_dimension"); // 采集维度
            if ("1".equals(dimType)) {
                msgDtos.add(collectArchiveVolume(avDto));
            } else if ("3".equals(dimType)) {
                msgDtos.add(collectArchiveByName(avDto));
            } else {
                msgDtos.add(collectArchiveVoucher(avDto));
            }
        }
        // Counts the successes to choose one of three summaries. Example: three DTOs with two
        // successes give count 2, which is neither 0 nor 3, so the partial-failure text is used,
        // followed by the one failure message.
        long count = msgDtos.stream().filter(MsgDto::isFlag).count();
        // Failure messages are joined with commas in DTO order. A null message appears as the text
        // "null", because the joining collector appends it that way.
        String errMsg = msgDtos.stream().filter(item -> !item.isFlag()).map(MsgDto::getMsg).collect(Collectors.joining(","));
        MsgDto resultDto = new MsgDto();
        // An empty input list also ends up here, because count and size are both 0 and this test
        // comes first. So no DTOs reads as a failure with an empty reason.
        if (count == 0L) {
            resultDto.setFlag(false);
            resultDto.setMsg(ResManager.loadKDString("提交失败,原因:", "ArchiveCollectSyncServiceImpl_0", "eafc-collect") + errMsg);
        } else if (count == msgDtos.size()) {
            resultDto.setFlag(true);
            resultDto.setMsg(ResManager.loadKDString("提交成功", "ArchiveCollectSyncServiceImpl_1", "eafc-collect"));
        } else {
            resultDto.setFlag(false);
            resultDto.setMsg(ResManager.loadKDString("部分数据提交失败,原因:", "ArchiveCollectSyncServiceImpl_2", "eafc-collect") + errMsg);
        }
        return resultDto;
    }

    /**
     * Builds vouchers for whole volumes. For each entry with a matching tree node, it checks the
     * cover and file sub-trees, picks a collect type and asks the business service for the package
     * save data. Everything is saved in one saveOperate call after the loop.
     */
    private MsgDto collectArchiveVolume(ArchiveVoucherDTO avDto) {
        TreeNode rootNode = avDto.getTreeNode();
        DynamicObject billObj = avDto.getBillObj();
        List<DynamicObject> voucherSaveObjs = new ArrayList<>();
        AbstractArcBusinessService businessService = ArchiveBusinessFactory.getBusinessService("1");
        DynamicObject arcorg = billObj.getDynamicObject("eafc_arcorg"); // 档案组织
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type"); // 档案类型
        DynamicObject businessType = billObj.getDynamicObject("eafc_business_type"); // 业务类型
        // Entries are read in order. Their ids link them to the tree nodes and their case numbers
        // link them to the volumes made by createVolumeInfo.
        DynamicObjectCollection archiveEnts = billObj.getDynamicObjectCollection("eafc_archive_info_ent");
        // Level-2 nodes carry the entry ids. An entry with no such node is skipped without being
        // reported, and nothing is saved for it.
        List<TreeNode> bookNode = DataUtil.getNodesAtLevel(rootNode, 2);
        Set<Long> volumeIdSet = new HashSet<>();
        MsgDto msgDto = new MsgDto();
        for (DynamicObject archiveEnt : archiveEnts) {
            String entId = archiveEnt.getString("id");
            Date accountYear = archiveEnt.getDate("eafc_account_year"); // 会计年度
            String accountYearStr = DateUtils.format(accountYear, "yyyy");
            businessType = QueryUtil.getDynamicObjectOrId(businessType.getDataEntityType().getName(), businessType.getPkValue());
            Optional<TreeNode> entNodeOpt = bookNode.stream().filter(item -> StringUtils.equals(entId, item.getId())).findFirst();
            if (!entNodeOpt.isPresent()) {
                continue;
            }
            TreeNode entNode = entNodeOpt.get();
            // A blank month becomes an empty string, and Integer.parseInt rejects that with
            // NumberFormatException. So every entry is expected to carry a numeric month.
            String month = StringUtils.isNotBlank(archiveEnt.getString("eafc_account_month")) ? archiveEnt.getString("eafc_account_month") : "";
            Calendar period = Calendar.getInstance();
            period.setTime(accountYear);
            // Calendar months are zero-based: month "3" sets MONTH to 2 (March), and the year
            // comes from eafc_account_year.
            period.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            // The value is parsed with Long.parseLong, so a non-blank case number must be numeric.
            // createVolumeInfo writes it as the saved volume's primary key in text form.
            String volumeIdStr = archiveEnt.getString("eafc_case_number"); // 卷Id
            if (StringUtils.isNotBlank(volumeIdStr)) {
                volumeIdSet.add(Long.parseLong(volumeIdStr));
            }
            String volumeNumber = archiveEnt.getString("eafc_volume_number");
            // Only the first child of each catalog type is used. Both catalog types must exist
            // before anything is added for this entry.
            Optional<TreeNode> fileNodeOpt = entNode.getChildren().stream().filter(node -> "file_catalog".equals(node.getType())).findFirst();
            Optional<TreeNode> coverNodeOpt = entNode.getChildren().stream().filter(node -> "cover_catalog".equals(node.getType())).findFirst();
            // Throwing here stops the whole method before the batch save. Vouchers prepared for
            // earlier entries are then not saved either.
            if (!coverNodeOpt.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("提交失败,选择目录的封面结构不存在!", "ArchiveCollectSyncServiceImpl_3", "eafc-collect"));
            }
            if (!fileNodeOpt.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("提交失败,选择目录的文件结构不存在!", "ArchiveCollectSyncServiceImpl_4", "eafc-collect"));
            }
            TreeNode coverNode = coverNodeOpt.get();
            TreeNode fileNode = fileNodeOpt.get();
            // A null children list and an empty one are treated the same way in both checks below.
            List<TreeNode> coverChildrens = coverNode.getChildren();
            List<TreeNode> fileChildrens = fileNode.getChildren();
            // A cover catalog with no children is rejected. An empty file catalog, by contrast, is
            // allowed and selects collect type 3.
            if (coverChildrens == null || coverChildrens.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("请录入封面文件!", "ArchiveCollectSyncServiceImpl_5", "eafc-collect"));
            }
            // collectType is 3 when the file catalog has no children and 1 when every child is an
            // attach node. Otherwise it is 2, which also requires the voucher-number range to
            // match the child count.
            Integer collectType;
            if (fileChildrens == null || fileChildrens.size() == 0) {
                collectType = 3;
            } else {
                if (fileChildrens.stream().allMatch(node -> "attach".equals(node.getType()))) {
                    collectType = 1;
                } else {
                    collectType = 2;
                    String noEnd = archiveEnt.getString("eafc_voucher_no_end");
                    String noStart = archiveEnt.getString("eafc_voucher_no_start");
                    // The count of numbers that EafcUtil.generatorNumber yields from the entry's
                    // start and end must equal the number of file nodes. Otherwise the entry
                    // counts as not fully collected and the whole call fails.
                    List<String> collectNums = EafcUtil.generatorNumber(noStart, noEnd);
                    if (collectNums.size() != fileChildrens.size()) {
                        throw new KDBizException(ResManager.loadKDString("采集凭证的数量与实际不符,请继续采集!", "ArchiveCollectSyncServiceImpl_6", "eafc-collect"));
                    }
                }
            }
            // Hands the bill, the entry, its tree node and the chosen type to the type "1"
            // business service. The service returns the objects to save for this entry, and they
            // are added to the shared batch.
            voucherSaveObjs.addAll(businessService.arcPackageSaveData(billObj, archiveEnt, entNode, collectType));
        }
        // One save covers all entries. The steps in the success branch run only when this whole
        // batch reports success.
        OperationResult result = SaveServiceHelper.saveOperate("eafc_voucher", voucherSaveObjs.toArray(new DynamicObject[0]), OperateOption.create());
        // The flag starts true. The failure branch below switches it to false, and so can
        // syncVolume if the volume save fails.
        msgDto.setFlag(true);
        if (!result.isSuccess()) {
            List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
            String errMsg = "";
            // Validation messages are joined with commas. If there are none, the reason stays
            // empty.
            if (validateInfos.size() > 0) {
                List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                errMsg = StringUtil.join(collect, ",");
            }
            log.warn("离线采集提交失败,原因:" + errMsg);
            msgDto.setFlag(false);
            msgDto.setMsg(errMsg);
        } else {
            // Runs after the vouchers are saved. A volume save failure here sets the result to
            // false but does not undo the saved vouchers, and the bill status update below still
            // runs.
            syncVolume(volumeIdSet, msgDto); // 根据卷Id更新卷状态
            updateArchiveStatus(billObj);
            // 质量检测开始
            for (DynamicObject voucherObj : voucherSaveObjs) {
                Object pkValue = voucherObj.getPkValue();
                DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill");
                AbstractFourInspect.startHandleInspect(baseBill, null);
            }
            // 质量检测结束
        }
        return msgDto;
    }

    /**
     * Loads every volume whose id was collected from the entries, sets eafc_volume_stauts to "2"
     * on each, and saves them through the save operation. A failure only logs the joined messages
     * and writes them into msgDto; nothing is thrown.
     */
    private void syncVolume(Set<Long> volumeIdSet, MsgDto msgDto) {
        // Loads the volumes with all their fields through EafcUtil.getAllFieldSql, so the save
        // below writes full objects.
        DynamicObject[] syncVolumes = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"),
                new QFilter("id", "in", volumeIdSet).toArray());
        // 根据生成的凭证更新卷标状态
        Arrays.stream(syncVolumes).forEach(item -> {
            item.set("eafc_volume_stauts", "2");
        });
        // The "save" operation runs its validations. Its messages become the failure text, which
        // replaces any message msgDto already held.
        OperationResult result = OperationServiceHelper.executeOperate("save", "eafc_volume", syncVolumes, OperateOption.create());
        if (!result.isSuccess()) {
            List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
            String errMsg = "";
            if (validateInfos.size() > 0) {
                List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                errMsg = StringUtil.join(collect, ",");
            }
            log.warn("离线采集提交失败,原因:" + errMsg);
            msgDto.setFlag(false);
            msgDto.setMsg(errMsg);
        }
    }

    /**
     * Attaches files that were already uploaded to existing vouchers by parsing each file name; no
     * new vouchers are created. Every file ends with a status, and the bill's status description
     * reports how many were attached.
     */
    private MsgDto collectArchiveByName(ArchiveVoucherDTO avDto) {
        DynamicObject billObj = avDto.getBillObj();
        Object pkValue = billObj.getPkValue();
        // Collect-tree rows for this bill are those whose eafc_archive_entryid equals the bill's
        // primary key.
        QFilter treeFilter = new QFilter("eafc_archive_entryid", "=", pkValue);
        DynamicObjectCollection fileTreeInfos = QueryServiceHelper.query("eafc_collect_tree",
                "id, eafc_file_name, eafc_original_file_url as eafc_file_url, eafc_file_size, eafc_file_hash, eafc_file_status",
                treeFilter.toArray());
        MsgDto msgDto = new MsgDto();
        // With no rows, nothing else is changed: neither file statuses nor the bill are saved.
        if (fileTreeInfos == null || fileTreeInfos.isEmpty()) {
            msgDto.setFlag(false);
            msgDto.setMsg(ResManager.loadKDString("找不到具体的文件信息", "ArchiveCollectSyncServiceImpl_7", "eafc-collect"));
            return msgDto;
        }
        DynamicObject arcorg = billObj.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type");
        int successNum = 0;
        // The two lists collect the vouchers that were saved and the file rows whose status or
        // name changed. Both are used after the loop.
        List<DynamicObject> needUpdateVouchers = new ArrayList<>(fileTreeInfos.size());
        List<DynamicObject> needUpdateFileInfos = new ArrayList<>(fileTreeInfos.size());
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(null);
        for (DynamicObject fileInfo : fileTreeInfos) {
            // A null row is skipped but still counts in fileTreeInfos.size(), so it appears as a
            // failed attachment in the summary.
            if (null == fileInfo) {
                continue;
            }
            // The query returns a flat row. Loading the full eafc_collect_tree object gives an
            // entity that can be changed and saved back.
            DynamicObject fileInfoDetail = BusinessDataServiceHelper.loadSingle(fileInfo.get("id"), "eafc_collect_tree");
            String voucherName = fileInfoDetail.getString("eafc_file_name");
            // validateFileName returns a JSON object from which voucherNo, voucherWord and period
            // are read. The month bounds of that period limit the voucher lookup.
            JSONObject voucherInfo = archiveCollectService.validateFileName(voucherName);
            String voucherNo = voucherInfo.getString("voucherNo");
            String voucherWord = voucherInfo.getString("voucherWord");
            Date period = voucherInfo.getDate("period");
            Date[] dateMonthStartAndEnd = VolumeUtil.getDateMonthStartAndEnd(period);
            // A voucher matches on number, voucher word, archive organisation, book type and a
            // period within the parsed month. loadSingle returns a single object, so at most one
            // voucher is used.
            QFilter qFilter = new QFilter("eafc_vouchernum", "=", voucherNo)
                    .and("eafc_voucher_type", "=", voucherWord)
                    .and("eafc_arcorg", "=", arcorg.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_period", ">=", dateMonthStartAndEnd[0])
                    .and("eafc_period", "<=", dateMonthStartAndEnd[1]);
            DynamicObject voucherInfoObj = BusinessDataServiceHelper.loadSingle("eafc_voucher", "id, eafc_data_stauts", qFilter.toArray());
            if (null != voucherInfoObj) {
                // The file gets a status explaining why it was not attached. continue skips the
                // remaining checks, and the file is not counted as a success.
                if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(voucherInfoObj.getString("eafc_data_stauts"))) {
                    // 档案的凭证如果是已经归档状态，则无法进行挂接
                    fileInfoDetail.set("eafc_file_status", EafcFileConstant.FileStatus.FILE_STATUS_VOUCHER_ARCHIVED.getValue());
                    needUpdateFileInfos.add(fileInfoDetail);
                    continue;
                }
                // A voucher in the VAR_4 state also gets a status only, and the file is not
                // counted. This is the last check before attaching.
                if (EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(voucherInfoObj.getString("eafc_data_stauts"))) {
                    // 凭证正在进行归档
                    fileInfoDetail.set("eafc_file_status", EafcFileConstant.FileStatus.FILE_STATUS_VOUCHER_ARCHIVING.getValue());
                    needUpdateFileInfos.add(fileInfoDetail);
                } else {
                    // Reloads the voucher with all its fields, including the eafc_entryfile
                    // collection that validateVoucherFile reads and extends.
                    DynamicObject voucherInfoDetail = BusinessDataServiceHelper.loadSingle(voucherInfoObj.get("id"), "eafc_voucher");
                    if (validateVoucherFile(voucherInfoDetail, fileInfoDetail, needUpdateVouchers, needUpdateFileInfos)) {
                        successNum++;
                    }
                }
            } else {
                // No matching voucher: the file gets the deletion status and counts as failed.
                fileInfoDetail.set("eafc_file_status", EafcFileConstant.FileStatus.FILE_STATUS_VOUCHER_DELETION.getValue());
                needUpdateFileInfos.add(fileInfoDetail);
            }
        }
        // All file status changes, including renames made in validateVoucherFile, are saved in one
        // call after the loop.
        SaveServiceHelper.save(needUpdateFileInfos.toArray(new DynamicObject[0]));

        // The task status is set to "3" either way; only the description differs. Example: 10
        // files with 7 attached give an import count of 10, a success count of 7 and a failure
        // count of 3.
        if (successNum == fileTreeInfos.size()) {
            billObj.set("eafc_task_status", "3");
            billObj.set("eafc_status_describe", ResManager.loadKDString("已完成(全部成功)", "ArchiveCollectSyncServiceImpl_8", "eafc-collect"));
        } else {
            billObj.set("eafc_task_status", "3");
            billObj.set("eafc_status_describe",
                    ResManager.loadKDString("导入数量:", "ArchiveCollectSyncServiceImpl_9", "eafc-collect").concat(String.valueOf(fileTreeInfos.size()))
                            .concat(ResManager.loadKDString(",挂接成功数量：", "ArchiveCollectSyncServiceImpl_10", "eafc-collect"))
                            .concat(String.valueOf(successNum))
                            .concat(ResManager.loadKDString(",挂接失败数量：", "ArchiveCollectSyncServiceImpl_11", "eafc-collect"))
                            .concat(String.valueOf(fileTreeInfos.size() - successNum)));
        }
        // The bill is saved before the inspections start, so its status is stored even if an
        // inspection throws.
        SaveServiceHelper.save(new DynamicObject[]{billObj});
        // 质量检测开始
        for (DynamicObject voucherObj : needUpdateVouchers) {
            Object pkValue1 = voucherObj.getPkValue();
            DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkValue1, "eafc_base_bill");
            AbstractFourInspect.startHandleInspect(baseBill, null);
        }
        // 质量检测结束
        msgDto.setFlag(true);
        // The flag is true whenever at least one file row was found, even if none could be
        // attached. The details are only in the bill's status description.
        return msgDto;
    }

    /**
     * Attaches one collect-tree file to an existing voucher. It returns false for a content-hash
     * duplicate or a failed voucher save. Otherwise the file is attached, renamed first if its name is already
     * used, and true is returned. Status changes go into needUpdateFileInfos so the caller can
     * save them in one batch.
     */
    private boolean validateVoucherFile(DynamicObject voucherInfoObj, DynamicObject fileInfoDetail, List<DynamicObject> needUpdateVouchers, List<DynamicObject> needUpdateFileInfos) {
        AbstractArcBusinessService businessService = ArchiveBusinessFactory.getBusinessService("1");
        // 检查所有凭证下是否存在重名的文件，若存在相同名称则在名称后添加(1来区分)
        DynamicObjectCollection voucherSubFiles = voucherInfoObj.getDynamicObjectCollection("eafc_entryfile");
        String originalVoucherName = fileInfoDetail.getString("eafc_file_name");
        // Name and extension are split at the last dot, so the file name must contain one; without
        // a dot, substring gets -1 and throws. Example: "a(2).pdf" gives "a(2)" and ".pdf".
        String voucherName = originalVoucherName.substring(0, originalVoucherName.lastIndexOf("."));
        String nameSuffix = originalVoucherName.substring(originalVoucherName.lastIndexOf("."));
        // fileType stays "1" only while the voucher has no non-null files. It becomes "2" as soon
        // as one existing file is seen.
        String fileType = "1";
        boolean repeatName = false;
        boolean repeatHash = false;
        // maxNum holds the largest integer found in brackets, starting from 0 so that an
        // unnumbered name is renamed with suffix 1.
        int maxNum = 0;
        if (!voucherSubFiles.isEmpty()) {
            // A null hash on the incoming file never counts as a duplicate.
            String fileTreeHash = fileInfoDetail.getString("eafc_file_hash");
            for (DynamicObject voucherFile : voucherSubFiles) {
                if (null == voucherFile) {
                    continue;
                }
                // The loop does not stop at the first match, so both flags take every existing
                // file into account.
                if (null != fileTreeHash && fileTreeHash.equals(voucherFile.getString("eafc_filehash"))) {
                    repeatHash = true;
                }
                if (originalVoucherName.equals(voucherFile.getString("eafc_filename"))) {
                    repeatName = true;
                }
                fileType = "2";
                // The bracket number is read from the incoming name, not from the existing files,
                // so maxNum is the same on every pass. For "a(2).pdf" it is 2; for "a.pdf" it
                // stays 0.
                int leftBracket = originalVoucherName.lastIndexOf("(");
                int rightBracket = originalVoucherName.lastIndexOf(")");
                // Both brackets must be present with ")" after "(". A non-integer between them, as
                // in "a(x).pdf", leaves maxNum unchanged.
                if (leftBracket != -1 && rightBracket != -1 && rightBracket > leftBracket) {
                    String indexStr = originalVoucherName.substring(leftBracket + 1, rightBracket);
                    if (StringUtil.isInteger(indexStr) && Integer.parseInt(indexStr) > maxNum) {
                        maxNum = Integer.parseInt(indexStr);
                    }
                }
            }
        }
        // A content duplicate takes priority over a name clash. The file is only marked, and the
        // voucher is neither changed nor saved.
        if (repeatHash) {
            fileInfoDetail.set("eafc_file_status", EafcFileConstant.FileStatus.FILE_STATUS_MD5_REPEAT.getValue());
            needUpdateFileInfos.add(fileInfoDetail);
            return false;
        }
        // Renames by removing a trailing bracket group and adding maxNum + 1. Example: a clashing
        // "a(2).pdf" becomes "a(3).pdf", and a clashing "a.pdf" becomes "a(1).pdf".
        if (repeatName) {
            int bracketIndex = voucherName.lastIndexOf("(");
            if (voucherName.endsWith(")") && bracketIndex != -1) {
                voucherName = voucherName.substring(0, bracketIndex);
            }
            // The new number goes before the extension saved earlier. Both the file name and the
            // node name are set so they stay the same.
            voucherName = voucherName.concat("(").concat(String.valueOf(maxNum + 1)).concat(")");
            fileInfoDetail.set("eafc_file_name", voucherName.concat(nameSuffix));
            fileInfoDetail.set("eafc_node_name", voucherName.concat(nameSuffix));
            needUpdateFileInfos.add(fileInfoDetail);
        }
        // This emptiness check must run before addNewFileTypeCollection adds the new file, because
        // it applies only to a voucher that had no files. Such a voucher in VAR_11 moves to VAR_2
        // and its check result is cleared.
        if (EafcBaseBillConstant.DataStauts.VAR_11.getValue().equals(voucherInfoObj.getString("eafc_data_stauts")) && voucherSubFiles.isEmpty()) {
            voucherInfoObj.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            voucherInfoObj.set("eafc_check_result", "");
        }
        // The modify time is set to now just before the file is added and the voucher saved.
        voucherInfoObj.set("modifytime", new Date());
        // Adds the file to the voucher's eafc_entryfile collection, using the fileType chosen
        // above and the code "PZ", before the voucher is saved.
        businessService.addNewFileTypeCollection(voucherSubFiles, fileInfoDetail, fileType, "PZ");
        OperationResult saveResult = SaveServiceHelper.saveOperate("eafc_voucher", new DynamicObject[]{voucherInfoObj}, OperateOption.create());
        // A failed save returns false. A rename already queued in needUpdateFileInfos stays queued
        // and is saved by the caller.
        if (!saveResult.isSuccess()) {
            log.warn("离线采集挂接失败,凭证保存失败");
            return false;
        }
        // Only saved vouchers go back to the caller for quality inspection.
        needUpdateVouchers.add(voucherInfoObj);
        return true;
    }

    /**
     * Creates one new voucher for each entry with a matching level-2 tree node. It passes
     * everything the business service needs through a parameter map and saves all the vouchers in
     * one batch.
     */
    private MsgDto collectArchiveVoucher(ArchiveVoucherDTO avDto) {
        CustomArcMetaGenImpl metaGen = new CustomArcMetaGenImpl();
        TreeNode rootNode = avDto.getTreeNode();
        DynamicObject billObj = avDto.getBillObj();
        AbstractArcBusinessService businessService = ArchiveBusinessFactory.getBusinessService("1");
        DynamicObject org = billObj.getDynamicObject("eafc_org"); // 业务组织
        DynamicObject arcorg = billObj.getDynamicObject("eafc_arcorg"); // 档案组织
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type"); // 档案类型
        DynamicObject businessType = billObj.getDynamicObject("eafc_business_type"); // 业务类型
        // Entries are matched to tree nodes by id, as in the volume collector.
        DynamicObjectCollection archiveEnts = billObj.getDynamicObjectCollection("eafc_archive_info_ent");
        List<TreeNode> voucherNode = DataUtil.getNodesAtLevel(rootNode, 2);
        List<DynamicObject> voucherSaveObjs = new ArrayList<>();
        MsgDto msgDto = new MsgDto();
        for (DynamicObject archiveEnt : archiveEnts) {
            String entId = archiveEnt.getString("id");
            Optional<TreeNode> entNodeOpt = voucherNode.stream().filter(item -> StringUtils.equals(entId, item.getId())).findFirst();
            if (!entNodeOpt.isPresent()) {
                continue;
            }
            TreeNode entNode = entNodeOpt.get();
            // All file ids under the entry's node are gathered first, so their collect-tree rows
            // can be fetched with one IN query.
            Set<Long> treeAllFileIds = DataUtil.getNodeAllFileIds(entNode);
            DynamicObjectCollection queryTree = QueryServiceHelper.query("eafc_collect_tree",
                    EafcUtil.getAllFieldSql("eafc_collect_tree"), new QFilter("id", "in", treeAllFileIds).toArray());
            Map<String, Object> paramMap = new HashMap<>();
            Date accountYear = archiveEnt.getDate("eafc_account_year"); // 会计年度
            String accountYearStr = DateUtils.format(accountYear, "yyyy");
            // The business type is reloaded on every pass from the previous value's entity name
            // and primary key. The reloaded object is what goes into the parameter map.
            businessType = QueryUtil.getDynamicObjectOrId(businessType.getDataEntityType().getName(), businessType.getPkValue());
            // Month handling is the same as in the volume collector. A blank month reaches
            // Integer.parseInt as an empty string and throws; month "12" sets MONTH to 11.
            String month = StringUtils.isNotBlank(archiveEnt.getString("eafc_account_month")) ? archiveEnt.getString("eafc_account_month") : "";
            Calendar period = Calendar.getInstance();
            period.setTime(accountYear);
            period.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            // The map holds the entry's tree node, the organisation and book type ids, the
            // reloaded business type, the voucher word as bill type and the computed period.
            paramMap.put("file-list", entNode);
            paramMap.put("orgId", org.getPkValue());
            paramMap.put("arcorg", arcorg.getPkValue());
            paramMap.put("bookTypeId", bookType.getPkValue());
            paramMap.put("businessType", businessType);
            paramMap.put("billtype", archiveEnt.getString("eafc_voucher_word"));
            paramMap.put("period", period.getTime());
            // Each voucher gets a new random UUID as bill id. The bill code is the node's display
            // text, and the voucher number is only the start of the range.
            paramMap.put("billid", UUID.randomUUID().toString());
            paramMap.put("billcode", entNode.getText());
            paramMap.put("voucher_no", archiveEnt.getString("eafc_voucher_no_start"));
            // The collect-tree rows queried above go in under queryTree. New vouchers start in
            // data status VAR_2.
            paramMap.put("queryTree", queryTree);
            paramMap.put("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
            DynamicObject voucherSaveObj = businessService.saveMainData(billObj, paramMap, metaGen);
            voucherSaveObjs.add(voucherSaveObj);
        }
        // All vouchers are saved in one batch, so the success branch below runs only if the whole
        // save reports success.
        OperationResult result = SaveServiceHelper.saveOperate("eafc_voucher", voucherSaveObjs.toArray(new DynamicObject[0]), OperateOption.create());
        msgDto.setFlag(true);
        if (!result.isSuccess()) {
            List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
            String errMsg = "";
            if (!validateInfos.isEmpty()) {
                List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                errMsg = StringUtil.join(collect, ",");
            }
            log.warn("离线采集提交失败,原因:" + errMsg);
            msgDto.setFlag(false);
            msgDto.setMsg(errMsg);
        } else {
            // On success, createBookManager is called for this organisation and book type. Then
            // the bill status is updated and each voucher is inspected, in that order.
            ArchiveUtil.createBookManager(org, bookType);
            updateArchiveStatus(billObj);
            // 质量检测开始
            for (DynamicObject voucherObj : voucherSaveObjs) {
                Object pkValue = voucherObj.getPkValue();
                DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill");
                AbstractFourInspect.startHandleInspect(baseBill, null);
            }
            // 质量检测结束
        }
        return msgDto;
    }

    /**
     * Sets the task status to "3" and saves the bill at once, in a save call separate from the
     * voucher save.
     */
    private void updateArchiveStatus(DynamicObject billObj) {
        billObj.set("eafc_task_status", "3");
        SaveServiceHelper.save(new DynamicObject[]{billObj});
    }

    /**
     * 根据离线采集信息生成对应卷标数据
     */
    @Override
    public void createVolumeInfo(DynamicObject collectInfo) {
        DynamicObject org = collectInfo.getDynamicObject("eafc_org"); // 业务组织
        DynamicObject arcorg = collectInfo.getDynamicObject("eafc_arcorg");
        DynamicObject bookType = collectInfo.getDynamicObject("eafc_book_type");
        DynamicObject businessType = collectInfo.getDynamicObject("eafc_business_type"); // 业务类型
        String collectDime = collectInfo.getString("eafc_collect_dimension"); // 采集维度
        Object orgId = org.getPkValue();
        Object bookTypeId = bookType.getPkValue();
        Object businessId = businessType.getPkValue();
        // fillVolumeInfo reads eafc_category and eafc_storage_period from this reloaded object, so
        // the reload must happen before the loop.
        businessType = QueryUtil.getDynamicObjectOrId("eafc_business_type", businessId);
        DynamicObjectCollection archiveEnts = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");

        // TX.required provides a transaction for the block. A Throwable from the inner block marks
        // it for rollback, so the volume save does not commit when a later step fails.
        try (TXHandle txHandle = TX.required()) {
            try {
                // The entry collection is used as a list so it can be read by index.
                List<DynamicObject> archiveEntrys = archiveEnts;
                // Volumes are built in the same index order as the entries, so saveVolumes[i]
                // belongs to archiveEntrys.get(i) in the write-back loop.
                DynamicObject[] saveVolumes = new DynamicObject[archiveEntrys.size()];
                for (int i = 0; i < archiveEntrys.size(); i++) {
                    DynamicObject archiveEntry = archiveEntrys.get(i);
                    Date accountYear = archiveEntry.getDate("eafc_account_year"); // 会计年度
                    DynamicObject saveVolume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("businessType", businessType);
                    paramMap.put("org", org);
                    paramMap.put("arcorg", arcorg);
                    paramMap.put("bookType", bookType);
                    // 使用对接端传递的卷号
                    paramMap.put("eafc_eafc_volume", archiveEntry.getString("eafc_case_no"));
                    paramMap.put("eafc_book", archiveEntry.getString("eafc_book_no"));
                    paramMap.put("eafc_book_total", archiveEntry.getString("eafc_book_total"));
                    paramMap.put("yearDate", archiveEntry.getDate("eafc_account_year"));
                    paramMap.put("month", archiveEntry.getString("eafc_account_month"));
                    // Each entry's year and month go into the map, so each volume gets its own
                    // period.
                    fillVolumeInfo(saveVolume, paramMap);
                    saveVolumes[i] = saveVolume;
                }
                // The save operation runs its validations. Any failure, with or without messages,
                // becomes a KDBizException, so the catch below rolls back.
                OperationResult opResult = OperationServiceHelper.executeOperate("save", "eafc_volume", saveVolumes, OperateOption.create());
                if (!opResult.isSuccess()) {
                    List<IOperateInfo> validateInfos = opResult.getAllErrorOrValidateInfo();
                    if (validateInfos.size() > 0) {
                        List<String> collect = validateInfos.stream().map(item -> item.getMessage()).collect(Collectors.toList());
                        String errMsg = StringUtil.join(collect, ",");
                        log.info("createVolumeInfo:" + errMsg);
                        throw new KDBizException(errMsg);
                    }
                    throw new KDBizException(ResManager.loadKDString("遇到错误,本次保存失败", "ArchiveCollectSyncServiceImpl_12", "eafc-collect"));
                }
                // Writes each new volume's primary key as text into the entry's eafc_case_number.
                // collectArchiveVolume later parses this value to update the volume status. This
                // method does not save collectInfo itself.
                for (int i = 0; i < archiveEntrys.size(); i++) {
                    archiveEntrys.get(i).set("eafc_case_number", saveVolumes[i].getPkValue().toString());
                }
            } catch (Throwable e) {
                // Rolls back, logs and rethrows the same exception, so callers still see the
                // original failure.
                txHandle.markRollback();
                log.error("保存失败", e);
                throw e;
            }
        }
    }

    /**
     * 获取当前会计期间的卷标信息，不存在则创建一条新的
     */
    private DynamicObject getPeriodVolume(DynamicObject org, DynamicObject bookType, DynamicObject businessType, List<DynamicObject> archiveEntrys) {
        Object orgId = org.getPkValue();
        Object bookTypeId = bookType.getPkValue();
        Object businessId = businessType.getPkValue();
        // Only the first entry's year and month are used, so the list must not be empty.
        DynamicObject archiveEntryFirst = archiveEntrys.get(0);
        Date yearDate = archiveEntryFirst.getDate("eafc_account_year");
        // Volumes with status "9" are excluded; the others must match the organisation, book type
        // and business type.
        QFilter typeFilter = new QFilter("eafc_arcorg.id", "=", orgId)
                .and("eafc_eafc_book_type.id", "=", bookTypeId)
                .and("eafc_eafc_business.id", "=", businessId)
                .and("eafc_volume_stauts", "!=", "9");
        String month = archiveEntryFirst.getString("eafc_account_month");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(yearDate);
        Calendar startYearCal = Calendar.getInstance();
        // The year window runs from the first instant of the first entry's year, with milliseconds
        // cleared, to 23:59:59 on the last day of that year.
        startYearCal.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        startYearCal.set(Calendar.MILLISECOND, 0);
        Calendar endYearCal = Calendar.getInstance();
        endYearCal.set(calendar.get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
        // 按照会计年度+会计月份去区分
        QFilter filterDate = new QFilter("eafc_year", ">=", startYearCal.getTime())
                .and("eafc_year", "<=", endYearCal.getTime());
        // Without a month, the filter covers the whole year.
        if (StringUtils.isNotBlank(month)) {
            filterDate.and("eafc_month", "=", month);
        }
        QFilter[] filters = new QFilter[]{typeFilter, filterDate};
        DynamicObject[] loadVolumes = null;
        DynamicObject saveVolume = null;
        if (null != loadVolumes && loadVolumes.length != 0) {
            // 存在则使用已有卷标
            saveVolume = loadVolumes[0];
        } else {
            // This parameter map has no month, arcorg or volume number. So fillVolumeInfo leaves
            // the period at the year date and writes null into those fields.
            saveVolume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("businessType", businessType);
            paramMap.put("org", org);
            paramMap.put("bookType", bookType);
            paramMap.put("yearDate", yearDate);
            fillVolumeInfo(saveVolume, paramMap);
        }
        QFilter orgFilter = new QFilter("eafc_org", "=", org.getPkValue());
        return saveVolume;
    }

    /**
     * Copies the parameter map onto a volume and sets the fixed flags. Missing keys are written as
     * null, and businessType must be present because its fields are read.
     */
    private void fillVolumeInfo(DynamicObject saveVolume, Map<String, Object> paramMap) {
        DynamicObject businessType = (DynamicObject) paramMap.get("businessType");
        saveVolume.set("eafc_org", paramMap.get("org"));
        saveVolume.set("eafc_arcorg", paramMap.get("arcorg"));
        saveVolume.set("eafc_eafc_book_type", paramMap.get("bookType"));
        saveVolume.set("eafc_eafc_business", businessType);
        Date yearDate = (Date) paramMap.get("yearDate");
        String month = (String) paramMap.get("month");
        // The period keeps the year date's year, day and time, and replaces only the month when
        // one is given: month "07" sets MONTH to 6. A blank month leaves the period equal to
        // yearDate.
        Calendar periodCal = Calendar.getInstance();
        periodCal.setTime(yearDate);
        if (StringUtils.isNotBlank(month)) {
            periodCal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        }
        saveVolume.set("eafc_eafc_period", periodCal.getTime());
        saveVolume.set("eafc_year", yearDate);
        saveVolume.set("eafc_month", month);
        // The category and, further down, the storage period come from the business type object,
        // so that object must be loaded with those fields.
        saveVolume.set("eafc_eafc_basedatafield", businessType.get("eafc_category"));
        saveVolume.set("eafc_eafc_volume", paramMap.get("eafc_eafc_volume"));
        saveVolume.set("eafc_book", paramMap.get("eafc_book"));
        saveVolume.set("eafc_book_total", paramMap.get("eafc_book_total"));
        // 已采集
        saveVolume.set("eafc_volume_stauts", "1");
        // 采集时间
        saveVolume.set("eafc_volume_time", new Date());
        // 采集用户
        saveVolume.set("eafc_volume_user", RequestContext.get().getUserName());
        // Fixed integer codes for encryption type, entity status and log flag. Every volume built
        // here gets the same values.
        saveVolume.set("eafc_eafc_encrypt_type", 2);
        saveVolume.set("eafc_eafc_eafc_entity_status", 1);
        saveVolume.set("eafc_eafc_open_log", 1);
        // 存储期限
        saveVolume.set("eafc_eafc_storage_period", businessType.get("eafc_storage_period"));
        // billstatus "A" is set last, on every volume filled here.
        saveVolume.set("billstatus", "A");
    }

    /**
     * Runs the check against other bills first. Only if that leaves the flag true does it run the
     * check against stored vouchers, so at most one of the two messages is returned.
     */
    @Override
    public MsgDto verifyVoucher(DynamicObject billObj) {
        MsgDto msgDto = new MsgDto();
        DynamicObject arcOrg = billObj.getDynamicObject("eafc_arcorg"); // 档案组织
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type"); // 档案类型
        String collectDime = billObj.getString("eafc_collect_dimension"); // 采集维度
        DynamicObjectCollection archiveEnt = billObj.getDynamicObjectCollection("eafc_archive_info_ent");
        // Groups entries by the formatted year, a "-" and the raw month text. So months "3" and
        // "03" form separate groups, and each group is checked on its own.
        Map<String, List<DynamicObject>> collectMap = archiveEnt.stream()
                .collect(Collectors.groupingBy(item -> DateUtils.format(item.getDate("eafc_account_year"), "yyyy") + "-" + item.getString("eafc_account_month")));
        verifyArcForm(msgDto, arcOrg, bookType, collectDime, collectMap);
        // verifyArcForm writes to msgDto only when it finds a conflict. Otherwise this test sees
        // the flag MsgDto was created with.
        if (!msgDto.isFlag()) {
            return msgDto;
        }
        verifyVoucherList(msgDto, arcOrg, bookType, collectDime, collectMap);

        return msgDto;
    }

    /**
     * For volume-dimension bills, reports each year-month group that already has an eafc_volume
     * with the same organisation and book type, business number PZ and status "3" or "8". All hits
     * are gathered into one message on msgDto.
     */
    private void verifyVolume(MsgDto msgDto, DynamicObject org, DynamicObject bookType, String collectDime, Map<String, List<DynamicObject>> collectMap) {
        List<MsgDto> verDtos = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : collectMap.entrySet()) {
            MsgDto verDto = new MsgDto();
            verDto.setFlag(true);
            List<DynamicObject> entrys = entry.getValue();
            if (entrys.size() == 0) {
                continue;
            }
            // The key is split back into year and month text for the message. The group's first
            // entry supplies the values used in the query.
            String[] split = entry.getKey().split("-");
            String accountYearStr = split[0];
            String accountMonthStr = split[1] + ResManager.loadKDString("月", "ArchiveCollectSyncServiceImpl_13", "eafc-collect");
            DynamicObject firstEntry = entrys.get(0);
            if ("1".equals(collectDime)) {
                // 以案卷为维度
                Date accountYear = firstEntry.getDate("eafc_account_year");
                String accountMonth = firstEntry.getString("eafc_account_month");
                // The VolumeUtil year range limits eafc_year, while the month is matched exactly
                // as text.
                Date[] yearRange = VolumeUtil.getDateYearStartAndEnd(accountYear);
                QFilter volumeFilter = new QFilter("eafc_org", "=", org.getPkValue())
                        .and("eafc_eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_eafc_business.number", "=", "PZ")
                        .and("eafc_year", ">=", yearRange[0])
                        .and("eafc_year", "<=", yearRange[1])
                        .and("eafc_month", "=", accountMonth)
                        .and("eafc_volume_stauts", "in", new String[]{"3", "8"});
                StringBuilder colSb = new StringBuilder();
                if (QueryServiceHelper.exists("eafc_volume", volumeFilter.toArray())) {
                    colSb.append(accountYearStr).append(ResManager.loadKDString("年", "ArchiveCollectSyncServiceImpl_14", "eafc-collect")).append(accountMonthStr);
                    verDto.setFlag(false);
                    verDto.setMsg(colSb.toString());
                    verDtos.add(verDto);
                }
            }
        }
        // Each group's "year + month" text is followed by a comma and added after a fixed prefix.
        if (verDtos.size() > 0) {
            List<String> collect = verDtos.stream().map(item -> item.getMsg() + ",").collect(Collectors.toList());
            String joinEntry = StringUtil.join(collect);
            StringBuilder colSb = new StringBuilder();
            colSb.append(ResManager.loadKDString("存在相同业务组织,账簿类型的归档中或已归档案卷", "ArchiveCollectSyncServiceImpl_15", "eafc-collect")).append(joinEntry);
            msgDto.setMsg(colSb.toString());
            msgDto.setFlag(false);
        }
    }

    /**
     * Checks stored eafc_voucher records. For each entry, a voucher in the same archive
     * organisation, book type, PZ business and month, with the same voucher word and a number in
     * the entry's range, is a conflict.
     */
    private void verifyVoucherList(MsgDto msgDto, DynamicObject arcOrg, DynamicObject bookType,
                                   String collectDime, Map<String, List<DynamicObject>> collectMap) {
        List<MsgDto> verDtos = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> group : collectMap.entrySet()) {
            MsgDto verDto = new MsgDto();
            verDto.setFlag(true);
            List<DynamicObject> entrys = group.getValue();
            // Groups come from groupingBy and so always hold at least one entry; the empty check
            // never skips one here.
            if (entrys.size() == 0) {
                continue;
            }
            String[] split = group.getKey().split("-");
            String accountYearStr = split[0];
            String accountMonthStr = split[1] + ResManager.loadKDString("月", "ArchiveCollectSyncServiceImpl_13", "eafc-collect");
            DynamicObject firstEntry = entrys.get(0);
            Date accountYear = firstEntry.getDate("eafc_account_year");
            String accountMonth = firstEntry.getString("eafc_account_month");
            Calendar newPeriod = Calendar.getInstance();
            // Builds the first day of the group's month from the key's year and the entry's month
            // (month "3" gives MONTH 2). VolumeUtil turns it into that month's start and end
            // bounds.
            newPeriod.set(Integer.parseInt(accountYearStr), Integer.parseInt(accountMonth) - 1, 1, 0, 0);
            Date[] startAndEndArr = VolumeUtil.getDateMonthStartAndEnd(newPeriod.getTime());
            // 检查档案库里的凭证号是否存在重复的(相同组织、相同档案类型、相同年月、相同凭证字同一个凭证号只能存在一个)
            QFilter commonFilter = new QFilter("eafc_arcorg", "=", arcOrg.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_business.number", "=", "PZ") // 凭证业务类型
                    .and("eafc_period", ">=", startAndEndArr[0])
                    .and("eafc_period", "<=", startAndEndArr[1]);
            for (DynamicObject entry : entrys) {
                String voucherWord = entry.getString("eafc_voucher_word");
                String noStart = entry.getString("eafc_voucher_no_start");
                String noEnd = entry.getString("eafc_voucher_no_end");
                // Both branches run the same query. They differ only in the message: dimension "1"
                // shows the start~end range, other dimensions show just the start number.
                if ("1".equals(collectDime)) {
                    // 以案卷为维度
                    StringBuilder colSb = new StringBuilder();
                    List<String> startEndArr = EafcUtil.generatorNumber(noStart, noEnd);
                    // copy() gives each entry its own filter. QFilter.and changes the filter it is
                    // called on, so the shared commonFilter would otherwise collect earlier
                    // entries' conditions.
                    QFilter qFilter = commonFilter.copy().and("eafc_voucher_type", "=", voucherWord)
                            .and("eafc_vouchernum", "in", startEndArr);
                    if (QueryServiceHelper.exists("eafc_voucher", qFilter.toArray())) {
                        colSb.append(accountYearStr).append(ResManager.loadKDString("年", "ArchiveCollectSyncServiceImpl_14", "eafc-collect"))
                                .append(accountMonthStr).append(ResManager.loadKDString(" 凭证号(", "ArchiveCollectSyncServiceImpl_16", "eafc-collect"))
                                .append(noStart).append("~").append(noEnd).append(")");
                        verDto.setFlag(false);
                        verDto.setMsg(colSb.toString());
                        verDtos.add(verDto);
                    }
                } else {
                    StringBuilder colSb = new StringBuilder();
                    List<String> startEndArr = EafcUtil.generatorNumber(noStart, noEnd);
                    QFilter qFilter = commonFilter.copy().and("eafc_voucher_type", "=", voucherWord)
                            .and("eafc_vouchernum", "in", startEndArr);
                    if (QueryServiceHelper.exists("eafc_voucher", qFilter.toArray())) {
                        colSb.append(accountYearStr).append(ResManager.loadKDString("年", "ArchiveCollectSyncServiceImpl_14", "eafc-collect"))
                                .append(accountMonthStr).append(ResManager.loadKDString(" 凭证号(", "ArchiveCollectSyncServiceImpl_16", "eafc-collect"))
                                .append(noStart).append(")");
                        verDto.setFlag(false);
                        verDto.setMsg(colSb.toString());
                        verDtos.add(verDto);
                    }
                }
            }
        }
        // All conflicting groups are joined, each followed by a comma, between a fixed prefix and
        // a closing hint asking for the numbers to be changed.
        if (verDtos.size() > 0) {
            List<String> collect = verDtos.stream().map(item -> item.getMsg() + ",").collect(Collectors.toList());
            String joinEntry = StringUtil.join(collect);
            StringBuilder colSb = new StringBuilder();
            colSb.append(ResManager.loadKDString("相同业务组织,账簿类型,会计年度,会计月份,不允许重复,以下凭证号在凭证整理中存在,", "ArchiveCollectSyncServiceImpl_17", "eafc-collect"))
                    .append(joinEntry)
                    .append(ResManager.loadKDString(" ,请修改凭证号", "ArchiveCollectSyncServiceImpl_18", "eafc-collect"));
            msgDto.setMsg(colSb.toString());
            msgDto.setFlag(false);
        }
    }

    /**
     * Looks for other collection bills (eafc_archive_info) whose entries share the archive
     * organisation, book type, year, month and one of the group's voucher words. Overlap is then
     * decided per entry in memory.
     */
    private void verifyArcForm(MsgDto msgDto, DynamicObject arcOrg, DynamicObject bookType,
                               String collectDime, Map<String, List<DynamicObject>> collectMap) {
        List<MsgDto> verDtos = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> group : collectMap.entrySet()) {
            MsgDto verDto = new MsgDto();
            verDto.setFlag(true);
            List<Map<String, Object>> entryMapList = new ArrayList<>();
            List<DynamicObject> entrys = group.getValue();
            if (entrys.size() == 0) {
                continue;
            }
            DynamicObject firstEntry = entrys.get(0);
            // The whole group's voucher words go into one IN condition, so one query serves every
            // entry in the group.
            List<String> voucherWords = entrys.stream().map(dynamicObject -> dynamicObject.getString("eafc_voucher_word")).collect(Collectors.toList());
            String[] split = group.getKey().split("-");
            String accountYearStr = split[0];
            String accountMonthStr = split[1] + ResManager.loadKDString("月", "ArchiveCollectSyncServiceImpl_13", "eafc-collect");
            Date accountYear = firstEntry.getDate("eafc_account_year");
            String accountMonth = firstEntry.getString("eafc_account_month");
            // The year is matched through the VolumeUtil year range and the month exactly, on the
            // fields of the existing bills' entries.
            Date[] yearRange = VolumeUtil.getDateYearStartAndEnd(accountYear);
            // 检查移交单位 to 档案系统的批次号是否存在重复的(相同组织、相同档案类型、相同年月、相同凭证字同一个凭证号)
            QFilter commonArcFilter = new QFilter("eafc_arcorg", "=", arcOrg.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_book_type", "=", bookType.getPkValue())
                    .and("eafc_archive_info_ent.eafc_account_year", ">=", yearRange[0])
                    .and("eafc_archive_info_ent.eafc_account_year", "<=", yearRange[1])
                    .and("eafc_archive_info_ent.eafc_account_month", "=", accountMonth)
                    .and("eafc_archive_info_ent.eafc_voucher_word", "in", voucherWords);
            // Each returned row is one entry of an existing bill, with its collect dimension,
            // batch number and number range.
            DynamicObjectCollection queryAchives = QueryServiceHelper.query("eafc_archive_info",
                    "billno,eafc_batch_no,eafc_archive_info_ent.eafc_account_year,eafc_collect_dimension," +
                            "eafc_archive_info_ent.eafc_account_month,eafc_archive_info_ent.eafc_voucher_no_start," +
                            "eafc_archive_info_ent.eafc_voucher_no_end", commonArcFilter.toArray());
            for (DynamicObject entry : entrys) {
                Map<String, Object> entryVerMap = new HashMap<>();
                String noStart = entry.getString("eafc_voucher_no_start");
                String noEnd = entry.getString("eafc_voucher_no_end");
                String voucherWord = entry.getString("eafc_voucher_word");
                // The entry's own numbers are generated once and reused for every existing row
                // compared below.
                List<String> entryVoucherList = EafcUtil.generatorNumber(noStart, noEnd);
                // 根据交接单位筛选出符合的凭证记录信息
                List<DynamicObject> existArchiveInfos = new ArrayList<>();
                if (queryAchives.size() > 0) {
                    // For a new volume entry: an existing volume-dimension entry clashes if its
                    // generated numbers share any value with this entry's. An entry of another
                    // dimension clashes if its start number is among this entry's. Example: both
                    // lists containing "7" is a clash.
                    if ("1".equals(collectDime)) {
                        // 以案卷为维度,在内存中过滤
                        existArchiveInfos = queryAchives.stream().filter(dynamicObject -> {
                            String dime = dynamicObject.getString("eafc_collect_dimension");
                            String tmpNoEnd = dynamicObject.getString("eafc_archive_info_ent.eafc_voucher_no_end");
                            String tmpNoStart = dynamicObject.getString("eafc_archive_info_ent.eafc_voucher_no_start");
                            if ("1".equals(dime)) {
                                List<String> tmpVoucherList = EafcUtil.generatorNumber(tmpNoStart, tmpNoEnd);
                                return entryVoucherList.stream().anyMatch(tmpVoucherList::contains);
                            } else {
                                return entryVoucherList.contains(tmpNoStart);
                            }
                        }).collect(Collectors.toList());
                    } else {
                        // For a new entry of another dimension, only its start number is compared.
                        // It clashes if that number is in an existing volume entry's generated
                        // list, or equals an existing entry's start.
                        existArchiveInfos = queryAchives.stream().filter(dynamicObject -> {
                            String dime = dynamicObject.getString("eafc_collect_dimension");
                            String tmpNoEnd = dynamicObject.getString("eafc_archive_info_ent.eafc_voucher_no_end");
                            String tmpNoStart = dynamicObject.getString("eafc_archive_info_ent.eafc_voucher_no_start");
                            if ("1".equals(dime)) {
                                List<String> tmpVoucherList = EafcUtil.generatorNumber(tmpNoStart, tmpNoEnd);
                                return tmpVoucherList.contains(noStart);
                            } else {
                                return noStart.equals(tmpNoStart);
                            }
                        }).collect(Collectors.toList());
                    }
                }
                // A conflicting entry is recorded with the batch number of every matching row,
                // each followed by a comma.
                if (existArchiveInfos.size() > 0) {
                    entryVerMap.put("flag", false);
                    List<Object> list = existArchiveInfos.stream().map(dynamicObject -> dynamicObject.get("eafc_batch_no") + ",").collect(Collectors.toList());
                    String joinBatch = StringUtil.join(list);
                    entryVerMap.put("batch", joinBatch);
                    entryVerMap.put("voucher_word", voucherWord);
                    entryVerMap.put("no_start", noStart);
                    entryVerMap.put("no_end", noEnd);
                    entryMapList.add(entryVerMap);
                }
            }
            StringBuilder colSb = new StringBuilder();
            // One message per group: the year and month once, then one clause per conflicting
            // entry showing the range for dimension "1" or just the start otherwise.
            if (entryMapList.size() > 0) {
                colSb.append(ResManager.loadKDString(",会计年度 ", "ArchiveCollectSyncServiceImpl_19", "eafc-collect"))
                        .append(accountYearStr).append(ResManager.loadKDString(",会计月 ", "ArchiveCollectSyncServiceImpl_20", "eafc-collect"))
                        .append(accountMonthStr);
                for (int i = 0; i < entryMapList.size(); i++) {
                    verDto.setFlag(false);
                    Map<String, Object> entryMap = entryMapList.get(i);
                    colSb.append(ResManager.loadKDString("批次号:", "ArchiveCollectSyncServiceImpl_21", "eafc-collect"))
                            .append(entryMap.get("batch"))
                            .append(ResManager.loadKDString(" 中存在相同凭证字:\"", "ArchiveCollectSyncServiceImpl_22", "eafc-collect"))
                            .append(entryMap.get("voucher_word"))
                            .append(ResManager.loadKDString("\" 和凭证号范围,", "ArchiveCollectSyncServiceImpl_23", "eafc-collect"));
                    if ("1".equals(collectDime)) {
                        colSb.append(ResManager.loadKDString(" 凭证号(", "ArchiveCollectSyncServiceImpl_16", "eafc-collect"))
                                .append(entryMap.get("no_start"))
                                .append(" -").append(entryMap.get("no_end"))
                                .append(")");
                    } else {
                        colSb.append(ResManager.loadKDString(" 凭证号", "ArchiveCollectSyncServiceImpl_24", "eafc-collect"))
                                .append(entryMap.get("no_start"));
                    }
                    colSb.append(ResManager.loadKDString(" 凭证号范围不能重复,请修改!", "ArchiveCollectSyncServiceImpl_25", "eafc-collect"));
                }
                verDto.setMsg(colSb.toString());
                verDtos.add(verDto);
            }
        }
        // Group messages are joined with trailing commas after a fixed prefix, and the flag is set
        // to false.
        if (verDtos.size() > 0) {
            List<String> collect = verDtos.stream().map(item -> item.getMsg() + ",").collect(Collectors.toList());
            String joinEntry = StringUtil.join(collect);
            StringBuilder colSb = new StringBuilder();
            colSb.append(ResManager.loadKDString("相同业务组织,账簿类型,会计年度,会计月份,不允许重复,以下批次号重复,", "ArchiveCollectSyncServiceImpl_26", "eafc-collect"))
                    .append(joinEntry);
            msgDto.setMsg(colSb.toString());
            msgDto.setFlag(false);
        }
    }

    /**
     * Also compares against other collection bills, but it detects overlap in a database query per
     * entry instead of in memory. It filters by eafc_org rather than eafc_arcorg and by one
     * voucher word per query.
     */
    public MsgDto verifyVoucher1(DynamicObject billObj) {
        MsgDto msgDto = new MsgDto();
        List<MsgDto> verDtos = new ArrayList<>();
        DynamicObject org = billObj.getDynamicObject("eafc_org"); // 业务组织
        DynamicObject bookType = billObj.getDynamicObject("eafc_book_type"); // 档案类型
        String collectDime = billObj.getString("eafc_collect_dimension"); // 采集维度
        DynamicObjectCollection archiveEnt = billObj.getDynamicObjectCollection("eafc_archive_info_ent");
        Map<String, List<DynamicObject>> collectMap = archiveEnt.stream()
                .collect(Collectors.groupingBy(item -> DateUtils.format(item.getDate("eafc_account_year"), "yyyy") + "-" + item.getString("eafc_account_month")));
        for (Map.Entry<String, List<DynamicObject>> group : collectMap.entrySet()) {
            MsgDto verDto = new MsgDto();
            verDto.setFlag(true);
            List<Map<String, Object>> entryMapList = new ArrayList<>();
            List<DynamicObject> entrys = group.getValue();
            String[] split = group.getKey().split("-");
            String accountYearStr = split[0];
            String accountMonthStr = split[1] + ResManager.loadKDString("月", "ArchiveCollectSyncServiceImpl_13", "eafc-collect");
            for (DynamicObject entry : entrys) {
                Map<String, Object> entryVerMap = new HashMap<>();
                String noStart = entry.getString("eafc_voucher_no_start");
                String noEnd = entry.getString("eafc_voucher_no_end");
                String voucherWord = entry.getString("eafc_voucher_word");
                Date accountYear = entry.getDate("eafc_account_year");
                String accountMonth = entry.getString("eafc_account_month");
                // Each entry builds its own year range and filters, so the queries depend only on
                // that entry's values.
                Date[] yearRange = VolumeUtil.getDateYearStartAndEnd(accountYear);
                // 检查档案库里的凭证号是否存在重复的，有以下条件
                // (相同组织、相同档案类型、相同年月、相同凭证字同一个凭证号只能存在一个)
                QFilter commonArcFilter = new QFilter("eafc_org", "=", org.getPkValue())
                        .and("eafc_book_type", "=", bookType.getPkValue())
                        .and("eafc_archive_info_ent.eafc_account_year", ">=", yearRange[0])
                        .and("eafc_archive_info_ent.eafc_account_year", "<=", yearRange[1])
                        .and("eafc_archive_info_ent.eafc_account_month", "=", accountMonth)
                        .and("eafc_archive_info_ent.eafc_voucher_word", "=", voucherWord);
                DynamicObjectCollection existArchiveInfos = null;
                if ("1".equals(collectDime)) {
                    // 区间重叠或包含
                    QFilter arcDateFilter1 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", ">=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_start", "<=", noEnd)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", ">=", noEnd);
                    QFilter arcDateFilter2 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", "<=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", ">=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", "<=", noEnd);
                    QFilter arcDateFilter3 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", "<=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", ">=", noEnd);
                    QFilter arcDateFilter4 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", ">=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", "<=", noEnd);
                    QFilter arcFilter1 = new QFilter("eafc_collect_dimension", "=", "1");
                    // and() changes arcFilter1 in place, so the four cases become one OR group
                    // under the dimension "1" condition.
                    arcFilter1.and(arcDateFilter1.or(arcDateFilter2).or(arcDateFilter3).or(arcDateFilter4));

                    // An existing entry of dimension "2" clashes when its start number lies within
                    // [s,e].
                    QFilter arcFilter2 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", "<=", noEnd)
                            .and("eafc_archive_info_ent.eafc_voucher_no_start", ">=", noStart)
                            .and("eafc_collect_dimension", "=", "2");
                    // Copies the common filter so the overlap conditions are added for this entry
                    // only.
                    QFilter arcFilter = commonArcFilter.copy();
                    arcFilter.and(arcFilter1.or(arcFilter2));
                    existArchiveInfos = QueryServiceHelper.query("eafc_archive_info",
                            "billno,eafc_batch_no,eafc_archive_info_ent.eafc_account_year,eafc_archive_info_ent.eafc_account_month," +
                                    "eafc_archive_info_ent.eafc_voucher_no_start,eafc_archive_info_ent.eafc_voucher_no_end",
                            arcFilter.toArray());
                } else {
                    QFilter arcFilter1 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", ">=", noStart)
                            .and("eafc_archive_info_ent.eafc_voucher_no_end", "<=", noStart)
                            .and("eafc_collect_dimension", "=", "1");
                    // An existing dimension "2" entry clashes only if its start number is
                    // identical.
                    QFilter arcFilter2 = new QFilter("eafc_archive_info_ent.eafc_voucher_no_start", "=", noStart)
                            .and("eafc_collect_dimension", "=", "2");
                    QFilter arcFilter = commonArcFilter.copy();
                    arcFilter.and(arcFilter1.or(arcFilter2));
                    existArchiveInfos = QueryServiceHelper.query("eafc_archive_info",
                            "billno,eafc_batch_no,eafc_archive_info_ent.eafc_account_year,eafc_archive_info_ent.eafc_account_month," +
                                    "eafc_archive_info_ent.eafc_voucher_no_start,eafc_archive_info_ent.eafc_voucher_no_end",
                            arcFilter.toArray());
                }
                // A clashing entry is recorded with the batch numbers of all matching rows, in the
                // same form as verifyArcForm.
                if (existArchiveInfos.size() > 0) {
                    entryVerMap.put("flag", false);
                    List<Object> list = existArchiveInfos.stream().map(dynamicObject -> dynamicObject.get("eafc_batch_no") + ",").collect(Collectors.toList());
                    String joinBatch = StringUtil.join(list);
                    entryVerMap.put("batch", joinBatch);
                    entryVerMap.put("voucher_word", voucherWord);
                    entryVerMap.put("no_start", noStart);
                    entryVerMap.put("no_end", noEnd);
                    entryMapList.add(entryVerMap);
                }
            }
            StringBuilder colSb = new StringBuilder();
            if (entryMapList.size() > 0) {
                // The message is built the same way as in verifyArcForm: the year and month once,
                // then one clause per clashing entry.
                colSb.append(ResManager.loadKDString(",会计年度 ", "ArchiveCollectSyncServiceImpl_19", "eafc-collect")).append(accountYearStr).append(ResManager.loadKDString(",会计月 ", "ArchiveCollectSyncServiceImpl_20", "eafc-collect")).append(accountMonthStr);
                for (int i = 0; i < entryMapList.size(); i++) {
                    verDto.setFlag(false);
                    Map<String, Object> entryMap = entryMapList.get(i);
                    colSb.append(ResManager.loadKDString("批次号:", "ArchiveCollectSyncServiceImpl_21", "eafc-collect")).append(entryMap.get("batch"))
                            .append(ResManager.loadKDString(" 中存在相同凭证字:\"", "ArchiveCollectSyncServiceImpl_22", "eafc-collect"))
                            .append(entryMap.get("voucher_word"))
                            .append(ResManager.loadKDString("\" 和凭证号范围,", "ArchiveCollectSyncServiceImpl_23", "eafc-collect"));
                    if ("1".equals(collectDime)) { // 凭证号(108456 -108457)
                        colSb.append(ResManager.loadKDString(" 凭证号(", "ArchiveCollectSyncServiceImpl_16", "eafc-collect")).append(entryMap.get("no_start")).append(" -").append(entryMap.get("no_end")).append(")");
                    } else {
                        colSb.append(ResManager.loadKDString(" 凭证号", "ArchiveCollectSyncServiceImpl_24", "eafc-collect")).append(entryMap.get("no_start"));
                    }
                    colSb.append(ResManager.loadKDString(" 凭证号范围不能重复,请修改!", "ArchiveCollectSyncServiceImpl_25", "eafc-collect"));
                }
                verDto.setMsg(colSb.toString());
                verDtos.add(verDto);
            }
        }
        if (verDtos.size() > 0) {
            List<String> collect = verDtos.stream().map(item -> item.getMsg() + ",").collect(Collectors.toList());
            String joinEntry = StringUtil.join(collect);
            StringBuilder colSb = new StringBuilder();
            colSb.append(ResManager.loadKDString("相同业务组织,账簿类型,会计年度,会计月份,不允许重复,以下批次号重复,", "ArchiveCollectSyncServiceImpl_26", "eafc-collect")).append(joinEntry);
            msgDto.setMsg(colSb.toString());
            msgDto.setFlag(false);
        }
        if (msgDto.isFlag()) {
        }
        msgDto.setFlag(false);
        return msgDto;
    }
}
