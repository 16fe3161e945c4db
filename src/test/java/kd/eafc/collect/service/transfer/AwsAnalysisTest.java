/*
 * Tests the AWS transfer analysis services that AnalysisServiceFactory returns for a business
 * type. Each case saves a fpy_aws_transfer_dir row whose fpy_data_tag holds a Base64-serialized
 * field map. It then calls analysis with the shared parameters and checks the row's fpy_billstatus
 * and fpy_desc, plus the archive rows, entries, file links and receive logs that were saved. The
 * assertions treat "B" as success and "C" as a failed row. Setup seeds one stored main file
 * reachable from the zip path "files/main.pdf" in batch AWS-1, which every successful case relies
 * on.
 */
package kd.eafc.collect.service.transfer;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.service.transfer.aws.AnalysisServiceFactory;
import standin.Store;

/** The AWS transfer analysis services, chosen by business type as the transfer analysis task chooses them. */
class AwsAnalysisTest {
    /**
     * JUnit 5 builds a new test instance for each test method by default, so each test gets its
     * own factory and params.
     */
    private final AnalysisServiceFactory factory = new AnalysisServiceFactory();
    /**
     * Rebuilt before every test. analyse hands each service a copy of this map, so changes a
     * service makes to its map do not carry into the next call in the same test.
     */
    private Map<String, Object> params;

    @BeforeEach
    void reset() {
        // Clears rows from earlier tests, so duplicate-ID checks and the receive-log count start
        // from an empty store.
        Store.reset();
        // One business type per number, each named as the number followed by 类. The voucher test
        // expects the box mask to show "PZ类".
        for (String number : new String[]{"PZ", "DY", "HD", "FP", "ZZ", "JB", "SWZL"}) {
            save("eafc_business_type", "number", number, "name", number + "类");
        }
        params = new HashMap<>();
        params.put("batchNum", "AWS-1");
        // The org and book type are passed as saved rows, not as numbers or ids.
        params.put("arcOrg", save("eafc_arc_org", "number", "O1", "name", "总部"));
        params.put("bookType", save("eafc_book_type", "number", "BT1"));
        // The voucher test does not check this value, but the ledger test expects it back as
        // receiveid on the receive log.
        params.put("acceptId", 42L);
        // Stores a one-byte file. The transfer-file row below maps zip path files/main.pdf in
        // batch AWS-1 to it, and the ledger's eafc_fileurl is expected to be this stored path. A
        // zip path with no such row, such as files/gone.pdf, makes the row fail.
        kd.eafc.collect.common.Rows.file("/aws/AWS-1/main.pdf", new byte[]{1});
        save("fpy_aws_transfer_file", "fpy_batchnum", "AWS-1", "fpy_zipfilepath", "files/main.pdf", "fpy_filepath", "/aws/AWS-1/main.pdf");
    }

    /**
     * Builds an insertion-ordered map from alternating keys and values. An odd argument count
     * throws ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /**
     * Wraps one main-file entry (type 主文件, path, name main.pdf) in the 文件信息 block that the
     * standard types read.
     */
    private static Map<String, Object> files(String path) {
        return map("文件详细信息", map("文件类型", "主文件", "文件路径", path, "文件名称", "main.pdf"));
    }

    /**
     * Saves a directory row in batch AWS-1 with status A, secrecy 秘密 and storage period 30年. It
     * looks up the service by the same type string and returns the row the service hands back.
     */
    private DynamicObject analyse(String type, Map<String, Object> data) {
        DynamicObject dir = save("fpy_aws_transfer_dir", "fpy_batchnum", "AWS-1", "fpy_businesstype", type, "fpy_billstatus", "A",
                "fpy_encrypttype", "秘密", "fpy_storageperiod", "30年", "fpy_data_tag", SerializationUtils.serializeToBase64(data));
        return factory.getAnalysisServiceByBusinessType(type).analysis(dir, new HashMap<>(params));
    }

    /**
     * Unique ids are expected to be the type string followed by the record ID: ZB.ZZ with L1 gives
     * ZB.ZZL1, and PZ with V1 gives PZV1.
     */
    private static DynamicObject one(String entity, String uniqueId) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("eafc_uniqueid", "=", uniqueId)});
    }

    @Test
    void ledgerQuarterReportAndTaxReturnAreSavedWithTheirFilesAndLogs() {
        // The subject lines go in as a List under 分录详细信息, and each becomes one ledger entry row.
        DynamicObject file = analyse("ZB.ZZ", map("ID", "L1", "期属", "2026-03", "币种", "CNY", "文件信息", files("files/main.pdf"),
                "分录信息", map("分录详细信息", List.of(map("科目代码", "1001", "科目名称", "现金"), map("科目代码", "1002", "科目名称", "银行")))));
        // fpy_desc is the assertion message, so a failure shows the service's own reason.
        assertEquals("B", file.getString("fpy_billstatus"), file.getString("fpy_desc"));
        DynamicObject ledger = one("eafc_ledger", "ZB.ZZL1");
        assertEquals(2, ledger.getDynamicObjectCollection("eafc_eafc_entryentity").size());
        // The dir row's secrecy 秘密 is expected to be stored on the ledger as encrypt type "2".
        assertEquals("2", ledger.getString("eafc_encrypt_type"));
        assertEquals("/aws/AWS-1/main.pdf", ledger.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_fileurl"));
        // With no filter this reads the only receive log so far; fileid carries the ledger's
        // unique id.
        DynamicObject log = QueryServiceHelper.queryOne("eafc_file_receive_dir", "warehousingstatus,receiveid,fileid", null);
        assertEquals("ZB.ZZL1", log.getString("fileid"));
        assertEquals(42L, log.getLong("receiveid"));

        // An August period is expected to give quarter "3", the quarter that holds months seven to
        // nine.
        analyse("BG.JB", map("ID", "R1", "期属", "2026-08", "文件信息", files("files/main.pdf")));
        assertEquals("3", one("eafc_report_quarter", "BG.JBR1").getString("eafc_quarter"));
        assertEquals("B", analyse("QT.NS", map("ID", "T1", "期属", "2026-03", "税种", "增值税", "文件信息", files("files/main.pdf"))).getString("fpy_billstatus"));
    }

    @Test
    void repeatedIdsAndMissingMainFilesFailTheRowAndAreLogged() {
        // The same map is analysed twice, so the second run meets the unique id that the first run
        // saved.
        Map<String, Object> ok = map("ID", "L2", "期属", "2026-03", "文件信息", files("files/main.pdf"));
        analyse("ZB.ZZ", ok);
        DynamicObject again = analyse("ZB.ZZ", ok);
        // The duplicate does not throw. The row is marked "C" and the reason goes into fpy_desc.
        assertEquals("C", again.getString("fpy_billstatus"));
        assertTrue(again.getString("fpy_desc").contains("唯一ID重复:ZB.ZZL2"));
        // No 文件信息 at all gives the 缺少主文件 reason.
        assertTrue(analyse("ZB.ZZ", map("ID", "L3", "期属", "2026-03")).getString("fpy_desc").endsWith("缺少主文件"));
        // This path has no transfer-file mapping. The reason reports it with a leading "/".
        assertTrue(analyse("ZB.ZZ", map("ID", "L4", "期属", "2026-03", "文件信息", files("files/gone.pdf")))
                .getString("fpy_desc").endsWith("主文件不存在:/files/gone.pdf"));
        // Each of the three failures logs a receive row with status "3". The first successful
        // analysis is not counted.
        assertEquals(3, QueryServiceHelper.query("eafc_file_receive_dir", "id", new QFilter[]{new QFilter("warehousingstatus", "=", "3")}).size());
    }

    @Test
    void voucherSavesItsBillsBoxesAndShelvesThem() {
        // A shelf with five idle boxes and floor S1-F-01 on it. The voucher's 存储位置 F-01 is
        // expected to place its box on this floor.
        DynamicObject shelf = save("eafc_shelf_config", "eafc_box_used", 0, "eafc_box_idle", 5);
        DynamicObject floor = save("eafc_floor_config_base", "number", "S1-F-01", "enable", "1", "eafc_box_used", 0,
                "eafc_box_total", 5, "eafc_box_idle", 5, "eafc_shelf_fid", shelf.getPkValue());
        // PZ data nests the voucher under 凭证信息 and one bill under 单据信息/单据详细信息/单据主体, both in box
        // BOX1.
        DynamicObject file = analyse("PZ", map(
                "凭证信息", map("ID", "V1", "期属", "2026-03", "凭证字", "记", "凭证号", "0001", "盒子编号", "BOX1", "存储位置", "F-01",
                        "文件信息", files("files/main.pdf")),
                "单据信息", map("单据详细信息", map("单据主体", map("ID", "D1", "期属", "2026-03", "盒子编号", "BOX1",
                        "文件信息", files("files/main.pdf"))))));
        assertEquals("B", file.getString("fpy_billstatus"), file.getString("fpy_desc"));

        Object voucherId = one("eafc_voucher", "PZV1").getPkValue();
        // The bill's unique id uses prefix DY, not PZ.
        Object billId = one("eafc_bill", "DYD1").getPkValue();
        // A link row ties the saved voucher to the saved bill.
        assertTrue(QueryServiceHelper.exists("eafc_voucher_bill", new QFilter[]{new QFilter("eafc_voucherid", "=", voucherId),
                new QFilter("eafc_billid", "=", billId)}));
        // Exactly one soft box is expected, so queryOne without a filter reads it.
        DynamicObject box = QueryServiceHelper.queryOne("eafc_voucher_soft_box", "id,eafc_box_status,eafc_shelf_location_obj,eafc_mask", null);
        assertEquals(floor.getPkValue(), box.getLong("eafc_shelf_location_obj"));
        assertTrue(box.getString("eafc_mask").startsWith("【AWS档案迁移】包含：PZ类"));
        // Sorted by serial number, the bill boxes are expected to number 1 and 2.
        List<Object> serials = QueryServiceHelper.query("eafc_bill_box", "eafc_box_serialno", null, "eafc_box_serialno").stream()
                .map(r -> r.get("eafc_box_serialno")).collect(java.util.stream.Collectors.toList());
        assertEquals(List.of(1, 2), serials);
        // Shelving one box moves the floor's used count from 0 to 1 and the shelf's idle count
        // from 5 to 4.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(floor.getPkValue(), "eafc_floor_config_base").getInt("eafc_box_used"));
        assertEquals(4, BusinessDataServiceHelper.loadSingle(shelf.getPkValue(), "eafc_shelf_config").getInt("eafc_box_idle"));
    }

    @Test
    void customBillFieldsFollowTheFieldRelation() {
        // A custom business type whose bills are saved in fpy_custom_catebus.
        DynamicObject type = save("eafc_business_type", "number", "ZDY01", "eafc_businesstype", 501, "eafc_billid", "fpy_custom_catebus");
        Map<String, List<DynamicObject>> relations = new HashMap<>();
        // Each triple is target field, field type, AWS field name. All three relations go under
        // custom bill code BILL01, the value the dir row carries in fpy_cusbilltypecode.
        for (String[] f : new String[][]{{"fpy_amount", "decimal", "金额"}, {"fpy_bizdate", "date", "日期"}, {"billno", "string", "编号"}}) {
            DynamicObject rela = new DynamicObject("fpy_aws_transfer_cusrela");
            rela.set("fpy_businesstype", type);
            rela.set("fpy_entryentity.fpy_awsfield", f[2]);
            rela.set("fpy_entryentity.fpy_xhfield", f[0]);
            rela.set("fpy_entryentity.fpy_xhfieldtype", f[1]);
            relations.computeIfAbsent("BILL01", k -> new java.util.ArrayList<>()).add(rela);
        }
        params.put("cusRelaListMap", relations);
        // Custom data uses its own file shape, files/file with ffile_type "1" and ffile_url,
        // instead of 文件信息.
        DynamicObject dir = save("fpy_aws_transfer_dir", "fpy_businesstype", type.getPkValue(), "fpy_cusbilltypecode", "BILL01",
                "fpy_data_tag", SerializationUtils.serializeToBase64(map("ID", "C1", "金额", "1,234.50", "日期", "2026-03-05", "编号", "FK-9",
                        "files", map("file", map("ffile_type", "1", "ffile_url", "files/main.pdf", "ffile_name", "main.pdf")))));
        // The service is chosen with "ZDY", not the type number ZDY01. params is passed itself,
        // including cusRelaListMap.
        DynamicObject done = factory.getAnalysisServiceByBusinessType("ZDY").analysis(dir, params);
        assertEquals("B", done.getString("fpy_billstatus"), done.getString("fpy_desc"));
        // The custom unique id is the bill code followed by the ID.
        DynamicObject bill = one("fpy_custom_catebus", "BILL01C1");
        // The decimal text "1,234.50", which has a grouping comma, is expected to be stored as
        // 1234.5.
        assertEquals(1234.5, bill.getBigDecimal("fpy_amount").doubleValue());
        assertEquals("FK-9", bill.getString("billno"));
        // A date-typed field is stored as a date, so its string form shows midnight.
        assertEquals("2026-03-05 00:00:00", bill.getString("fpy_bizdate"));
    }
}
