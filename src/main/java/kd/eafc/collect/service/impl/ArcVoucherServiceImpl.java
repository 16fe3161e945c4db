/*
 * Builds eafc_voucher records for an archive collect task in two ways. arcPackageSaveData turns
 * one volume entry and its file tree into one or more vouchers, while saveMainData builds a single
 * voucher from a parameter map. updateArchiveNum and updateCheckStatus instead write a few fields
 * by id, and getInoiveRloationCout counts a voucher's invoice links. File rows are filled through
 * addTreeFiles and the inherited addNewFileTypeCollection, which gets file type "1" for a
 * voucher's first row and "2" for every later row.
 */
package kd.eafc.collect.service.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.AbstractArcBusinessService;
import kd.eafc.collect.util.DataUtil;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

/**
 * Vouchers (eafc_voucher) built from an offline collect task's file tree. The caller saves them.
 */
public class ArcVoucherServiceImpl extends AbstractArcBusinessService {

    /**
     * The entity name shared by every builder and updater in the class.
     */
    private static final String VOUCHER = "eafc_voucher";

    /**
     * The vouchers of one volume entry: with collect type 2 one voucher per file node, numbered from
     * the entry's start to end number; otherwise one voucher under the start number holding all files.
     * Every voucher also gets the cover files; the first file is its main file.
     */
    @Override
    public List<DynamicObject> arcPackageSaveData(DynamicObject rec, DynamicObject file, TreeNode fileNode, Integer spIndex) {
        // The file node's children are sorted by catalog type. Nodes under cover_catalog become
        // covers shared by every voucher, nodes under file_catalog become the files spread over
        // the vouchers, and children of any other type are ignored.
        List<TreeNode> covers = new ArrayList<>();
        List<TreeNode> files = new ArrayList<>();
        for (TreeNode child : fileNode.getChildren()) {
            // A catalog with no children list counts as empty instead of throwing.
            List<TreeNode> nodes = child.getChildren() == null ? Collections.emptyList() : child.getChildren();
            if ("cover_catalog".equals(child.getType())) {
                covers.addAll(nodes);
            } else if ("file_catalog".equals(child.getType())) {
                files.addAll(nodes);
            }
        }
        // Collect type 2 expands the start-to-end range into one number per voucher, so a range
        // that yields three numbers gives three vouchers. Any other spIndex, null included, gives
        // one voucher under the start number. Integer.valueOf(2).equals avoids unboxing a null
        // spIndex.
        List<String> voucherNos = Integer.valueOf(2).equals(spIndex)
                ? EafcUtil.generatorNumber(file.getString("eafc_voucher_no_start"), file.getString("eafc_voucher_no_end"))
                : Collections.singletonList(file.getString("eafc_voucher_no_start"));
        List<DynamicObject> vouchers = new ArrayList<>();
        for (int i = 0; i < voucherNos.size(); i++) {
            DynamicObject voucher = newVoucher(rec, file, voucherNos.get(i));
            // Each voucher gets a new list that starts with the covers, so the cover nodes repeat
            // on every voucher while the file nodes are split among them.
            List<TreeNode> nodes = new ArrayList<>(covers);
            if (Integer.valueOf(2).equals(spIndex)) {
                // The i-th number pairs with the i-th file node, so under type 2 the range must
                // not yield more numbers than there are file nodes. With three numbers and two
                // files, files.get(2) throws IndexOutOfBoundsException. File nodes beyond the
                // range get no voucher.
                nodes.add(files.get(i));
            } else {
                nodes.addAll(files);
            }
            // The file sign is the text of the last node in the list; with no nodes at all it
            // falls back to the voucher number. For example, with covers [C] and files [F1, F2]
            // under type 2, voucher 0 takes F1's text and voucher 1 takes F2's. With covers but no
            // files, the last cover's text is used.
            voucher.set("eafc_file_sign", nodes.isEmpty() ? voucherNos.get(i) : nodes.get(nodes.size() - 1).getText());
            // The category code of the task's business type goes to every file row of the voucher.
            addTreeFiles(voucher, nodes, rec.getString("eafc_business_type.eafc_fcategory_code"));
            vouchers.add(voucher);
        }
        return vouchers;
    }

    /**
     * The organisation, archive org, book type and business type come from the task; the period,
     * voucher word and case number come from the entry. Every call draws a fresh random UUID as
     * the unique id, so building twice from the same entry gives two distinct vouchers.
     */
    private DynamicObject newVoucher(DynamicObject rec, DynamicObject entry, String voucherNo) {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(VOUCHER);
        voucher.set("org", rec.get("eafc_org"));
        voucher.set("eafc_arcorg", rec.get("eafc_arcorg"));
        voucher.set("eafc_book_type", rec.get("eafc_book_type"));
        voucher.set("eafc_business", rec.get("eafc_business_type"));
        voucher.set("eafc_period", entryPeriod(entry));
        voucher.set("eafc_voucher_type", entry.getString("eafc_voucher_word"));
        voucher.set("eafc_vouchernum", voucherNo);
        voucher.set("eafc_uniqueid", UUID.randomUUID().toString());
        String volumeId = entry.getString("eafc_case_number");
        // A blank case number leaves the voucher without a volume. Otherwise the number must parse
        // as a long, or parseLong throws. The loaded volume becomes the reference, and the raw
        // text is also kept in eafc_volume_relationid.
        if (StringUtil.isNotBlank(volumeId)) {
            voucher.set("eafc_volume", BusinessDataServiceHelper.loadSingle(Long.parseLong(volumeId), "eafc_volume"));
            voucher.set("eafc_volume_relationid", volumeId);
        }
        voucher.set("eafc_file_way", "1");
        // Tree-built vouchers always start at data status VAR_2, whereas saveMainData takes its
        // status from the parameters.
        voucher.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_2.getValue());
        voucher.set("createtime", new Date());
        voucher.set("modifytime", new Date());
        return voucher;
    }

    /** The entry's accounting year with its month (1-based). */
    private static Date entryPeriod(DynamicObject entry) {
        // Takes the year date and changes only its month, so the day and the time of day stay as
        // stored. For example, a month text of "3" sets Calendar.MONTH to 2, which is March. A
        // null year date or a month that is not a number throws.
        Calendar period = Calendar.getInstance();
        period.setTime(entry.getDate("eafc_account_year"));
        period.set(Calendar.MONTH, Integer.parseInt(entry.getString("eafc_account_month")) - 1);
        return period.getTime();
    }

    /** The collect-tree files under the nodes as file rows: the first is the main file, the others attachments. */
    private void addTreeFiles(DynamicObject voucher, List<TreeNode> nodes, String businessType) {
        // Collects the file ids under every node, covers included; DataUtil.getNodeAllFileIds
        // decides which ids each node yields.
        List<Long> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.addAll(DataUtil.getNodeAllFileIds(node));
        }
        // With no ids the query is skipped and the voucher gets no file rows.
        if (ids.isEmpty()) {
            return;
        }
        // Reads the tree files by id and renames eafc_original_file_url to eafc_file_url in the
        // result. The rows come back in the query's order, which the id list does not set.
        DynamicObjectCollection treeFiles = QueryServiceHelper.query("eafc_collect_tree",
                "id,eafc_file_name,eafc_original_file_url as eafc_file_url,eafc_file_size,eafc_file_hash",
                new QFilter("id", "in", ids).toArray());
        DynamicObjectCollection fileRows = voucher.getDynamicObjectCollection("eafc_entryfile");
        for (DynamicObject treeFile : treeFiles) {
            // Type "1" goes only to a row added while fileRows is still empty, so only the first
            // row becomes the main file and every later one gets "2". If the voucher already had
            // file rows, every new row gets "2".
            addNewFileTypeCollection(fileRows, treeFile, fileRows.isEmpty() ? "1" : "2", businessType);
        }
    }

    /**
     * One voucher of a collect task from the caller's parameters: organisation, archive org and book
     * type of the task, business type, voucher word and number, period, bill id and code, status, and
     * the files of the tree node "file-list"; the file code comes from the metadata generator.
     */
    @Override
    public DynamicObject saveMainData(DynamicObject rec, Map<String, Object> paramMap, ICustomArcMetaGen fileMetaGen) {
        // Built only from paramMap: orgId is loaded as a bos_org reference, while the other values
        // are copied as given, so their types must already fit the voucher's fields.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(VOUCHER);
        voucher.set("org", BusinessDataServiceHelper.loadSingle(paramMap.get("orgId"), "bos_org"));
        voucher.set("eafc_arcorg", rec.get("eafc_arcorg"));
        voucher.set("eafc_book_type", rec.get("eafc_book_type"));
        voucher.set("eafc_business", paramMap.get("businessType"));
        voucher.set("eafc_voucher_type", paramMap.get("billtype"));
        voucher.set("eafc_period", paramMap.get("period"));
        // The bill id becomes the unique id, unlike newVoucher's random UUID, so the same bill
        // always yields the same unique id.
        voucher.set("eafc_uniqueid", paramMap.get("billid"));
        voucher.set("billno", paramMap.get("billcode"));
        // The bill code serves as both the bill number and the file sign.
        voucher.set("eafc_file_sign", paramMap.get("billcode"));
        voucher.set("eafc_vouchernum", paramMap.get("voucher_no"));
        voucher.set("eafc_data_stauts", paramMap.get("eafc_data_stauts"));
        voucher.set("eafc_file_way", "1");
        voucher.set("createtime", new Date());
        voucher.set("modifytime", new Date());
        // insertAppend adds the files named in paramMap. The StringBuilder passed in is new, and
        // this method never reads it afterwards.
        insertAppend(paramMap, voucher, new StringBuilder());
        // The file code is generated last, after every field and file is set, so the generator
        // sees the finished voucher. Run earlier, it would get a voucher with fields still unset.
        voucher.set("eafc_file_code", fileMetaGen.generateFileNumber(voucher));
        return voucher;
    }

    @Override
    public void updateArchiveNum(DynamicObject dynamicObject) {
        // Builds a new object that takes only the id and these two values from the argument, then
        // hands it to SaveServiceHelper.update; the argument itself is never saved.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(VOUCHER);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_archivenum", dynamicObject.get("eafc_archivenum"));
        voucher.set("eafc_fexpire_time", dynamicObject.get("eafc_fexpire_time"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public void updateCheckStatus(DynamicObject dynamicObject) {
        // The same pattern as updateArchiveNum, applied to the three check fields.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(VOUCHER);
        voucher.set("id", dynamicObject.get("id"));
        voucher.set("eafc_check_result", dynamicObject.get("eafc_check_result"));
        voucher.set("eafc_inspect_status", dynamicObject.get("eafc_inspect_status"));
        voucher.set("eafc_inspect_detail", dynamicObject.get("eafc_inspect_detail"));
        SaveServiceHelper.update(voucher);
    }

    @Override
    public int getInoiveRloationCout(DynamicObject dynamicObject) {
        // Counts the eafc_voucher_invoice rows whose eafc_voucherid equals this voucher's id,
        // loading only their id field; the result is 0 when no invoice is linked.
        return BusinessDataServiceHelper.load("eafc_voucher_invoice", "id",
                new QFilter("eafc_voucherid", "=", dynamicObject.get("id")).toArray()).length;
    }
}
