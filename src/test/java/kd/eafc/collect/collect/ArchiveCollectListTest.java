/*
 * Exercises the list of collect batches (eafc_archive_info_list): its collect button, the
 * batch-number links and the submit button. Each test reads the notification and the forms shown
 * after each click. Every test starts from Store.reset with a voucher business type numbered PZ.
 * info saves a batch of a given type and status, optionally with one album row, which the submit
 * checks inspect.
 */
package kd.eafc.collect.collect;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

/** The collect list (eafc_archive_info): new collection, opening a collection and submitting vouchers. */
class ArchiveCollectListTest {
    /**
     * PZ business type; the submit check accepts batches of this type only.
     */
    private DynamicObject voucherType;

    @BeforeEach
    void reset() {
        Store.reset();
        voucherType = save("eafc_business_type", "number", "PZ", "name", "记账凭证");
    }

    private DynamicObject info(DynamicObject type, String status, boolean withAlbum) {
        DynamicObject info = save("eafc_archive_info", "eafc_business_type", type, "eafc_task_status", status,
                "eafc_collect_dimension", "3", "eafc_batch_no", "C-" + status);
        if (withAlbum) {
            // The album row is added after the first save, and the batch is saved again so the
            // entry row is stored with it.
            info.getDynamicObjectCollection("eafc_archive_info_ent").addNew().set("eafc_volume_no", "1/1");
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
        return info;
    }

    @Test
    void collectOpensThePreCollectFormAndRowLinksOpenFinishedCollections() {
        // Status "4" is a batch still being collected, so its link is refused; status "2" opens.
        DynamicObject running = info(voucherType, "4", true);
        DynamicObject done = info(voucherType, "2", true);
        ListView list = (ListView) Host.open("eafc_archive_info_list");
        Host.itemClick(list, "eafc_file_collect");
        // The collect button shows the pre-collect form and passes the list's page id so that form
        // can reach back to this list.
        FormShowParameter pre = list.shownForms.get(0);
        assertEquals("eafc_archive_pre_collect", pre.getFormId());
        assertEquals(list.getPageId(), pre.getCustomParam("collectListPageId"));

        // The list's row order isn't fixed here, so the test finds the running batch's row and
        // clicks the other as 1 - row.
        int row = list.rows.get(0).getPkValue().equals(running.getPkValue()) ? 0 : 1;
        Host.hyperLinkClick(list, "billlistap", "eafc_batch_no", row);
        assertEquals("请在采集完成之后打开任务", list.lastNotification());
        Host.hyperLinkClick(list, "billlistap", "eafc_batch_no", 1 - row);
        // Compared as long values because the pk comes back as some Number type.
        assertEquals(done.getPkValue(), ((Number) list.shownForms.get(1).getCustomParam("collectInfoPk")).longValue());
    }

    @Test
    void submitTakesOnlyWaitingVoucherCollectionsWithAlbums() {
        DynamicObject bills = info(save("eafc_business_type", "number", "DY"), "1", true);
        DynamicObject empty = info(voucherType, "1", false);
        DynamicObject finished = info(voucherType, "2", true);
        ListView list = (ListView) Host.open("eafc_archive_info_list");
        Host.itemClick(list, "eafc_submit");
        assertEquals("请选择【待提交】的数据进行整理", list.lastNotification());
        Host.selectRows(list, bills.getPkValue());
        Host.itemClick(list, "eafc_submit");
        assertEquals("目前只支持凭证进行整理", list.lastNotification());
        Host.selectRows(list, empty.getPkValue());
        Host.itemClick(list, "eafc_submit");
        assertEquals("找不到凭证册信息，请先填入凭证册信息再进行采集", list.lastNotification());
        Host.selectRows(list, finished.getPkValue());
        Host.itemClick(list, "eafc_submit");
        assertEquals("请选择状态为待提交的凭证进行整理", list.lastNotification());

        // The passing batch also needs an archive org, a book type and a tree row keyed by its pk.
        DynamicObject waiting = info(voucherType, "1", true);
        waiting.set("eafc_arcorg", save("eafc_arc_org", "number", "O1"));
        waiting.set("eafc_book_type", save("eafc_book_type", "number", "BT"));
        SaveServiceHelper.save(new DynamicObject[]{waiting});
        save("eafc_collect_tree", "eafc_archive_entryid", waiting.getPkValue(), "eafc_file_name", "2026-03_记_1.pdf");
        Host.selectRows(list, waiting.getPkValue());
        Host.itemClick(list, "eafc_submit");
        assertEquals("离线采集成功", list.lastNotification());
    }
}
