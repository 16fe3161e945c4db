/*
 * Tests the pre-collect form, where a user fills organisation, archive org, book type and voucher
 * rows before a collect batch (eafc_archive_info) is created. Every test starts from a PZ business
 * type, archive org O1, book type BT and a eafc_category_edit row giving PZ aggregation level "1".
 * Tests set model values and entry rows, click eafc_collect, then check the notification, the
 * saved batches and the form shown next. row and byBook build the entry rows and header that
 * several checks share.
 */
package kd.eafc.collect.collect;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

/** The pre-collect form: defaults, voucher pickers, voucher import, the case-number checks and the collection it starts. */
class ArchivePreCollectTest {
    private DynamicObject voucherType;
    private DynamicObject org;
    private DynamicObject book;

    @BeforeEach
    void reset() {
        Store.reset();
        voucherType = save("eafc_business_type", "number", "PZ", "name", "记账凭证");
        org = save("eafc_arc_org", "number", "O1", "name", "总部");
        book = save("eafc_book_type", "number", "BT");
        // The category setting for PZ; one test deletes it to show a collect still saves without
        // it.
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", voucherType, "eafc_aggregation_level_g", "1");
    }

    private static Date year(int y) {
        // Month 0 and day 1 give the first day of the year, since only the year of these dates
        // counts.
        return new Calendar.Builder().setDate(y, 0, 1).build().getTime();
    }

    @Test
    void opensAsAVoucherCollectionWithTodaysBatchNumber() {
        // A batch already holds today's PZ prefix with serial 0007, so the next number must be
        // serial + 1, zero-padded to four digits: 0008.
        save("eafc_archive_info", "eafc_batch_no", "PZ" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0007", "createtime", new Date());
        FormView form = Host.open("eafc_archive_pre_collect");
        assertEquals(voucherType.getPkValue(), ((DynamicObject) form.getModel().getValue("eafc_classification")).getPkValue());
        // The form opens as a voucher collection with collect type "2".
        assertEquals("2", form.getModel().getValue("eafc_collect_type_radio"));
        assertEquals("PZ" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0008", form.getModel().getValue("eafc_batch_no"));
    }

    @Test
    void voucherNumberPickerImportAndClose() {
        FormView form = Host.open("eafc_archive_pre_collect");
        form.getModel().createNewEntryRow("eafc_entryentity");
        form.getModel().setValue("eafc_account_year", year(2026), 0);
        form.getModel().setValue("eafc_account_month", "3", 0);
        form.getModel().setValue("eafc_voucher_word", "记", 0);
        ((EntryGrid) form.getControl("eafc_entryentity")).selectRows(0);
        Host.click(form, "eafc_voucher_start");
        ListShowParameter picker = (ListShowParameter) form.shownForms.get(0);
        assertEquals("eafc_voucher_list", picker.getBillFormId());

        DynamicObject voucher = save("eafc_voucher", "eafc_vouchernum", "0012");
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(voucher.getPkValue()));
        // Closing the bos_list picker with the chosen voucher copies its number 0012 into row 0's
        // start.
        Host.closeShown(form, "bos_list", chosen);
        assertEquals("0012", form.getModel().getValue("eafc_voucher_start", 0));

        Host.click(form, "eafc_import_data");
        FormShowParameter importer = form.shownForms.get(1);
        assertEquals("bos_importstart", importer.getFormId());
        // The import button opens bos_importstart and names the voucher import plug-in in the
        // ImportPlugin parameter.
        assertEquals("kd.eafc.collect.formplugin.pre.excel.VoucherImportPlugin", importer.getCustomParam("ImportPlugin"));

        // Closing only asks for a confirmation; the form stays open until the Yes answer.
        Host.close(form);
        assertTrue(!form.closed);
        Host.answerConfirm(form, MessageBoxResult.Yes);
        assertTrue(form.closed);
    }

    @Test
    void caseNumbersUsedByAnUnsubmittedCollectionAreRefused() {
        // An earlier batch with status "1" and the same org, book and type already holds case
        // number 0001.
        DynamicObject earlier = save("eafc_archive_info", "eafc_arcorg", org, "eafc_book_type", book, "eafc_business_type", voucherType,
                "eafc_task_status", "1");
        earlier.getDynamicObjectCollection("eafc_archive_info_ent").addNew().set("eafc_case_no", "0001");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{earlier});
        FormView form = Host.open("eafc_archive_pre_collect");
        form.getModel().setValue("eafc_org", save("bos_org", "number", "ORG"));
        form.getModel().setValue("eafc_arcorg", org);
        form.getModel().setValue("eafc_book_type", book);
        // Collect type "1" (by book) is the mode in which case numbers are compared.
        form.getModel().setValue("eafc_collect_type_radio", "1");
        form.getModel().createNewEntryRow("eafc_entryentity");
        form.getModel().setValue("eafc_case_no", "0001", 0);
        Host.click(form, "eafc_collect");
        assertEquals("0001案卷号存在于未提交的采集任务中，请重新调整！", form.lastNotification());
        // The refused collect saves nothing, so only the earlier batch exists.
        assertEquals(1, QueryServiceHelper.query("eafc_archive_info", "id", null).size());
    }

    @Test
    void collectSavesTheCollectionAndOpensIt() {
        FormView form = Host.open("eafc_archive_pre_collect");
        form.getModel().setValue("eafc_org", save("bos_org", "number", "ORG"));
        form.getModel().setValue("eafc_arcorg", org);
        form.getModel().setValue("eafc_book_type", book);
        form.getModel().setValue("eafc_account_year", year(2026));
        form.getModel().createNewEntryRow("eafc_entryentity");
        form.getModel().setValue("eafc_account_year", year(2026), 0);
        form.getModel().setValue("eafc_account_month", "3", 0);
        form.getModel().setValue("eafc_voucher_word", "记", 0);
        form.getModel().setValue("eafc_voucher_start", "0001", 0);
        Host.click(form, "eafc_collect");
        DynamicObject info = QueryServiceHelper.queryOne("eafc_archive_info", "id,eafc_data_period_str,eafc_collect_dimension", null);
        // The period string is built from the row's year and its month, zero-padded: month "3"
        // gives 03; the notification is the failure message.
        assertEquals("2026年03月", info.getString("eafc_data_period_str"), form.lastNotification());
        FormShowParameter collect = form.shownForms.get(0);
        assertEquals("eafc_archive_collect", collect.getFormId());
        // The collect form is opened with the pk of the batch just saved.
        assertEquals(info.getLong("id"), ((Number) collect.getCustomParam("collectInfoPk")).longValue());
    }

    /** A new entry row of March 2026, word 记, with the values given as key, value pairs. */
    private static void row(FormView form, Object... keyValues) {
        // The fixed year, month and word are set first, so the key, value pairs can override them.
        int row = form.getModel().createNewEntryRow("eafc_entryentity");
        form.getModel().setValue("eafc_account_year", year(2026), row);
        form.getModel().setValue("eafc_account_month", "3", row);
        form.getModel().setValue("eafc_voucher_word", "记", row);
        for (int i = 0; i < keyValues.length; i += 2) {
            form.getModel().setValue((String) keyValues[i], keyValues[i + 1], row);
        }
    }

    private FormView byBook() {
        FormView form = Host.open("eafc_archive_pre_collect");
        form.getModel().setValue("eafc_org", save("bos_org", "number", "ORG"));
        form.getModel().setValue("eafc_arcorg", org);
        form.getModel().setValue("eafc_book_type", book);
        // By-book header: collect type "1" plus org, archive org, book type and year.
        form.getModel().setValue("eafc_collect_type_radio", "1");
        form.getModel().setValue("eafc_account_year", year(2026));
        return form;
    }

    @Test
    void byBookCollectOfAClassificationWithoutManagementStandardIsSaved() {
        // Removing the category setting and pointing PZ at category KJ leaves the classification
        // without a management standard, yet one batch is still saved.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("eafc_category_edit", new kd.bos.orm.query.QFilter[0]);
        voucherType.set("eafc_category", save("eafc_category", "number", "KJ"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{voucherType});
        FormView form = byBook();
        row(form, "eafc_voucher_start", "1", "eafc_voucher_end", "9", "eafc_case_no", "0001");
        Host.click(form, "eafc_collect");
        assertEquals(1, QueryServiceHelper.query("eafc_archive_info", "id", null).size(), form.lastNotification());
    }

    @Test
    void overlappingRangesWithOneLetterPrefixAreRefused() {
        FormView form = byBook();
        row(form, "eafc_voucher_start", "A5", "eafc_voucher_end", "A15", "eafc_case_no", "0001");
        row(form, "eafc_voucher_start", "A9", "eafc_voucher_end", "A12", "eafc_case_no", "0002");
        Host.click(form, "eafc_collect");
        assertEquals("凭证范围不能重复", form.lastNotification());
    }

    @Test
    void aVoucherNumberWithoutSerialInAnotherRowIsRefused() {
        FormView form = Host.open("eafc_archive_pre_collect");
        form.getModel().setValue("eafc_org", save("bos_org", "number", "ORG"));
        form.getModel().setValue("eafc_account_year", year(2026));
        row(form, "eafc_voucher_start", "A");
        row(form, "eafc_voucher_start", "0001");
        Host.click(form, "eafc_collect");
        assertEquals("凭证号只能以数字结尾", form.lastNotification());
    }
}
