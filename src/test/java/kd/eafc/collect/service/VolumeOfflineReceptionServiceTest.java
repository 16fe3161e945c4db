/*
 * Builds an import zip in memory and feeds it through the handover-accept list's import. The zip
 * holds the catalog 目录案卷.xml, the volume package 001.eep, one .eep package per voucher and each
 * voucher's pdf in a folder named after its package. Host clicks infoimportdata, attaches the zip
 * on eafc_attachmentupload and presses btnok. The tests then read back the accept bill, volume
 * V-001, its vouchers, their stored files and the receive-directory rows. Setup saves arc org A01,
 * book type 总账 allocated to it, and business type PZ with category code KJ01 mapped to
 * eafc_voucher, which the package codes match.
 */
package kd.eafc.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.Host;
import standin.Store;

/** The handover-accept list's import: a zip of "目录案卷.xml" and .eep packages becomes a volume and its vouchers. */
class VolumeOfflineReceptionServiceTest {

    /**
     * Package body template: the first %s takes extra elements at the start of the file entity,
     * and the second the content-description elements.
     */
    private static final String DESC = "<被签名对象><封装内容><文件实体块><文件实体>%s<内容描述>%s</内容描述></文件实体></文件实体块></封装内容></被签名对象>";

    @BeforeEach
    void rows() {
        Store.reset();
        DynamicObject arcOrg = Rows.save("eafc_arc_org", "number", "A01", "name", "Arc", "eafc_orgfield", Rows.save("bos_org", "number", "O1"));
        DynamicObject bookType = BusinessDataServiceHelper.newDynamicObject("eafc_book_type");
        bookType.set("name", "总账");
        bookType.getDynamicObjectCollection("eafc_allocate_org").addNew().set("eafc_arcorg", arcOrg);
        SaveServiceHelper.save(new DynamicObject[]{bookType});
        Rows.save("eafc_business_type", "number", "PZ", "eafc_fcategory_code", "KJ01", "eafc_billid", "eafc_voucher",
                "eafc_category", Rows.save("eafc_category", "number", "C1"));
    }

    private static String eep(String fileId, String content) {
        // The electronic file number goes first in the file entity, ahead of the description.
        return "<电子文件封装包>" + String.format(DESC, "<电子文件号>" + fileId + "</电子文件号>", content) + "</电子文件封装包>";
    }

    private static String tags(String... nameValues) {
        // Pairs become adjacent elements, e.g. tags("a", "1", "b", "2") gives <a>1</a><b>2</b>.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            b.append('<').append(nameValues[i]).append('>').append(nameValues[i + 1]).append("</").append(nameValues[i]).append('>');
        }
        return b.toString();
    }

    private static String voucherEep(String fileNo, String voucherNo, String arcOrg) {
        // The electronic file number is "B" + voucherNo, the same one the catalog lists for file
        // i. Category KJ01 and book 总账 match setup, and year 2024 and month 3月 match the volume
        // package.
        return eep("B" + voucherNo, tags("文件档号", fileNo, "文件题名", "凭证" + voucherNo, "立档单位代码", arcOrg, "类别代码", "KJ01",
                "会计年度", "2024", "会计月份", "3月", "凭证号", voucherNo, "凭证字", "记", "机构或问题名称", "总账"));
    }

    /** Imports, on the handover-accept list, a package of volume V-001 with a voucher for each arc org given. */
    private static Object acceptBill(String... fileArcOrgs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entry names are encoded as GBK, while each entry's content is written as UTF-8 bytes by
        // put.
        try (ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
            StringBuilder files = new StringBuilder();
            for (int i = 1; i <= fileArcOrgs.length; i++) {
                // Voucher i goes into package 00(i+1).eep, because 001.eep is the volume's: i=1
                // gives 002.eep and i=2 gives 003.eep.
                String eep = "00" + (i + 1) + ".eep";
                files.append("<文件>").append(tags("顺序号", eep, "档号", "F-" + i, "电子文件号", "B" + i, "电子档案名称", i + ".pdf")).append("</文件>");
                put(zip, "电子档案" + eep, voucherEep("F-" + i, String.valueOf(i), fileArcOrgs[i - 1]));
                // The pdf sits in a folder named after its package without the extension, e.g.
                // 电子档案002/1.pdf with content "pdf 1".
                put(zip, "电子档案00" + (i + 1) + "/" + i + ".pdf", "pdf " + i);
            }
            // The catalog lists the volume package and archive number first, then one file element
            // per voucher.
            put(zip, "目录案卷.xml", "<目录><案卷>" + tags("顺序号", "001.eep", "档号", "V-001") + files + "</案卷></目录>");
            put(zip, "电子档案001.eep", eep("V", tags("案卷档号", "V-001", "机构或问题", "总账", "立档单位代码", "A01", "类别代码", "KJ01",
                    "年度", "2024", "月份", "3月", "案卷号", "0001", "案卷题名", "2024年3月凭证")));
        }
        // The zip is stored at /handover/pack.zip, and the path returned is what the upload form
        // gets as url.
        String path = Rows.file("/handover/pack.zip", bytes.toByteArray());
        ListView list = (ListView) Host.open("eafc_handoveraccept_list");
        Host.itemClick(list, "infoimportdata");
        FormView upload = Host.openShown(list, "eafc_attachmentupload");
        Host.attach(upload, "attachmentpanelap", List.of(Map.of("uid", "u1", "name", "pack.zip", "url", path, "size", 1)));
        Host.click(upload, "btnok");
        // Takes the first stored accept bill, which assumes the import created exactly one.
        return Store.select("eafc_handoveraccept", null).get(0).getPkValue();
    }

    private static DynamicObject[] vouchers() {
        DynamicObject volume = BusinessDataServiceHelper.load("eafc_volume", "", new QFilter("eafc_archivenum", "=", "V-001").toArray())[0];
        // Status "8" is required here, so only the tests whose import succeeds call this helper.
        assertEquals("8", volume.getString("eafc_volume_stauts"));
        return BusinessDataServiceHelper.load("eafc_voucher", "", new QFilter("eafc_volume_relationid", "=", volume.getPkValue()).toArray());
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        // Each entry is closed before the next starts, so each name holds only its own text.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    void receivedPackageBecomesAVolumeWithItsVouchersAndFiles() throws IOException {
        // Two vouchers under the known org A01: the bill status becomes "C", the entry receive
        // status "B", and the volume takes its name from 案卷题名.
        Object acceptId = acceptBill("A01", "A01");

        DynamicObject accept = BusinessDataServiceHelper.loadSingle(acceptId, "eafc_handoveraccept");
        assertEquals("C", accept.getString("status"));
        assertEquals("B", accept.getDynamicObjectCollection("entryentity").get(0).getString("receivaestatus"));
        assertEquals("2024年3月凭证", Store.select("eafc_volume", null).get(0).getString("eafc_volume_name"));
        DynamicObject[] vouchers = vouchers();
        assertEquals(2, vouchers.length);
        // Load order isn't fixed, so the voucher numbered 1 is found by eafc_vouchernum.
        DynamicObject first = "1".equals(vouchers[0].getString("eafc_vouchernum")) ? vouchers[0] : vouchers[1];
        // It is stored with data status "5", archive number F-1 and file 1.pdf, whose stored bytes
        // read "pdf 1".
        assertEquals("5", first.getString("eafc_data_stauts"));
        assertEquals("F-1", first.getString("eafc_archivenum"));
        assertEquals("1.pdf", first.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filename"));
        assertEquals("pdf 1", new String(IOUtils.toByteArray(FileServiceFactory.getAttachmentFileService().getInputStream(first.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_fileurl"))), StandardCharsets.UTF_8));
        // One volume directory row, and one file directory row per voucher.
        assertEquals(1, BusinessDataServiceHelper.load("eafc_volume_receive_dir", "", null).length);
        assertEquals(2, BusinessDataServiceHelper.load("eafc_file_receive_dir", "", null).length);
        // the volume's box label lists its vouchers by when they were saved
        assertEquals("记", Host.print("eafc_volume_box_prt", Store.select("eafc_volume", null).get(0).getPkValue()).main.get(0)
                .getField("billstatus").getValue());
    }

    @Test
    void aPackageWithOneVoucherGivesTheVolumeThatVoucher() throws IOException {
        // With one voucher, the catalog has one file element and the zip one voucher package,
        // 002.eep.
        acceptBill("A01");

        DynamicObject[] vouchers = vouchers();
        assertEquals(1, vouchers.length);
        assertEquals("F-1", vouchers[0].getString("eafc_archivenum"));
        assertEquals(1, BusinessDataServiceHelper.load("eafc_file_receive_dir", "", null).length);
    }

    @Test
    void filesOfAnUnknownArchiveOrgAreNotStoredAndTheEntryIsMarkedFailed() throws IOException {
        // The voucher packages name arc org X99, which setup never saved, while the volume names
        // A01.
        Object acceptId = acceptBill("X99", "X99");

        DynamicObject accept = BusinessDataServiceHelper.loadSingle(acceptId, "eafc_handoveraccept");
        // The entry is marked "D" and no voucher is stored.
        assertEquals("D", accept.getDynamicObjectCollection("entryentity").get(0).getString("receivaestatus"));
        assertEquals(0, BusinessDataServiceHelper.load("eafc_voucher", "", null).length);
        DynamicObject fileDir = BusinessDataServiceHelper.load("eafc_file_receive_dir", "", null)[0];
        // The file directory row gets warehousing status "1" and a message that the archive org is
        // empty.
        assertEquals("1", fileDir.getString("warehousingstatus"));
        assertTrue(fileDir.getString("description").contains("归档组织不能为空"));
        // The volume stays at "7" rather than the "8" a full import gives.
        assertEquals("7", BusinessDataServiceHelper.load("eafc_volume", "", null)[0].getString("eafc_volume_stauts"));
    }
}
