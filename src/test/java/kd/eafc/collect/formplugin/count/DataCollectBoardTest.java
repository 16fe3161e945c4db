/*
 * Tests the data-collection dashboard on rows from CountFixture. Opening the dashboard draws
 * twelve monthly totals from the diff-detail rows. Clicking a month's bar lists the allocated orgs
 * for that month with ratios and descriptions. A row link opens the diff analysis for that org and
 * month. Batch update fetches should-counts from a ShouldCountServer configured through
 * should_api_* settings and rewrites the diff rows. The last test checks that synToShouldDiff and
 * initDiffDetail turn detail logs and collected bills into diff rows.
 */
package kd.eafc.collect.formplugin.count;

import kd.eafc.collect.common.Rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.DateUtils;
import standin.Host;
import standin.ShouldCountServer;

/** The data-collection dashboard and the should-count sync behind it. */
class DataCollectBoardTest {
    static final String MARCH = CountFixture.MARCH;
    CountFixture fx;

    @BeforeEach
    void setUp() throws ReflectiveOperationException {
        fx = new CountFixture();
    }

    static List<Number> series(FormView view, String chart, String name) {
        // This returns the data of the named series of the chart control.
        return ((CustomChart) view.getControl(chart)).getSeries(name).getData();
    }

    @Test
    void boardDrawsTwelveMonthsThenABarClickListsTheOrgsOfThatMonth() {
        // Two March rows and one May row: March is index 2, with should 2, execute 2, receive 2
        // and archive 1. May is index 4, with execute 1.
        fx.diff(fx.orgA, MARCH, "F1", "1", "1", "1", "1");
        fx.diff(fx.orgA, MARCH, "F2", "1", "1", "1", "0");
        fx.diff(fx.orgA, MARCH.replace("-03", "-05"), "F3", "0", "1", "0", "0");
        FormView view = Host.open("fpy_data_collect_dashboard");

        assertEquals(12, series(view, "data_collect_barchart", "应归总数").size());
        assertEquals(Arrays.asList(2, 2, 2, 1), Arrays.asList(series(view, "data_collect_barchart", "应归总数").get(2),
                series(view, "data_collect_barchart", "执行总数").get(2), series(view, "data_collect_barchart", "接收总数").get(2),
                series(view, "data_collect_barchart", "归档总数").get(2)));
        assertEquals(1, series(view, "data_collect_barchart", "执行总数").get(4));
        assertFalse(view.visible.get("fpy_data_collect_barchart"));

        // Clicking March lists both allocated orgs. Org A has received 2 of 2, so 100.0%, but
        // archived only 1, hence the inconsistency note. Org B has no rows, so it shows the
        // not-collected text. One of the two orgs has archived, giving archive_count 1 and the
        // label 1/2.
        Host.chartClick(view, "data_collect_barchart", MARCH);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("eafc_second_org_entity");
        assertEquals(2, rows.size());
        assertEquals("Org A", rows.get(0).getDynamicObject("eafc_arcorg").getString("name"));
        assertEquals("100.0%", rows.get(0).getString("eafc_receive_ratio"));
        assertTrue(rows.get(0).getString("fpy_describle").startsWith("【接收】【归档】数据不一致"));
        assertEquals("未采集数据", rows.get(1).getString("fpy_describle"));
        assertEquals(1, view.getModel().getValue("archive_count"));
        assertEquals("本期归档组织数1/组织总数2", ((Label) view.getControl("fpy_labelap")).getText());

        // another year clears the month's rows and totals
        Host.setValue(view, "data_year", new Date(0L));
        assertTrue(view.getModel().getEntryEntity("eafc_second_org_entity").isEmpty());
        assertEquals(0, view.getModel().getValue("archive_count"));
    }

    @Test
    void aRowHyperlinkOpensTheDiffAnalysisOfThatOrgAndMonth() {
        fx.diff(fx.orgA, MARCH, "F1", "1", "1", "0", "0");
        FormView view = Host.open("fpy_data_collect_dashboard");
        Host.chartClick(view, "data_collect_barchart", MARCH);

        Host.gridHyperLinkClick(view, "eafc_second_org_entity", "row_should_count", 0);
        FormShowParameter shown = view.lastShown();
        assertEquals("fpy_eafc_diff_detail_aly", shown.getFormId());
        // The org id arrives still a Long. showShould follows the isShowShould config set by the
        // fixture.
        assertEquals(fx.orgA.getPkValue(), shown.getCustomParam("arcOrgId"));
        assertEquals(MARCH, shown.getCustomParam("dataPeriod"));
        assertEquals(Boolean.TRUE, shown.getCustomParam("showShould"));

        Host.gridHyperLinkClick(view, "eafc_second_org_entity", "row_should_count", 1);
        // Row 1 is org B, which has no diff rows, so a notification appears instead of a form.
        assertEquals("没有差异明细数据。", view.lastNotification());
    }

    @Test
    void batchUpdateFetchesTheShouldCountsPageByPageAndClearsWhatTheSourceNoLongerLists() {
        fx.diff(fx.orgA, MARCH, "F1", "1", "1", "1", "0");
        fx.diff(fx.orgA, MARCH, "F2", "1", "1", "1", "0");
        ShouldCountServer server = new ShouldCountServer();
        try {
            // page_size 2 makes the fetch page through the results.
            for (String[] kv : new String[][]{{"user", "u"}, {"user_type", "Mobile"}, {"tenant_id", "t"}, {"account_id", "a"},
                    {"app_id", "app"}, {"app_secret", "s"}, {"base_url", server.url()}, {"page_size", "2"}}) {
                Rows.config("should_api_" + kv[0], kv[1]);
            }
            // The source lists F1 and F3 for A01 and F4 for B01. It no longer lists F2.
            server.addVoucher("F1", "A01", "BK1", MARCH);
            server.addVoucher("F3", "A01", "BK1", MARCH);
            server.addVoucher("F4", "B01", "BK1", MARCH);
            FormView view = Host.open("fpy_data_collect_dashboard");
            Host.chartClick(view, "data_collect_barchart", MARCH);
            Host.click(view, "fpy_batch_update");
            // Closing the system picker with "cq" starts the fetch.
            Host.closeShown(view, "ecollect_should_system", Collections.singletonList("cq"));

            assertEquals("更新成功。", view.lastNotification());
            Map<String, String> should = QueryServiceHelper.query("fpy_eafc_diffdetail", "eafc_file_id,eafc_should_status",
                    new QFilter[]{new QFilter("eafc_period", "=", MARCH)}).stream()
                    .collect(Collectors.toMap(r -> r.getString("eafc_file_id"), r -> r.getString("eafc_should_status")));
            // F2 drops to should "0", F3 and F4 are added with "1", and F1 keeps "1".
            assertEquals(Map.of("F1", "1", "F2", "0", "F3", "1", "F4", "1"), should);
            assertEquals(2, server.requests.stream().filter(r -> r.contains("totalCount") && r.contains("A01")).count());
            DynamicObjectCollection rows = view.getModel().getEntryEntity("eafc_second_org_entity");
            // The refreshed rows count A01 as 2 (F1 and F3) and B01 as 1 (F4).
            assertEquals(Arrays.asList(2, 1), rows.stream().map(r -> r.get("row_should_count")).collect(Collectors.toList()));
        } finally {
            server.stop();
        }
    }

    @Test
    void batchUpdateRefusesWhatItCannotFetch() {
        fx.diff(fx.orgA, MARCH, "F1", "1", "1", "1", "0");
        FormView view = Host.open("fpy_data_collect_dashboard");
        Host.click(view, "fpy_batch_update");
        // Before a month is clicked, the update asks for a time range.
        assertEquals("请选择时间范围", view.lastNotification());
        Host.chartClick(view, "data_collect_barchart", MARCH);
        Host.click(view, "fpy_batch_update");
        Host.closeShown(view, "ecollect_should_system", Collections.singletonList("cq"));
        // There is no should_api_* config in this test, so "cq" is refused. sys9 has no
        // should-count interface configured.
        assertTrue(view.lastNotification().startsWith("没有设置api的相关配置"));
        Host.closeShown(view, "ecollect_should_system", Collections.singletonList("sys9"));
        assertEquals("编码为sys9的集成系统未配置应归数接口。", view.lastNotification());
        // data_type "2" is not vouchers, and the "cq" system only fetches voucher counts.
        Host.setValue(view, "data_type", "2");
        Host.chartClick(view, "data_collect_barchart", MARCH);
        Host.closeShown(view, "ecollect_should_system", Collections.singletonList("cq"));
        assertEquals("“苍穹”系统仅支持凭证的应归数获取", view.lastNotification());
    }

    @Test
    void receivedDetailLogsAndCollectedBillsSyncIntoTheDiffDetails() {
        // F1 starts with should "1" and the other three flags "0".
        fx.diff(fx.orgA, MARCH, "F1", "1", "0", "0", "0");
        Date period = DateUtils.stringToDate(MARCH, "yyyy-MM");
        for (String[] log : new String[][]{{"F1", "1"}, {"F6", "3"}}) {
            Rows.save("eafc_archive_detail_log", "eafc_batch_num", "B-1", "eafc_business", fx.voucherType, "eafc_arcorg", fx.orgA,
                    "eafc_book_type", fx.book, "eafc_period", period, "eafc_status", log[1], "eafc_uniqueid", log[0], "fpy_desc", "ok");
        }
        // The log for F1 (status "1") turns its execute and receive flags on. The log for F6
        // (status "3") creates a new row with only execute on.
        ShouldCollectDataHelper.synToShouldDiff("B-1");
        Rows.save("eafc_base_bill", "eafc_uniqueid", "F7", "eafc_business", fx.voucherType, "eafc_arcorg", fx.orgA,
                "eafc_book_type", fx.book, "eafc_period", period, "eafc_source_system", "ERP",
                "eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        // The bill for F7 with status VAR_5 becomes a row with execute, receive and archive on and
        // should off.
        ShouldCollectDataHelper.initDiffDetail(null);

        Map<String, String> statuses = QueryServiceHelper.query("fpy_eafc_diffdetail",
                "eafc_file_id,eafc_should_status,eafc_execute_status,eafc_receive_status,eafc_archive_status,eafc_period_year",
                new QFilter[]{new QFilter("eafc_period", "=", MARCH)}).stream().collect(Collectors.toMap(r -> r.getString("eafc_file_id"),
                r -> r.getString("eafc_should_status") + r.getString("eafc_execute_status") + r.getString("eafc_receive_status")
                        + r.getString("eafc_archive_status") + r.getString("eafc_period_year")));
        // Each value concatenates the four flags with the period year, so F1's "1110" is followed
        // by the four-digit year.
        String year = MARCH.substring(0, 4);
        assertEquals(Map.of("F1", "1110" + year, "F6", "0100" + year, "F7", "0111" + year), statuses);
    }
}
