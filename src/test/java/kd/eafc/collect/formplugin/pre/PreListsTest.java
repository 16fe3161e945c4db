/*
 * Drives the pre-archive list forms end to end through Host: each test stores files with file(...)
 * from PreListFixture, opens a list with list(...), then clicks items, selects rows, answers
 * confirms or closes child forms. The checks read the list's lastShown parameters,
 * lastNotification, messages, visible map and shownForms, or reload rows from the store. Each
 * check therefore depends on the clicks made before it in the same test. Fixture state, such as
 * the business map and config values, is shared by everything within one test.
 */
package kd.eafc.collect.formplugin.pre;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.formplugin.pre.Rows.reload;
import static kd.eafc.collect.formplugin.pre.Rows.rows;
import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import standin.Host;

/** The four pre-archive lists (AbstractPreListPlugin and its voucher, bill, bank receipt and invoice lists). */
class PreListsTest extends PreListFixture {

    /**
     * Two PZ vouchers are stored, but only the one without the eafc_data_stauts override is
     * expected among the opened tab's keys, so the tab must filter the second one out.
     */
    @Test
    void openShowsTheTabsFilesWithColumnsAndButtonsFromTheSettings() {
        DynamicObject shown = file("eafc_voucher", "PZ");
        file("eafc_voucher", "PZ", "eafc_data_stauts", "12");
        FormView list = list("eafc_voucher_pre", "PZ");

        // The list view's primary keys are compared as a list, so the tab must hold exactly that
        // one key and no other row.
        assertEquals(Collections.singletonList(shown.getPkValue()), Arrays.asList(((kd.bos.mvc.list.ListView) list).getCurrentListAllRowCollection().getPrimaryKeyValues()));
        assertEquals(Boolean.FALSE, list.visible.get("eafc_sign_status"));
        assertEquals(Boolean.FALSE, list.visible.get("eafc_remove_storage"));
        assertEquals(Boolean.FALSE, list.visible.get("eafc_register_confirm"));
        // visible(...) is read as a number: 0 for eafc_file_code when the list opens, compared
        // with 63 once the switch has been clicked.
        assertEquals(0, visible(list, "eafc_file_code"));

        // packageData writes its formatted text back into the cell's value array, so a one-element
        // array is passed in and read back afterwards.
        Object[] period = {"2026-03-01 00:00:00"};
        PackageDataEvent cell = new PackageDataEvent(new ColumnDesc("eafc_period"), shown, period);
        ((AbstractListPlugin) list.getPlugins().get(0)).packageData(cell);
        assertEquals("2026年03月", period[0]);
    }

    /**
     * The same item toggles both ways: the first click moves the eafc_file_code value from 0 to
     * 63, and the second click brings it back to 0.
     */
    @Test
    void switchTogglesBusinessAndArchiveColumns() {
        file("eafc_voucher", "PZ");
        FormView list = list("eafc_voucher_pre", "PZ");
        Host.itemClick(list, "eafc_switch");
        assertEquals(63, visible(list, "eafc_file_code"));
        Host.itemClick(list, "eafc_switch");
        assertEquals(0, visible(list, "eafc_file_code"));
    }

    @Test
    void batchAddInspectResultAndBatchViewOpenTheirForms() {
        DynamicObject a = file("eafc_voucher", "PZ");
        DynamicObject b = file("eafc_voucher", "PZ");
        FormView list = list("eafc_voucher_pre", "PZ");
        // Batch add hands the collect form the primary key of the PZ business type as
        // businessType, not its number.
        Host.itemClick(list, "eafc_batch_add");
        assertEquals("eafc_archive_pre_collect", list.lastShown().getFormId());
        assertEquals(business.get("PZ").getPkValue(), list.lastShown().getCustomParam("businessType"));
        Host.itemClick(list, "bar_check");
        assertEquals("eafc_four_inspect_result", ((ListShowParameter) list.lastShown()).getBillFormId());

        // Both selected keys reach the details form as voucherId, in the order they were selected.
        Host.selectRows(list, a.getPkValue(), b.getPkValue());
        Host.itemClick(list, "eafc_batch_view");
        assertEquals("eafc_voucher_details", list.lastShown().getFormId());
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), list.lastShown().getCustomParam("voucherId"));
        // Lowering batch_view_max to 1 makes the same two-row selection exceed the limit, so the
        // second click gives a notification that names the maximum instead of opening a form.
        config("batch_view_max", "1");
        Host.itemClick(list, "eafc_batch_view");
        assertEquals("勾选的调阅数据已超过最大数1，请重新勾选", list.lastNotification());
    }

    @Test
    void signAndPaperMarksChangeTheStorageForm() {
        DynamicObject inspected = file("eafc_voucher", "PZ");
        DynamicObject failed = file("eafc_voucher", "PZ", "eafc_inspect_status", "0");
        FormView list = list("eafc_voucher_pre", "PZ");
        // A paper mark on a file with eafc_inspect_status 0 is refused through messages rather
        // than lastNotification.
        Host.selectRows(list, failed.getPkValue());
        Host.itemClick(list, "eafc_bar_paper");
        assertEquals("只可对检测通过的数据进行操作", list.messages.get(0));

        Host.selectRows(list, inspected.getPkValue());
        // Marking paper sets entity status 2 and sign status 1; cancelling paper sets them to 1
        // and 2. Reload is needed each time because the list saves to the store, not to the object
        // held here.
        Host.itemClick(list, "eafc_bar_paper");
        assertEquals("2", reload(inspected).getString("eafc_entity_status"));
        assertEquals("1", reload(inspected).getString("eafc_sign_status"));
        Host.itemClick(list, "eafc_cancel_paper");
        assertEquals("1", reload(inspected).getString("eafc_entity_status"));
        assertEquals("2", reload(inspected).getString("eafc_sign_status"));

        // Signing is accepted for the failed-inspection file once the confirm is answered Yes,
        // unlike the paper mark. The following cancel sign is refused with a notification.
        Host.selectRows(list, failed.getPkValue());
        Host.itemClick(list, "eafc_sign");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("1", reload(failed).getString("eafc_sign_status"));
        assertEquals("2", reload(failed).getString("eafc_entity_status"));
        Host.itemClick(list, "eafc_cancel_sign");
        assertEquals("存在未拆卷数据，不能进行取消签收", list.lastNotification());
    }

    @Test
    void autoRelationOpensTheChoiceExceptForReceivedHandovers() {
        DynamicObject voucher = file("eafc_voucher", "PZ");
        DynamicObject handedOver = file("eafc_voucher", "PZ", "eafc_source_system", "移交接收", "eafc_archivenum", "AN-1");
        FormView list = list("eafc_voucher_pre", "PZ");
        // A file whose source is the handover value carries its eafc_archivenum into the refusal
        // text, which is why the check matches AN-1 inside the message prefix.
        Host.selectRows(list, handedOver.getPkValue());
        Host.itemClick(list, "fpy_auto_relation");
        assertTrue(list.lastNotification().startsWith("该数据是从归档信息包导入：AN-1，"));

        Host.selectRows(list, voucher.getPkValue());
        Host.itemClick(list, "fpy_auto_relation");
        assertEquals("fpy_relation_choice", list.lastShown().getFormId());
        assertEquals("PZ", list.lastShown().getCustomParam("businessNumber"));
        // Closing the choice form with match_relation as its return value is what triggers the
        // task-created notification.
        Host.closeShown(list, "fpy_relation_choice", "match_relation");
        assertEquals("组件任务创建成功，请到组件任务监控列表查看执行详情", list.lastNotification());
    }

    @Test
    void operationsOpenTheirDialogs() {
        DynamicObject voucher = file("eafc_voucher", "PZ", "eafc_inspect_status", "0");
        FormView list = list("eafc_voucher_pre", "PZ");
        // Import relations passes the bill's entity name, eafc_voucher, as billType. Closing the
        // dialog with sync_relation then gives the start notification.
        Host.itemClick(list, "eafc_import_relations");
        assertEquals("eafc_voucher", list.lastShown().getCustomParam("billType"));
        Host.closeShown(list, "eafc_relations_dialog", "sync_relation");
        assertEquals("开始执行引入关联任务，请在组件规则配置-组件任务监控中查看", list.lastNotification());

        Host.selectRows(list, voucher.getPkValue());
        Host.itemClick(list, "manual_review");
        assertEquals("eafc_batch_manual_review", list.lastShown().getFormId());
        // XBRL viewing refuses until an eafc_xbrlfile row whose fileid is the voucher's key
        // exists; after that it opens that entity's list.
        Host.itemClick(list, "eafc_viewxbrl");
        assertEquals("xbrl文件不存在", list.lastNotification());
        save("eafc_xbrlfile", "fileid", voucher.getPkValue());
        Host.itemClick(list, "eafc_viewxbrl");
        assertEquals("eafc_xbrlfile", ((ListShowParameter) list.lastShown()).getBillFormId());

        // The box forms receive the selected keys as baseBillIds, and the specified-box load is
        // told apart only by its method parameter.
        Host.itemClick(list, "eafc_on_box");
        assertEquals("eafc_voucher_box_edit", list.lastShown().getFormId());
        assertEquals(Collections.singletonList(voucher.getPkValue()), list.lastShown().getCustomParam("baseBillIds"));
        Host.itemClick(list, "eafc_load_specified_box");
        assertEquals("specified", list.lastShown().getCustomParam("method"));
        Host.itemClick(list, "eafc_scan_box");
        assertEquals("eafc_scan_v_box", list.lastShown().getFormId());
    }

    @Test
    void newEditAndFileCodeOpenTheCategoryLayout() {
        // The business type must be saved with fpy_layout_file before the list opens, so that
        // eafc_new shows that layout form.
        business.get("PZ").set("fpy_layout_file", "eafc_voucher_layout");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{business.get("PZ")});
        DynamicObject voucher = file("eafc_voucher", "PZ");
        FormView list = list("eafc_voucher_pre", "PZ");
        Host.itemClick(list, "eafc_new");
        assertEquals("eafc_voucher_layout", list.lastShown().getFormId());
        Host.selectRows(list, voucher.getPkValue());
        Host.itemClick(list, "eafc_edit");
        assertEquals(voucher.getPkValue(), ((kd.bos.bill.BillShowParameter) list.lastShown()).getPkId());
        // The hyperlink on row 0's file code shows a third form after new and edit, so shownForms
        // counts every form shown since the list opened.
        Host.hyperLinkClick(list, "billlistap", "eafc_file_code", 0);
        assertEquals(3, list.shownForms.size());
    }

    @Test
    void deleteIsRefusedForCollectedBoxedOrArchivingFiles() {
        DynamicObject collected = file("eafc_voucher", "PZ", "eafc_source_system", "ERP");
        DynamicObject manual = file("eafc_voucher", "PZ");
        FormView list = list("eafc_voucher_pre", "PZ");
        // Delete is refused for a file whose source system is not the manual one. Deleting the
        // manual file leaves only the collected file's key in eafc_voucher.
        Host.selectRows(list, collected.getPkValue());
        Host.itemClick(list, "eafc_delete");
        assertEquals("只能删除来源系统手工的文件", list.lastNotification());
        Host.selectRows(list, manual.getPkValue());
        Host.itemClick(list, "eafc_delete");
        assertEquals(Collections.singletonList(collected.getPkValue()),
                rows("eafc_voucher").stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void removeStorageSetsElectronicStorageAndLogsTheRemoval() {
        DynamicObject paper = file("eafc_bill", "DY", "eafc_entity_status", "2");
        FormView list = list("eafc_bill_pre", "DY");
        Host.selectRows(list, paper.getPkValue());
        // On the bill list, removing storage moves entity status from 2 to 1 and writes a paper
        // log row with eafc_remove_storeroom set.
        Host.itemClick(list, "eafc_remove_storage");
        assertEquals("1", reload(paper).getString("eafc_entity_status"));
        assertTrue(rows("eafc_paper_doc_log").get(0).getBoolean("eafc_remove_storeroom"));

        DynamicObject lent = file("eafc_invoice", "FP", "fpy_storage_status", "2");
        FormView invoices = list("eafc_invoice_pre", "FP");
        // On the invoice list, a file with fpy_storage_status 2 blocks the removal with a
        // notification and no change.
        Host.selectRows(invoices, lent.getPkValue());
        Host.itemClick(invoices, "eafc_remove_storage");
        assertEquals("存在已出库未归还数据，无法执行该操作！", invoices.lastNotification());
    }

    @Test
    void changeToPdfConvertsTheVouchersAndLinkedFiles() throws Exception {
        DynamicObject voucher = file("eafc_voucher", "PZ");
        // The voucher gets one entry file and one linked invoice through eafc_voucher_invoice,
        // which is why two conversions are reported.
        voucher.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", "v.png");
        voucher.getDynamicObjectCollection("eafc_entryfile").get(0).set("eafc_fileurl", png("files/v.png"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{voucher});
        DynamicObject invoice = file("eafc_invoice", "FP", "file_name", "i.png", "download_url", png("files/i.png"));
        save("eafc_voucher_invoice", "eafc_voucherid", voucher.getPkValue(), "eafc_invoiceid", invoice.getPkValue());
        FormView list = list("eafc_voucher_pre", "PZ");
        Host.selectRows(list, voucher.getPkValue());
        Host.itemClick(list, "eafc_change_pdf");

        assertEquals("2份文件转换成功", list.lastNotification());
        // The invoice's PDF name keeps the base name of its file, so i.png becomes i.pdf. The
        // voucher entry's new PDF url must then exist in the attachment file service.
        assertEquals("i.pdf", reload(invoice).getString("pdf_file_name"));
        String pdf = reload(voucher).getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_pdf_fileurl");
        assertTrue(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().exists(pdf), pdf);
    }

    @Test
    void reCollectAndReCheckTakeTheirFiles() {
        // Re-collect accepts only files whose source system matches an enabled eafc_im_system row;
        // the manual file is refused.
        save("eafc_im_system", "name", "ERP", "enable", "1");
        DynamicObject manual = file("eafc_voucher", "PZ", "eafc_inspect_status", "0");
        DynamicObject collected = file("eafc_voucher", "PZ", "eafc_inspect_status", "0", "eafc_source_system", "ERP");
        FormView list = list("eafc_voucher_pre", "PZ");
        Host.selectRows(list, manual.getPkValue());
        Host.itemClick(list, "eafc_re_collect");
        assertEquals("请选择从集成平台采集的数据", list.lastNotification());
        Host.selectRows(list, collected.getPkValue());
        Host.itemClick(list, "eafc_re_collect");
        assertEquals("操作成功，请到系统设置->集成设置->方案执行日志页面中查看采集进度。", list.lastNotification());

        // Re-check runs with an empty selection and still reports 2 vouchers, the list's two rows.
        // It leaves inspect status 0 but gives the file a non-zero inspect detail.
        Host.selectRows(list);
        Host.itemClick(list, "eafc_re_check");
        assertEquals("重新四性检测操作成功,共2条凭证,操作将在后台执行！", list.lastNotification());
        assertEquals("0", reload(manual).getString("eafc_inspect_status"));
        assertTrue(reload(manual).getLong("eafc_inspect_detail") != 0L);
    }

    @Test
    void registerConfirmTakesReceivedInspectedFiles() {
        // The config value is set before the list opens on eafc_tabpageap1, so that the register
        // confirm button is visible there.
        config("eafc_register_confirm", "1");
        DynamicObject received = file("eafc_voucher", "PZ", "eafc_data_stauts", "12");
        FormView list = list("eafc_voucher_pre", "PZ", "eafc_tabpageap1");
        assertEquals(Boolean.TRUE, list.visible.get("eafc_register_confirm"));
        Host.selectRows(list, received.getPkValue());
        Host.itemClick(list, "eafc_register_confirm");
        // the service inspects the voucher's originals again: with none mounted it stays in pre-archive
        assertTrue(list.lastNotification().startsWith("以下凭证关联原始凭证检测不通过，已拦截在预归档："), list.lastNotification());
        // The intercepted voucher keeps inspect status 0.
        assertEquals("0", reload(received).getString("eafc_inspect_status"));
    }

    @Test
    void removeMarksTheFilesWithTheReasonAndReinspects() {
        DynamicObject voucher = file("eafc_voucher", "PZ");
        FormView list = list("eafc_voucher_pre", "PZ");
        Host.selectRows(list, voucher.getPkValue());
        // Remove opens eafc_remove_confirm first. The reason returned when it closes is stored in
        // eafc_remove_reason along with the eafc_remove_symbol flag.
        Host.itemClick(list, "eafc_bar_remove");
        assertEquals("eafc_remove_confirm", list.lastShown().getFormId());
        Host.closeShown(list, "eafc_remove_confirm", "重复上传");
        assertTrue(reload(voucher).getBoolean("eafc_remove_symbol"));
        assertEquals("重复上传", reload(voucher).getString("eafc_remove_reason"));
        assertEquals("标识移除成功", list.lastNotification());

        // The invoice refers to a saved eafc_invoice_type numbered 1. Removing it with that reason
        // changes its eafc_data_stauts to 9.
        DynamicObject invoice = file("eafc_invoice", "FP", "invoice_type", save("eafc_invoice_type", "number", "1"));
        FormView invoices = list("eafc_invoice_pre", "FP");
        Host.selectRows(invoices, invoice.getPkValue());
        Host.itemClick(invoices, "eafc_bar_remove");
        Host.closeShown(invoices, "eafc_remove_confirm", "作废");
        assertEquals("9", reload(invoice).getString("eafc_data_stauts"));
    }

    @Test
    void checkResultLinkShowsTheInspectionDetail() {
        DynamicObject failed = file("eafc_voucher", "PZ", "eafc_inspect_status", "0", "eafc_inspect_detail", 42L);
        FormView list = list("eafc_voucher_pre", "PZ");
        // The check result link on row 0 passes the file's eafc_inspect_detail as detailId and the
        // row's key as rowId.
        Host.hyperLinkClick(list, "billlistap", "eafc_check_result", 0);
        assertEquals(42L, ((Number) list.lastShown().getCustomParam("detailId")).longValue());
        assertEquals(failed.getPkValue(), list.lastShown().getCustomParam("rowId"));
    }
}
