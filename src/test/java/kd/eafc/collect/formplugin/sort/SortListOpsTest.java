/*
 * Runs the sort list's and volume list's toolbar actions through Host against a Store that is
 * reset before each test, then checks the notifications, confirms and stored rows. Each test
 * builds vouchers with voucher(), opens the voucher list over them with listOf(), clicks a toolbar
 * key and, where a confirm is raised, answers it before reading rows back. Rows saved as
 * "eafc_voucher" are read back under "eafc_base_bill" through stored(). The EAS test starts a
 * local ShouldCountServer, points the eas_url config at it and stops it in a finally block.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.Rows;
import standin.Host;
import standin.ShouldCountServer;
import standin.Store;

/** The sort list's volume building, register cancelling, archiving and reversal; the volume list's archiving after the EAS check. */
class SortListOpsTest {
    /**
     * Master rows shared by every voucher and volume in a test, rebuilt in data() before each one.
     */
    DynamicObject org;
    DynamicObject book;
    DynamicObject business;

    @BeforeEach
    void data() {
        // Clears rows from earlier tests so counts such as the two volumes built from three
        // vouchers hold exactly.
        Store.reset();
        // The business points its bill id at "eafc_voucher" and carries a category and storage
        // period, which the volume and archive actions read from it.
        business = save("eafc_business_type", "number", "PZ", "eafc_billid", "eafc_voucher", "eafc_fis_system", true,
                "eafc_businesstype", 1, "eafc_storage_period", "1", "eafc_category", save("eafc_category", "number", "KJ"));
        org = save("eafc_arc_org", "number", "O1", "enable", "1");
        book = save("eafc_book_type", "number", "B1");
    }

    /**
     * Every voucher shares one org, book and business and starts with inspect status "1" and
     * source "手工"; its period is the first day of the given month in 2026, so two vouchers with
     * month 3 fall in the same period.
     */
    private DynamicObject voucher(String status, int month) {
        return save("eafc_voucher", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business", business,
                "eafc_data_stauts", status, "eafc_source_system", "手工", "eafc_entity_status", "1", "eafc_vouchernum", "记-" + month,
                "eafc_inspect_status", "1", "eafc_period", VolumeBillTest.date(2026, month, 1));
    }

    /**
     * Reads the row as stored after an action, rather than the in-memory object the test built, so
     * status changes made by the plugin are visible.
     */
    private static DynamicObject stored(DynamicObject v) {
        return Store.get("eafc_base_bill", v.getPkValue());
    }

    /**
     * Opens the voucher list through SortListTest.openList and selects the given vouchers by
     * primary key; tests narrow the selection later with Host.selectRows on the same view.
     */
    private FormView listOf(DynamicObject... vouchers) {
        FormView list = SortListTest.openList("eafc_voucher");
        Object[] pks = new Object[vouchers.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = vouchers[i].getPkValue();
        }
        Host.selectRows(list, pks);
        return list;
    }

    /** The user and org the archive record names, and the archive number scheme. */
    private static void archiveRows() {
        save("bos_user", "id", 1L, "name", "admin");
        save("bos_org", "id", 1L, "name", "HQ");
        save("eafc_archive_manager_type", "number", "M1", "eafc_combofield", "1");
    }

    @Test
    void smartVolumeBuildsOneVolumePerPeriodByTheManualRule() {
        DynamicObject march = voucher("2", 3);
        DynamicObject march2 = voucher("2", 3);
        DynamicObject april = voucher("2", 4);
        FormView list = listOf(march, march2, april);
        // No volume scheme is saved yet, so the first click stops with a notification and builds
        // nothing.
        Host.itemClick(list, "fpy_smart_vol");
        assertEquals("没有可用的组卷规则，请先进行配置", list.lastNotification());

        // The scheme matches the vouchers' business and org and holds one manual rule grouping by
        // eafc_period, so March, March and April give two volumes.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("eafc_autovolume_scheme");
        scheme.set("eafc_business_type", business);
        scheme.set("eafc_arcorg", org);
        scheme.set("enable", "1");
        DynamicObject rule = scheme.getDynamicObjectCollection("eafc_entryentity").addNew();
        rule.set("set_manual_rule", true);
        rule.set("eafc_arch_field", "eafc_period");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{scheme});
        Host.itemClick(list, "fpy_smart_vol");

        assertEquals("操作成功", list.lastNotification());
        assertEquals(2, Store.select("eafc_volume", new kd.bos.orm.query.QFilter[0]).size());
        // Both March vouchers point at the same volume, and the April one at a different volume.
        assertEquals(stored(march).getLong("eafc_volume_relationid"), stored(march2).getLong("eafc_volume_relationid"));
        assertNotEquals(stored(march).getLong("eafc_volume_relationid"), stored(april).getLong("eafc_volume_relationid"));
        // Volume building moves a voucher's status from "2" to "3".
        assertEquals("3", stored(april).getString("eafc_data_stauts"));
    }

    @Test
    void cancelRegisterTakesSortedVouchersBackToReceived() {
        DynamicObject v = voucher("2", 3);
        FormView list = listOf(v, voucher("4", 3));
        Host.itemClick(list, "eafc_cancel_register");
        // One voucher with status "4" in the selection refuses the whole action, so v is left
        // unchanged for the next step.
        assertTrue(list.lastNotification().startsWith("选择数据中存在非待组卷"), list.lastNotification());

        Host.selectRows(list, v.getPkValue());
        Host.itemClick(list, "eafc_cancel_register");
        assertEquals("取消登记成功", list.lastNotification());
        // Cancelling the register writes status "12" on the selected voucher.
        assertEquals("12", stored(v).getString("eafc_data_stauts"));
    }

    @Test
    void archiveChecksTheVoucherRelationsThenAsksAndArchives() {
        // A voucher without eafc_entryfile rows fails the relation check, and the check writes
        // inspect status "0" over the "1" it started with.
        DynamicObject noFile = voucher("3", 3);
        FormView list = listOf(noFile);
        Host.itemClick(list, "eafc_bar_archive");
        assertEquals("存在关联检测不通过的文件。", list.lastNotification());
        assertEquals("0", stored(noFile).getString("eafc_inspect_status"));

        // The archive record names a user, an org and a number scheme, so these rows must exist
        // before archiving runs.
        archiveRows();
        DynamicObject v = voucher("3", 3);
        // One file row makes the relation check pass; the voucher is saved again so the check
        // reads the file.
        v.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", "v.pdf");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{v});
        Host.selectRows(list, v.getPkValue());
        Host.itemClick(list, "eafc_bar_archive");
        // The confirm counts the selected files, here one; the archive itself runs only after the
        // Yes answer.
        assertEquals("已选择1份文件，是否确认归档？", list.confirms.get(0).message);
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("5", stored(v).getString("eafc_data_stauts"));
        assertEquals(1, Store.select("eafc_record_save", new kd.bos.orm.query.QFilter[0]).size());
    }

    @Test
    void recheckInspectsTheSelectedFiles() {
        DynamicObject v = voucher("3", 3);
        FormView list = listOf(v);
        Host.itemClick(list, "eafc_re_check");
        assertEquals("已发起归档检测，请稍后刷新列表查看检测结果。", list.lastNotification());
        // Only a non-empty check result is asserted, not its text.
        assertTrue(stored(v).getString("eafc_check_result").length() > 0);
    }

    @Test
    void reverseArchiveAsksInTheDialogThenRunsAgain() {
        DynamicObject v = voucher("5", 3);
        FormView list = listOf(v);
        // Reverse archiving first shows a dialog and raises no notification; the work runs only
        // when btnok is clicked in that dialog.
        Host.itemClick(list, "eafc_bar_reverse_archive");
        assertEquals("eafc_reverse_dialog", list.lastShown().getFormId());
        assertTrue(list.notifications.isEmpty(), list.notifications.toString());

        Host.click(Host.openShown(list, "eafc_reverse_dialog"), "btnok");
        assertEquals("反归档成功", list.lastNotification());
        // a voucher in no volume, of a business not kept by file, goes back to sorted
        assertEquals("2", stored(v).getString("eafc_data_stauts"));
    }

    @Test
    void reverseArchiveRefusesManagedIntendedAndAwsFiles() {
        DynamicObject v = voucher("5", 3);
        FormView list = listOf(v);
        // An intent row against the voucher's key blocks reversal, and the message quotes its bill
        // type and bill number.
        save("eafc_archive_intent", "eafc_archive_id", v.getPkValue(), "eafc_archive_type", "2", "eafc_op_type", "1",
                "eafc_bill_type", "借阅", "eafc_bill_no", "JY-1");
        Host.itemClick(list, "eafc_bar_reverse_archive");
        assertEquals("存在审批中的单据（借阅）（JY-1），不可执行取消归档！", list.lastNotification());

        // The intent row is still present, yet the notification now names the lent state held in
        // the management status row.
        save("eafc_archive_mgmt_status", "eafc_archive_id", v.getPkValue(), "eafc_archive_type", "2", "eafc_mgmt_status", "1");
        Host.itemClick(list, "eafc_bar_reverse_archive");
        assertEquals("存在'借出'状态数据，不可执行取消归档！", list.lastNotification());

        // A fresh voucher with no intent or status rows is refused on its source system alone.
        DynamicObject aws = voucher("5", 3);
        aws.set("eafc_source_system", "AWS档案");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{aws});
        Host.selectRows(list, aws.getPkValue());
        Host.itemClick(list, "eafc_bar_reverse_archive");
        assertEquals("存在来源系统为AWS档案的数据,不可反归档", list.lastNotification());
        // None of the refused attempts opened the reverse dialog.
        assertTrue(list.shownForms.isEmpty());
    }

    @Test
    void quickArchiveRegistersTheVolumesOfOneOrgAndBookOnce() {
        archiveRows();
        DynamicObject first = waitingVolume("V-1");
        DynamicObject second = waitingVolume("V-2");
        FormView list = SortListTest.openList("eafc_volume");
        Host.selectRows(list, first.getPkValue(), second.getPkValue());
        Host.itemClick(list, "eafc_quick_archive_qes");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals(1, Store.select("eafc_record_save", null).size());
    }

    /** A volume waiting for archiving, holding one March voucher. */
    private DynamicObject waitingVolume(String no) {
        DynamicObject volume = save("eafc_volume", "eafc_eafc_volume", no, "eafc_volume_name", "Vol", "eafc_arcorg", org,
                "eafc_eafc_book_type", book, "eafc_eafc_business", business, "eafc_volume_stauts", "2", "eafc_filecount", 1,
                "eafc_eafc_period", VolumeBillTest.date(2026, 3, 1));
        DynamicObject v = voucher("3", 3);
        v.set("eafc_volume_relationid", volume.getPkValue());
        v.set("eafc_period_new", "2026年03期");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{v});
        return volume;
    }

    @Test
    void quickVolumeArchiveAsksEasThenArchives() {
        // A local server answering the EAS calls; the finally block stops it on every exit, so a
        // failed assertion does not leave it running.
        ShouldCountServer eas = new ShouldCountServer();
        try {
            archiveRows();
            // Removes any cached EAS token so calls go to this server with the user and password
            // configured below.
            kd.eafc.common.util.CacheHelper.remove(kd.eafc.common.enumz.CacheDbEnum.EAFC, "eas_api_token");
            Rows.config("eafc_archive_check", "true");
            Rows.config("eas_url", eas.url());
            Rows.config("eas_user", "u");
            Rows.config("eas_password", "p");
            DynamicObject volume = waitingVolume("V-1");
            // An open period keyed by org number and year-month ("O1" and 2026-03) makes EAS
            // report the volume as not archived, and the confirm names it as number_name.
            eas.openPeriods.add("O1-202603");
            FormView list = SortListTest.openList("eafc_volume");
            Host.selectRows(list, volume.getPkValue());
            Host.itemClick(list, "eafc_quick_archive_qes");
            assertTrue(list.confirms.get(0).message.contains("V-1_Vol，not archived in EAS"), list.confirms.get(0).message);

            // With no open periods the check passes, so the second confirm is the ordinary archive
            // question.
            eas.openPeriods.clear();
            Host.itemClick(list, "eafc_quick_archive_qes");
            assertEquals("已选择1份案卷，是否确认归档？", list.confirms.get(1).message);
            Host.answerConfirm(list, MessageBoxResult.Yes);
            // Archiving sets the volume to "8" and the voucher inside it to "5".
            assertEquals("8", Store.get("eafc_volume", volume.getPkValue()).getString("eafc_volume_stauts"));
            assertEquals("5", Store.select("eafc_base_bill", new kd.bos.orm.query.QFilter("eafc_volume_relationid", "=",
                    volume.getPkValue()).toArray()).get(0).getString("eafc_data_stauts"));

            // With the server stopped the EAS request fails; a new volume is added and the list
            // refreshed so it can be selected.
            eas.stop();
            DynamicObject other = waitingVolume("V-2");
            Host.refresh(list);
            Host.selectRows(list, other.getPkValue());
            Host.itemClick(list, "eafc_quick_archive_qes");
            assertEquals("请求是否允许正式归档接口失败，请检查接口配置或者重试", list.lastNotification());
        } finally {
            eas.stop();
        }
    }
}
