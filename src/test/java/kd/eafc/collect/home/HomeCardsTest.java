/*
 * Tests three home page cards: the archive sum counts and buttons, the collect task grid, and the
 * archive statistics chart with its org and book pickers. setUp() saves an enabled org A, a
 * disabled org C, a book allocated only to org A, and three business types that each get a
 * category edit row with an aggregation level. The PZ category row is kept in pzCategory so a test
 * can change its level and see the card's buttons react without reopening. Files are saved against
 * these rows, and counts, chart series and shown forms are read off the views.
 */
package kd.eafc.collect.home;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Chart;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

/** The home page cards: archive sum, collect tasks, archive statistics. */
class HomeCardsTest {
    DynamicObject orgA;
    DynamicObject orgC;
    DynamicObject book;
    DynamicObject pz;
    DynamicObject pzCategory;

    /**
     * Saves a business type and its category edit row; PZ gets level "1", ZZ and FP get "2".
     */
    DynamicObject type(String number, String name, String entity, String level) {
        DynamicObject type = save("eafc_business_type", "number", number, "name", name, "eafc_billid", entity);
        DynamicObject category = save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", type,
                "eafc_aggregation_level_g", level);
        if ("PZ".equals(number)) {
            pzCategory = category;
        }
        return type;
    }

    @BeforeEach
    void setUp() {
        Store.reset();
        orgA = save("eafc_arc_org", "number", "A01", "name", "Org A", "enable", "1", "eafc_orgfield", 1L);
        orgC = save("eafc_arc_org", "number", "C01", "name", "Org C", "enable", "0");
        // Built by hand so that a row can be added to the allocate-org entry before the save,
        // tying the book to org A only.
        book = BusinessDataServiceHelper.newDynamicObject("eafc_book_type");
        book.set("number", "BK1");
        book.getDynamicObjectCollection("eafc_allocate_org").addNew().set("eafc_arcorg", orgA);
        SaveServiceHelper.save(new DynamicObject[]{book});
        pz = type("PZ", "记账凭证", "eafc_voucher", "1");
        type("ZZ", "总账", "eafc_ledger", "2");
        type("FP", "发票", "eafc_invoice", "2");
    }

    @Test
    void archiveSumCountsExceptionsAndWorkLeftWithinPermittedOrgs() {
        // Each row is entity, org and inspect status: three vouchers, two in org A and one in org
        // C, plus a ledger and an invoice in org A, all with data status "2".
        for (Object[] row : new Object[][]{{"eafc_voucher", orgA, "0"}, {"eafc_voucher", orgA, "1"}, {"eafc_voucher", orgC, "0"},
                {"eafc_ledger", orgA, "0"}, {"eafc_invoice", orgA, "0"}}) {
            save((String) row[0], "eafc_arcorg", row[1], "eafc_book_type", book, "eafc_inspect_status", row[2], "eafc_data_stauts", "2");
        }
        // The business is stored as the PZ type's key and the volume status is "3".
        save("eafc_volume", "eafc_arcorg", orgA, "eafc_eafc_book_type", book, "eafc_eafc_business", pz.getPkValue(), "eafc_volume_stauts", "3");
        FormView view = Host.open("eafc_archive_sum");

        // Read in the order collect exceptions, to be arranged, roll archived and piece archived.
        assertEquals(Arrays.asList(3, 2, 1, 1), Arrays.asList(view.getModel().getValue("eafc_collect_exception"),
                view.getModel().getValue("eafc_to_be_arrange"), view.getModel().getValue("eafc_roll_archived"),
                view.getModel().getValue("eafc_piece_archived")));
        Host.click(view, "eafc_arrange_button");
        Host.click(view, "eafc_archive_button");
        // While PZ is at level "1", arrange opens on tab 1 and archive on tab 2.
        assertEquals(Arrays.asList("eafc_tabpageap1", "eafc_tabpageap2"), view.shownForms.stream()
                .map(p -> (String) p.getCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB")).collect(Collectors.toList()));

        // vouchers kept as pieces cannot be arranged, and are archived from the pieces tab
        pzCategory.set("eafc_aggregation_level_g", "2");
        // The card picks up the new level on the next click without being reopened.
        SaveServiceHelper.save(new DynamicObject[]{pzCategory});
        Host.click(view, "eafc_arrange_button");
        // Arrange is refused with a notification and shows no form, so the next shown forms are at
        // indexes 2 and 3.
        assertEquals("档案按件暂不支持", view.lastNotification());
        Host.click(view, "eafc_archive_button");
        assertEquals("eafc_tabpageap4", view.shownForms.get(2).getCustomParam("EAFC_INIT_VOUCHERTIDY_FIRST_TAB"));
        Host.click(view, "eafc_exception_button");
        assertEquals("eafc_pre_archive_recept", view.shownForms.get(3).getFormId());
    }

    @Test
    void collectTasksListThisMonthsReceivingAndCollectingAndLinkToTheirDetail() {
        // R1 carries a description and R2 a different status; only R1 is expected in the grid.
        save("eafc_archive_log", "eafc_batch_num", "R1", "eafc_status", "1", "eafc_desc", "凭证", "createtime", new Date());
        save("eafc_archive_log", "eafc_batch_num", "R2", "eafc_status", "2", "createtime", new Date());
        DynamicObject info = save("eafc_archive_info", "eafc_batch_no", "C1", "eafc_task_status", "2", "eafc_business_type", pz,
                "createtime", new Date());
        FormView view = Host.open("eafc_archive_collect_task");

        List<String> rows = view.getModel().getEntryEntity("eafc_entryentity").stream()
                .map(r -> r.getString("eafc_batch_no") + ":" + r.getString("eafc_business_type")).collect(Collectors.toList());
        // A log row shows its description in the business column, while a collect info row shows
        // its business type's name.
        assertEquals(Arrays.asList("R1:凭证", "C1:记账凭证"), rows);
        Host.gridHyperLinkClick(view, "eafc_entryentity", "eafc_batch_no", 0);
        Host.gridHyperLinkClick(view, "eafc_entryentity", "eafc_batch_no", 1);
        // A log row's link opens a list over archive detail logs, and a collect info row's link
        // opens the collect form with the row's key.
        assertEquals("eafc_archive_detail_log", ((ListShowParameter) view.shownForms.get(0)).getBillFormId());
        FormShowParameter collect = view.shownForms.get(1);
        assertEquals("eafc_archive_collect", collect.getFormId());
        assertEquals(info.getPkValue(), collect.getCustomParam("collectInfoPk"));
    }

    @Test
    void archiveStatisticsChartsArchivedAgainstCollectedPerBusinessForTheChosenDays() {
        DynamicObject zz = BusinessDataServiceHelper.loadSingle("eafc_business_type", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", "ZZ")});
        // Each row is business and data status: two PZ bills with status "5" and "2" and one ZZ
        // bill with status "1".
        for (Object[] row : new Object[][]{{pz, "5"}, {pz, "2"}, {zz, "1"}}) {
            save("eafc_base_bill", "eafc_arcorg", orgA, "eafc_business", row[0], "eafc_data_stauts", row[1]);
        }
        // The invoice is saved in its own entity, apart from eafc_base_bill, and still counts
        // under the FP type's name.
        save("eafc_invoice", "eafc_arcorg", orgA, "eafc_data_stauts", "5");
        FormView view = Host.open("eafc_archive_statistics");

        Chart chart = view.getControl("eafc_barchartap");
        // Series data is indexed by category position, so values are looked up through the
        // category names.
        List<String> names = chart.getXAxes().get(0).getCategorys();
        // For PZ the status "5" bill counts as archived and both bills count as collected.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(chart.getSeries("已归档").getData().get(names.indexOf("记账凭证")),
                chart.getSeries("已采集").getData().get(names.indexOf("记账凭证"))));
        assertEquals(1, chart.getSeries("已归档").getData().get(names.indexOf("发票")));
        // Choosing day range "2" rebuilds the chart, and the PZ collected count drops to 0.
        Host.listboxClick(view, "eafc_listboxap", "2");
        assertEquals(0, ((Chart) view.getControl("eafc_barchartap")).getSeries("已采集").getData().get(names.indexOf("记账凭证")));

        // Only the enabled org is offered; the book picker offers the book allocated to it.
        assertEquals(Arrays.asList("A01"), Host.f7Select(view, "eafc_arcorg").stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        assertEquals("BK1", Host.f7Select(view, "eafc_book_type").get(0).getString("number"));
        Host.setValue(view, "eafc_arcorg", null);
        // With no org chosen the book picker returns null.
        assertNull(Host.f7Select(view, "eafc_book_type"));
    }
}
