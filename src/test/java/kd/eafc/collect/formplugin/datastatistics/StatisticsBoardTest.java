/*
 * Checks the statistics board's cards. setUp saves two orgs, three business types and their
 * category settings, then bills, a volume and a box, and opens the board. Each card is opened as a
 * child of the board. The filter card's search recomputes whichever cards are already open, so
 * those cards must be opened before searching. The all-data card shows a month-by-business grid in
 * a child page.
 */
package kd.eafc.collect.formplugin.datastatistics;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Chart;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

/** The statistics board: its filter card and the cards the filter drives, and the all-data summary. */
class StatisticsBoardTest {
    static final Date NOW = new Date();
    /**
     * Last month is taken at the start of the day, one month back from today, so it always falls
     * in the previous month.
     */
    static final Date LAST_MONTH = Date.from(LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    DynamicObject orgA;
    DynamicObject orgB;
    DynamicObject pz;
    DynamicObject zz;
    FormView board;

    DynamicObject bill(DynamicObject org, DynamicObject type, Date period, String status) {
        return save("eafc_base_bill", "eafc_arcorg", org, "eafc_business", type, "eafc_period", period, "eafc_data_stauts", status,
                "eafc_entity_status", "1");
    }

    @BeforeEach
    void setUp() {
        Store.reset();
        // the user's org (1) is org A's
        orgA = save("eafc_arc_org", "number", "A01", "name", "Org A", "enable", "1", "eafc_orgfield", 1L);
        orgB = save("eafc_arc_org", "number", "B01", "name", "Org B", "enable", "1");
        pz = save("eafc_business_type", "number", "PZ", "eafc_fcategory_code", "PZ");
        zz = save("eafc_business_type", "number", "ZZ", "eafc_fcategory_code", "ZZ");
        save("eafc_business_type", "number", "HD", "eafc_fcategory_code", "HD");
        // vouchers are kept in volumes, ledgers as pieces
        save("eafc_category_edit", "eafc_category", pz, "eafc_aggregation_level_g", "1", "eafc_paper_manage_mode", "1");
        save("eafc_category_edit", "eafc_category", zz, "eafc_aggregation_level_g", "2", "eafc_paper_manage_mode", "2");
        // Org A has three bills this month (statuses 5, 2 and 9) and one last month. Org B has one
        // bill this month. All later counts come from these five bills.
        bill(orgA, pz, NOW, "5");
        bill(orgA, pz, NOW, "2");
        bill(orgA, zz, NOW, "9");
        bill(orgA, pz, LAST_MONTH, "5");
        bill(orgB, pz, NOW, "5");
        save("eafc_volume", "eafc_arcorg", orgA, "eafc_eafc_business", pz, "eafc_eafc_period", NOW, "eafc_volume_stauts", "8", "eafc_box", 7L);
        // The soft box's month is stored as a plain number string, so this month's box is counted
        // in the current period.
        save("eafc_voucher_soft_box", "eafc_arcorg", orgA, "eafc_year", NOW, "eafc_month", String.valueOf(LocalDate.now().getMonthValue()),
                "eafc_box_status", "1");
        board = Host.open("eafc_data_statistics");
    }

    FormView card(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return Host.open(p, board);
    }

    static List<Number> data(FormView view, String chart, int series) {
        return ((Chart) view.getControl(chart)).getSeries().get(series).getData();
    }

    /**
     * Going through BigDecimal accepts any numeric value or numeric string that the model returns
     * and truncates it to an int.
     */
    static int intOf(FormView view, String field) {
        return new BigDecimal(String.valueOf(view.getModel().getValue(field))).intValue();
    }

    @Test
    void cardsCountThisMonthAgainstLastForTheUsersOrg() {
        FormView data = card("eafc_datastat_card");
        // This month org A has 3 bills against 1 last month. It has 2 business types this month
        // (PZ and ZZ) against 1 last month (PZ only).
        assertEquals(Arrays.asList(3, 1, 2, 1), Arrays.asList(intOf(data, "currentdatacnt"), intOf(data, "lastdatacnt"),
                intOf(data, "currentdatatypecnt"), intOf(data, "lastdatatypecnt")));
        // The data card records its page id on the board so that the filter's search can find it
        // again.
        assertEquals(data.getPageId(), board.getPageCache().get(EafcDataStatFormPlugin.EAFC_DATASTAT_CARD_PAGEID));

        FormView line = card("eafc_statistics_pointline");
        List<String> kinds = ((Chart) line.getControl("pointlinechartap")).getXAxes().get(0).getCategorys();
        // Org A has two PZ bills this month. A business with no bills, such as HD, gets no
        // category on the axis.
        assertEquals(2, data(line, "pointlinechartap", 0).get(kinds.indexOf("记账凭证")).intValue());
        assertFalse(kinds.contains("银行回单"));

        FormView histogram = card("eafc_statistics_histogram");
        assertEquals(Arrays.asList("Org A"), ((Chart) histogram.getControl("datacollectionchart")).getXAxes().get(0).getCategorys());
        assertEquals(Arrays.asList(3, 1), Arrays.asList(data(histogram, "datacollectionchart", 0).get(0), data(histogram, "datacollectionchart", 1).get(0)));
        assertEquals("shadow", ((java.util.Map<?, ?>) ((Chart) histogram.getControl("datacollectionchart")).getTooltip().get("axisPointer")).get("type"));

        FormView archived = card("eafc_archiveddata_stat");
        assertEquals(Arrays.asList(1, 1), Arrays.asList(data(archived, "histogramchartap", 0).get(0), data(archived, "histogramchartap", 1).get(0)));
        Host.operate(archived, "donothing_export", OperateOption.create());
        assertEquals(1, QueryServiceHelper.query("eafc_download_mag", "id", null).size());

        FormView progress = card("eafc_archive_progress");
        // The progress is a whole-number percentage: 1 archived out of 3 gives 33.
        assertEquals(Arrays.asList(1, 3, 33), Arrays.asList(intOf(progress, "archivedcnt"), intOf(progress, "statisticcnt"),
                intOf(progress, "archiveprogress")));

        FormView period = card("eafc_archived_currperiod");
        // The volume and the box both fall in the current period. No cases are expected, so
        // archivedcasescnt stays 0.
        assertEquals(Arrays.asList(1, 0, 1, 1), Arrays.asList(intOf(period, "archivedvolumecnt"), intOf(period, "archivedcasescnt"),
                intOf(period, "archivedfilecnt"), intOf(period, "archivedboxcnt")));
    }

    @Test
    void todoCardCountsWhatIsLeftAndItsPanelsOpenTheWork() {
        FormView todo = card("eafc_archive_todo");
        assertEquals(Arrays.asList(1, 67, 1, 0, 100), Arrays.asList(intOf(todo, "errorcnt"), intOf(todo, "errordealprogress"),
                intOf(todo, "volumecnt"), intOf(todo, "volumeprogress"), intOf(todo, "shelfprogress")));
        Host.click(todo, "errordata");
        Host.click(todo, "shelfdata");
        // Each panel click opens its work form. They are recorded in click order.
        assertEquals(Arrays.asList("eafc_pre_archive_recept", "eafc_shelf_on_off"),
                todo.shownForms.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
    }

    @Test
    void searchRecomputesTheOpenCardsForTheChosenOrgs() {
        FormView filter = card("eafc_statistics_filter");
        FormView data = card("eafc_datastat_card");
        FormView histogram = card("eafc_statistics_histogram");
        FormView[] others = {card("eafc_statistics_pointline"), card("eafc_archiveddata_stat"), card("eafc_archive_progress"),
                card("eafc_archive_todo"), card("eafc_archived_currperiod")};
        // The org filter starts with the user's org, org A.
        assertEquals(orgA.getPkValue(), ((DynamicObjectCollection) filter.getModel().getValue("arcorg")).get(0).get("fbasedataid_id"));
        assertEquals(Arrays.asList("A01", "B01"), Host.f7Select(filter, "arcorg").stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        // HD, which has no category setting, is not offered in the type picker.
        assertEquals(Arrays.asList("PZ", "ZZ"), Host.f7Select(filter, "type").stream().map(o -> o.getString("number")).collect(Collectors.toList()));

        Host.setValue(filter, "arcorg", new Object[]{orgA.getPkValue(), orgB.getPkValue()});
        Host.click(filter, "search");
        // After org B is added to the filter, the count is org A's 3 plus org B's 1.
        assertEquals(4, intOf(data, "currentdatacnt"));
        assertEquals(Arrays.asList("Org A", "Org B"), ((Chart) histogram.getControl("datacollectionchart")).getXAxes().get(0).getCategorys());
        // the point-line helper draws without clearing: the new series follow the first drawing's two
        assertEquals(3, data(others[0], "pointlinechartap", 2).get(0).intValue());
        assertEquals(Arrays.asList(1, 1), data(others[1], "histogramchartap", 0));
        // The progress works out to 2 archived out of 4, which is 50; the second archived bill is
        // org B's. Archived files rise to 2 for the same reason.
        assertEquals(Arrays.asList(4, 50, 1, 2), Arrays.asList(intOf(others[2], "statisticcnt"), intOf(others[2], "archiveprogress"),
                intOf(others[3], "errorcnt"), intOf(others[4], "archivedfilecnt")));

        // the histogram's export takes the filter's orgs and saves a download record
        Host.operate(histogram, "donothing_export", OperateOption.create());
        // The export does not return a file directly. It saves a download record whose URL ends in
        // .xlsx.
        assertEquals("下载任务创建成功，用户可进入档案管理-下载管理下可查看", histogram.lastNotification());
        DynamicObject task = QueryServiceHelper.queryOne("eafc_download_mag", "eafc_downloadurl,eafc_taskstatus", null);
        assertTrue(task.getString("eafc_downloadurl").endsWith(".xlsx"));
    }

    @Test
    void allDataShowsEachBusinessesMonthStatusInItsChildPage() {
        FormView all = card("eafc_archived_alldata");
        FormView page = Host.openShown(all, "eafc_alldata_page");
        String month = String.valueOf(LocalDate.now().getMonthValue());
        DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        // one named row a business, the months in the preset fields
        assertEquals(Arrays.asList("记账凭证"), rows.stream().map(r -> r.getString("businesstype")).collect(Collectors.toList()));
        // Month columns are the preset fields field0 to field11, indexed by month minus one.
        assertEquals("组卷中", rows.get(0).getString("field" + (Integer.parseInt(month) - 1)));
        // field12 is explicitly hidden, while field11 is never touched.
        assertFalse(page.visible.containsKey("field11"));
        assertEquals(Boolean.FALSE, page.visible.get("field12"));
        assertEquals(Arrays.asList("A01", "B01"), Host.f7Select(all, "eafc_arcorg").stream().map(o -> o.getString("number")).collect(Collectors.toList()));

        Host.click(all, "month");
        // The columns are passed to the shown page as a Base64-serialised list of strings.
        assertEquals(1, SerializationUtils.<List<String>>deSerializeFromBase64(
                (String) all.lastShown().getCustomParam("columns")).size());
        // A start date three years back exceeds the 24-month limit, so the page warns.
        Host.setValue(all, "eafc_startdate", Date.from(LocalDate.now().minusYears(3).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertEquals("日期范围最大不超过24个月。", all.lastNotification());
    }
}
