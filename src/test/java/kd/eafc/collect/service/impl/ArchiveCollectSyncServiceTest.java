/*
 * Exercises ArchiveCollectSyncServiceImpl's offline collect against Store, which is reset before
 * each test. Setup builds an archive task with one entry covering voucher numbers 1 to 3 of word 记
 * in March 2024, linked to the org, archive org, book type and business type made by
 * FileHandleServiceTest.orgAndBook. The first test runs verifyVoucher before and after saving a
 * clashing voucher, then runs createVolumeInfo. The second saves the task, builds a file tree
 * whose album node id is the entry's id, and passes both to saveVoucher.
 */
package kd.eafc.collect.service.impl;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;
import standin.Store;

/** The offline collect of vouchers: the pre-collect check and volumes, and the submit that saves the vouchers. */
class ArchiveCollectSyncServiceTest {

    /**
     * One instance serves both tests; all state they observe lives in Store, which is reset in
     * rows.
     */
    private final ArchiveCollectSyncServiceImpl service = new ArchiveCollectSyncServiceImpl();
    private DynamicObject task;

    @BeforeEach
    void rows() {
        // The reset must come before orgAndBook so that each entity holds exactly one row; one()
        // depends on that.
        Store.reset();
        FileHandleServiceTest.orgAndBook();
        task = BusinessDataServiceHelper.newDynamicObject("eafc_archive_info");
        task.set("eafc_org", one("bos_org"));
        task.set("eafc_arcorg", one("eafc_arc_org"));
        task.set("eafc_book_type", one("eafc_book_type"));
        task.set("eafc_business_type", one("eafc_business_type"));
        task.set("eafc_task_status", "1");
        DynamicObject entry = task.getDynamicObjectCollection("eafc_archive_info_ent").addNew();
        // The account year is a Date at 1 January built by year(), and the month is held
        // separately as the text "3".
        entry.set("eafc_account_year", year(2024));
        entry.set("eafc_account_month", "3");
        entry.set("eafc_voucher_word", "记");
        entry.set("eafc_voucher_no_start", "1");
        entry.set("eafc_voucher_no_end", "3");
        entry.set("eafc_case_no", "0001");
    }

    /**
     * Queries for any one id of the entity with no filter, then loads the full row from Store;
     * with a single row per entity, this picks the row orgAndBook made.
     */
    private static DynamicObject one(String entity) {
        return Store.get(entity, QueryServiceHelper.queryOne(entity, "id", new QFilter[0]).get("id"));
    }

    private static Date year(int year) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, so year(2024) is exactly midnight on 1 January 2024 rather
        // than carrying the current time of day.
        c.clear();
        c.set(year, Calendar.JANUARY, 1);
        return c.getTime();
    }

    @Test
    void checkRefusesVoucherNumbersAlreadyArchivedThenVolumesAreCreated() {
        // The check and volume test uses collect dimension "1"; the submit test uses "2".
        task.set("eafc_collect_dimension", "1");
        assertTrue(service.verifyVoucher(task).isFlag());

        Calendar march = Calendar.getInstance();
        march.setTime(year(2024));
        march.set(Calendar.MONTH, Calendar.MARCH);
        // This voucher matches the task on archive org, book type, business type, March 2024 and
        // word 记, and its number 2 lies inside the entry's range 1..3, so the next verifyVoucher
        // refuses and names the range (1~3).
        save("eafc_voucher", "eafc_arcorg", task.get("eafc_arcorg"), "eafc_book_type", task.get("eafc_book_type"),
                "eafc_business", task.get("eafc_business_type"), "eafc_period", march.getTime(), "eafc_voucher_type", "记",
                "eafc_vouchernum", "2");
        MsgDto refused = service.verifyVoucher(task);
        assertFalse(refused.isFlag());
        assertTrue(refused.getMsg().contains("凭证号(1~3)"), refused.getMsg());

        // createVolumeInfo still runs after the refused check and makes one eafc_volume row, whose
        // primary key is written as text into the entry's eafc_case_number.
        service.createVolumeInfo(task);
        List<DynamicObject> volumes = Store.select("eafc_volume", null);
        assertEquals(1, volumes.size());
        assertEquals(String.valueOf(volumes.get(0).getPkValue()),
                task.getDynamicObjectCollection("eafc_archive_info_ent").get(0).getString("eafc_case_number"));
    }

    @Test
    void submitByVoucherSavesOneVoucherAnEntryAndClosesTheTask() {
        task.set("eafc_collect_dimension", "2");
        DynamicObject entry = task.getDynamicObjectCollection("eafc_archive_info_ent").get(0);
        // The task is saved first so that its status can be read back from Store by primary key at
        // the end.
        SaveServiceHelper.save(new DynamicObject[]{task});
        DynamicObject file = save("eafc_collect_tree", "eafc_file_name", "v1.pdf", "eafc_file_url", "/eafc/v1.pdf",
                "eafc_original_file_url", "/eafc/v1.pdf", "eafc_file_size", 3, "eafc_file_hash", "h1");
        // Tree: root "1", then an album whose id is the entry's id, then a main node (album id +
        // "-0") holding one cover leaf whose id is the saved collect tree row's key, plus an empty
        // attachment node (album id + "-1").
        TreeNode root = new TreeNode(null, "1", "all", true);
        TreeNode album = new TreeNode("1", entry.getString("id"), "2024-03_记_1", true);
        TreeNode main = new TreeNode(album.getId(), album.getId() + "-0", "主文件", true);
        TreeNode cover = new TreeNode(main.getId(), String.valueOf(file.getPkValue()), "v1.pdf", false);
        cover.setType("cover");
        main.addChild(cover);
        album.addChild(main);
        album.addChild(new TreeNode(album.getId(), album.getId() + "-1", "附件", true));
        root.addChild(album);

        MsgDto result = service.saveVoucher(Collections.singletonList(new ArchiveVoucherDTO(root, task)));

        assertTrue(result.isFlag(), result.getMsg());
        List<DynamicObject> vouchers = Store.select("eafc_voucher", null);
        assertEquals(1, vouchers.size());
        // The one voucher takes the entry's start number "1" and word 记, its file entry names
        // v1.pdf, and the stored task status goes from "1" to "3".
        assertEquals("1", vouchers.get(0).getString("eafc_vouchernum"));
        assertEquals("记", vouchers.get(0).getString("eafc_voucher_type"));
        assertEquals("v1.pdf", vouchers.get(0).getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filename"));
        assertEquals("3", Store.get("eafc_archive_info", task.getPkValue()).getString("eafc_task_status"));
    }
}
