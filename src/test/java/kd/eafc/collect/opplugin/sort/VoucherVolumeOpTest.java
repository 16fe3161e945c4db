/*
 * Runs the save, delete, reverse_archive and remove_box operations of eafc_volume and checks the
 * messages and stored rows they produce. Each test seeds the related rows first, then hands
 * unsaved or stored volumes to run, which passes a null option. messages flattens the result so
 * the assertions compare whole lists, in the order the volumes were passed. year supplies the
 * dates and volume the unsaved volumes.
 */
package kd.eafc.collect.opplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

class VoucherVolumeOpTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * clear drops every field, so the result is midnight on 1 January with zero milliseconds in
     * the default time zone, and year(2026) gives the same instant on every call.
     */
    static Date year(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.JANUARY, 1);
        return c.getTime();
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static OperationResult run(String op, DynamicObject... volumes) {
        return OperationServiceHelper.executeOperate(op, "eafc_volume", volumes, null);
    }

    @Test
    void saveNeedsTheBusinessAndTheRequiredFieldsAndAFreeBookNumberOfThePeriod() {
        DynamicObject category = save("eafc_category", "number", "KJ");
        DynamicObject business = save("eafc_business_type", "number", "PZ", "eafc_category", category);
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", business);
        DynamicObject org = save("eafc_arc_org", "number", "O1");
        DynamicObject book = save("eafc_book_type", "number", "B1");
        // This stored volume for March 2026 with book number 1 and status 2 occupies that number
        // for the period.
        save("eafc_volume", "eafc_arcorg", org, "eafc_eafc_book_type", book, "eafc_eafc_business", business,
                "eafc_year", year(2026), "eafc_month", "3", "eafc_book", 1, "eafc_volume_stauts", "2");

        // With no business type the save stops at the category message alone, though other fields
        // are missing too.
        assertEquals(List.of("类别不能为空!"), messages(run("save", BusinessDataServiceHelper.newDynamicObject("eafc_volume"))));
        assertEquals(List.of("类别不能为空!"), messages(run("save", volume(org, book, null, "3", 2))));
        DynamicObject noYear = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
        noYear.set("eafc_eafc_business", business);
        // With the business but no org, book type, year or month, the single message is the
        // required-field one.
        assertEquals(List.of("必要字段未选择"), messages(run("save", noYear)));

        // Same org, book type, business, March 2026 and book number 1 as the stored volume, so the
        // save is refused with a message naming 2026, 3 and book 1.
        DynamicObject taken = volume(org, book, business, "3", 1);
        OperationResult result = run("save", taken);
        assertFalse(result.isSuccess());
        assertEquals(List.of("在2026年3月的整理案卷中相同周期内存在册号1"), messages(result));
        // April is free for book 1, so the save succeeds, fills eafc_volume_name and sets
        // billstatus A.
        DynamicObject april = volume(org, book, business, "4", 1);
        assertTrue(run("save", april).isSuccess());
        DynamicObject stored = Store.get("eafc_volume", april.getPkValue());
        assertTrue(stored.getString("eafc_volume_name").length() > 0);
        assertEquals("A", stored.getString("billstatus"));
        // Two new volumes with the same May 2026 period and book number 2 in one call conflict
        // with each other rather than with stored rows, giving two messages, the first starting
        // with the in-batch wording for May 2026.
        List<String> twice = messages(run("save", volume(org, book, business, "5", 2), volume(org, book, business, "5", 2)));
        assertEquals(2, twice.size());
        assertTrue(twice.get(0).startsWith("在2026年5月的案卷存储队列中"));
    }

    /**
     * Builds an unsaved volume for 2026; business may be null to reach the category check.
     */
    private static DynamicObject volume(DynamicObject org, DynamicObject book, DynamicObject business, String month, int bookNo) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
        v.set("eafc_arcorg", org);
        v.set("eafc_eafc_book_type", book);
        v.set("eafc_eafc_business", business);
        v.set("eafc_year", year(2026));
        v.set("eafc_month", month);
        v.set("eafc_book", bookNo);
        return v;
    }

    @Test
    void deleteIsRefusedForTransferredVolumesAndVolumesWithArchivedFiles() {
        DynamicObject org = save("eafc_arc_org", "number", "O1");
        DynamicObject book = save("eafc_book_type", "number", "B1");
        // eafc_source_system 移交接收 gives the first refusal message, naming the volume number V-1.
        DynamicObject transferred = save("eafc_volume", "eafc_source_system", "移交接收", "eafc_eafc_volume", "V-1",
                "eafc_arcorg", org, "eafc_eafc_book_type", book);
        DynamicObject archived = save("eafc_volume", "eafc_eafc_volume", "V-2", "eafc_arcorg", org, "eafc_eafc_book_type", book);
        // A base bill with eafc_data_stauts 5 linked to this volume blocks its deletion.
        save("eafc_base_bill", "eafc_volume_relationid", archived.getPkValue(), "eafc_data_stauts", "5");
        DynamicObject free = save("eafc_volume", "eafc_eafc_volume", "V-3", "eafc_arcorg", org, "eafc_eafc_book_type", book);
        // The free volume's file has status 3 and is 2 after the delete, so deleting a volume sets
        // its files back to 2.
        DynamicObject file = save("eafc_base_bill", "eafc_volume_relationid", free.getPkValue(), "eafc_data_stauts", "3",
                "eafc_volume", "V-3");

        // All three go in one call; the two messages follow the passed order, and only free is
        // deleted and removed from the store.
        OperationResult result = run("delete", transferred, archived, free);
        assertEquals(List.of("案卷号：V-1 来自移交接收，禁止拆卷。", "当前案卷存在归档中或已归档的卷内文件，不可直接删除"), messages(result));
        assertEquals(List.of(free.getPkValue()), result.getSuccessPkIds(), result.getMessage());
        assertEquals(null, Store.get("eafc_volume", free.getPkValue()));
        assertEquals("2", Store.get("eafc_base_bill", file.getPkValue()).getString("eafc_data_stauts"));
    }

    @Test
    void reverseArchiveIsRefusedForDestroyedOutOfStockAndBorrowedVolumes() {
        // The destroyed volume is found through a destruction entry whose eafc_relation_fid holds
        // the volume id as a string.
        DynamicObject destroyed = save("eafc_volume");
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eafc_destruction_info");
        row.set("billno", "XH-1");
        row.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_relation_fid", destroyed.getPkValue().toString());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // With fpy_storage_status 2 the reverse is refused with the out-of-stock message.
        DynamicObject outOfStock = save("eafc_volume", "fpy_storage_status", "2");
        DynamicObject borrowed = save("eafc_volume");
        DynamicObject file = save("eafc_base_bill", "eafc_volume_relationid", borrowed.getPkValue());
        // The borrow apply references the volume's file, not the volume, through
        // eafc_relation_fid1; with billstatus 3 and eafc_borrow_way 1 the reverse is refused and
        // the message names the bill number.
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("eafc_aruse_borrow_apply");
        apply.set("billno", "JY-1");
        apply.set("billstatus", "3");
        apply.set("eafc_borrow_way", "1");
        apply.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_relation_fid1", file.getPkValue().toString());
        SaveServiceHelper.save(new DynamicObject[]{apply});

        List<String> messages = messages(run("reverse_archive", destroyed, outOfStock, borrowed));
        // One message per volume, in the order the volumes were passed.
        assertEquals(3, messages.size());
        assertEquals("销毁处置单中存在该案卷（单号：XH-1），不可取消归档", messages.get(0));
        assertEquals("该案卷已出库,不可取消归档", messages.get(1));
        assertTrue(messages.get(2).contains("JY-1"), messages.get(2));
    }

    @Test
    void removeBoxReleasesTheVolumeAndItsFilesFromTheBox() {
        // The box is linked by primary key on both the volume and its file, with the box number
        // stored alongside.
        DynamicObject box = save("eafc_voucher_soft_box", "eafc_box_num", "H-1");
        DynamicObject volume = save("eafc_volume", "eafc_box", box.getPkValue(), "eafc_boxnumber", "H-1");
        DynamicObject file = save("eafc_base_bill", "eafc_volume_relationid", volume.getPkValue(), "eafc_box", box.getPkValue(),
                "eafc_box_no", "H-1", "eafc_box_status", "2");

        assertTrue(run("remove_box", volume).isSuccess());
        // Removal resets eafc_box to 0 on the volume and on the file, and turns the file's
        // eafc_box_status from 2 to 1.
        assertEquals(0L, Store.get("eafc_volume", volume.getPkValue()).getLong("eafc_box"));
        DynamicObject storedFile = Store.get("eafc_base_bill", file.getPkValue());
        assertEquals(0L, storedFile.getLong("eafc_box"));
        assertEquals("1", storedFile.getString("eafc_box_status"));
    }
}
