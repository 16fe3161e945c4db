/*
 * Checks the diff-detail analysis page, which counts one organisation's diff rows for a month and
 * embeds a list of those rows. setUp seeds four diff rows and links F1's voucher to two archive
 * bills. Each test opens the page with the board's parameters or from the menu, drives it through
 * Host, and reads back the counts, the embedded list, the pickers, the export workbook or the
 * per-row archive expansion. The tests share one sequence: the page is opened first, and the
 * embedded list is then fetched with Host.openShown before its rows are read.
 */
package kd.eafc.collect.formplugin.count;

import kd.eafc.collect.common.Rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.ShouldCountServer;

/** The diff-detail analysis page, its embedded list and the list's row expansion. */
class DiffDetailAnalysisTest {
    static final String MARCH = CountFixture.MARCH;
    CountFixture fx;
    DynamicObject f1;
    DynamicObject f2;

    @BeforeEach
    void setUp() throws ReflectiveOperationException {
        // A fresh fixture per test keeps the rows saved by one test out of the counts of the next.
        fx = new CountFixture();
        // The four flags after the file id line up with should, execute, receive and archive. For
        // org A this gives the counts 3, 3, 2, 1 checked later: all three rows are flagged for
        // should and execute, F2 and F5 for receive, and only F5 for archive.
        f1 = fx.diff(fx.orgA, MARCH, "F1", "1", "1", "0", "0");
        f2 = fx.diff(fx.orgA, MARCH, "F2", "1", "1", "1", "0");
        fx.diff(fx.orgA, MARCH, "F5", "1", "1", "1", "1");
        // Org B gets a single complete row, so recounting for org B yields 1, and the menu page
        // that has no org filter lists four rows.
        fx.diff(fx.orgB, MARCH, "F3", "1", "1", "1", "1");
        // F1's voucher has two archives: a bill never inspected and a bill that failed its check
        DynamicObject voucher = Rows.save("eafc_base_bill", "eafc_uniqueid", "F1", "eafc_inspect_status", "0",
                "eafc_check_result", "附件缺失");
        // Each pair holds an archive's unique id, its inspect status and its check result. D2 has
        // an empty result so that the expansion row it produces ends in a bare colon.
        for (String[] bill : new String[][]{{"D1", "2", "签章无效"}, {"D2", "1", ""}}) {
            DynamicObject arc = Rows.save("eafc_base_bill", "eafc_uniqueid", bill[0], "eafc_file_code", "C-" + bill[0],
                    "eafc_inspect_status", bill[1], "eafc_check_result", bill[2]);
            // The link rows join the F1 voucher to each archive bill, which gives F1 a
            // related-file count of 2 in the list.
            Rows.save("eafc_voucher_bill", "eafc_voucherid", voucher.getPkValue(), "eafc_billid", arc.getPkValue());
        }
    }

    /**
     * These are the parameters the statistics board passes. With them the page opens already
     * filtered to org A and March instead of behaving as the menu page.
     */
    FormView openFromBoard(boolean showShould) {
        Map<String, Object> params = new HashMap<>();
        params.put("arcOrgId", fx.orgA.getPkValue());
        params.put("dataPeriod", MARCH);
        params.put("businessType", 1);
        params.put("showShould", showShould);
        return Host.open("fpy_eafc_diff_detail_aly", params);
    }

    /**
     * The row order is the order in which the embedded list returns rows, and the assertions
     * compare against it exactly.
     */
    static List<Object> fileIds(FormView list) {
        return ((ListView) list).rows.stream().map(r -> r.get("eafc_file_id")).collect(Collectors.toList());
    }

    @Test
    void opensWithTheBoardsOrgAndMonthCountsThemAndEmbedsTheirList() {
        FormView view = openFromBoard(true);

        assertEquals(Arrays.asList(3, 3, 2, 1), Arrays.asList(view.getModel().getValue("should_count"),
                view.getModel().getValue("execute_count"), view.getModel().getValue("receive_count"),
                view.getModel().getValue("archive_count")));
        // The receive count is 2 while the should count is 3. The test expects the label to carry
        // the missing-data wording and the field's metadata to be recoloured red.
        assertEquals("接收总数（数据缺失）", ((Label) view.getControl("receive_count_text")).getText());
        assertEquals("red", ((Map<?, ?>) view.updatedMetadata.get("receive_count")).get("fc"));
        FormView list = Host.openShown(view, "fpy_eafc_diffdetail");
        // The page cache keeps the embedded list's page id, so the parent page can find that list
        // again and reload it when a filter changes.
        assertEquals(list.getPageId(), view.getPageCache().get("detail_list_page_id"));
        assertEquals(Arrays.asList("F1", "F2", "F5"), fileIds(list));
        DynamicObject row = ((ListView) list).rows.get(0);
        assertEquals(2, row.get("relfilecnt"));
        assertEquals("附件缺失", row.get("errormsg"));

        // "abnormal only" reloads the counts and the list
        Host.setValue(view, "data_status", "2");
        // Status "2" keeps only abnormal rows. F5, whose four flags are all "1", drops out, and
        // the should count falls from 3 to 2.
        assertEquals(2, view.getModel().getValue("should_count"));
        assertEquals(Arrays.asList("F1", "F2"), fileIds(Host.openShown(view, "fpy_eafc_diffdetail")));
    }

    @Test
    void choosingAnotherOrgRecountsForIt() {
        FormView view = openFromBoard(true);
        Host.setValue(view, "data_eafc_arcorg", new Object[]{fx.orgB.getPkValue()});
        assertEquals(1, view.getModel().getValue("should_count"));
    }

    @Test
    void opensFromTheMenuWithoutParametersAsTheVoucherPage() {
        // Opened with no parameters there is no period, so the update button is hidden and
        // clicking it asks for a period. The list is unfiltered and shows all four rows: F1, F2,
        // F5 and F3.
        FormView view = Host.open("fpy_eafc_diff_detail_aly");
        assertFalse(view.visible.get("baritem_update"));
        assertEquals("fpy_eafc_diffdetail", ((ListShowParameter) view.shownForms.get(0)).getBillFormId());
        assertEquals(4, fileIds(Host.openShown(view, "fpy_eafc_diffdetail")).size());
        Host.itemClick(view, "baritem_update");
        assertEquals("请先选择属期。", view.lastNotification());
    }

    @Test
    void pickersOfferPermittedOrgsAndTheirBookTypes() {
        FormView view = Host.open("fpy_eafc_diff_detail_aly");
        assertEquals(Arrays.asList("A01", "B01"), Host.f7Select(view, "data_eafc_arcorg").stream()
                .map(o -> o.getString("number")).collect(Collectors.toList()));
        // The book-type picker refuses to open until an org is chosen, and it warns instead of
        // returning a list.
        assertNull(Host.f7Select(view, "data_eafc_book_type"));
        assertEquals("请选择归档组织", view.lastNotification());
        Host.setValue(view, "data_eafc_arcorg", new Object[]{fx.orgB.getPkValue()});
        assertEquals("BK1", Host.f7Select(view, "data_eafc_book_type").get(0).getString("number"));
    }

    @Test
    void exportWritesTheSelectedRowsWithEachVouchersArchivesUnderMergedCells() throws Exception {
        FormView view = openFromBoard(true);
        Host.itemClick(view, "baritem_export");
        // Exporting with nothing selected in the embedded list only warns, and it creates no
        // download.
        assertEquals("请选择要引出的数据。", view.lastNotification());
        FormView list = Host.openShown(view, "fpy_eafc_diffdetail");
        Host.selectRows(list, f1.getPkValue(), f2.getPkValue());

        Host.itemClick(view, "baritem_export");
        String url = view.downloads.get(0);
        assertTrue(url.startsWith("attachment/download.do?path="));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.substring(url.indexOf('=') + 1));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // The last row index is 3, meaning a header followed by three data rows: F1 takes two
            // rows, one for each archive, and F2 takes one.
            assertEquals(3, sheet.getLastRowNum());
            // Thirteen merges come from F1's voucher columns 0 to 12, each of which is merged
            // across F1's two archive rows. The archive columns start at index 13.
            assertEquals(13, sheet.getNumMergedRegions());
            assertEquals("Org A", sheet.getRow(1).getCell(4).getStringCellValue());
            // The two archives of one voucher come back in no fixed order, so either id is
            // accepted.
            assertTrue(Arrays.asList("D1", "D2").contains(sheet.getRow(2).getCell(13).getStringCellValue()));
            assertEquals("F2", sheet.getRow(3).getCell(0).getStringCellValue());
        }
    }

    @Test
    void updateFetchesTheShouldCountsFromEas() {
        ShouldCountServer server = new ShouldCountServer();
        try {
            // Every EAS connection setting gets a value so that the update can build its client.
            // Only the URL has to point somewhere real.
            for (String key : new String[]{"authPattern", "dcName", "isEncodePwd", "language", "password", "user", "appid"}) {
                Rows.config("eas_" + key, "0");
            }
            Rows.config("eas_url", server.url());
            server.addVoucher("F1", "A01", "BK1", MARCH);
            // F9 exists only on the server. It shows that the update also inserts diff rows it has
            // not seen before.
            server.addVoucher("F9", "A01", "BK1", MARCH);
            FormView view = openFromBoard(true);
            Host.itemClick(view, "baritem_update");
            // Closing the system picker with "eas" selected is what starts the fetch. Clicking the
            // update button on its own only opens the picker.
            Host.closeShown(view, "ecollect_should_system", Collections.singletonList("eas"));

            assertEquals("更新成功。", view.lastNotification());
            Map<String, String> should = QueryServiceHelper.query("fpy_eafc_diffdetail", "eafc_file_id,eafc_should_status",
                    new QFilter[]{new QFilter("eafc_arcorg.id", "=", fx.orgA.getPkValue())}).stream()
                    .collect(Collectors.toMap(r -> r.getString("eafc_file_id"), r -> r.getString("eafc_should_status")));
            // F1 and F9 are the vouchers the server returned, so their should flag becomes "1". F2
            // and F5 are absent from the server and are reset to "0".
            assertEquals(Map.of("F1", "1", "F2", "0", "F5", "0", "F9", "1"), should);
            // After the update the count reloads: F1 plus F9 gives 2.
            assertEquals(2, view.getModel().getValue("should_count"));
        } finally {
            server.stop();
        }
    }

    @Test
    void otherBusinessTypesListWithoutTheShouldColumnAndIgnoreTheOrgFilterDefault() {
        // A business type other than 1 makes the list a plain diff list, without the should-count
        // logic.
        DynamicObject billType = Rows.save("eafc_business_type", "number", "DY", "eafc_businesstype", 2);
        Rows.save("fpy_eafc_diffdetail", "eafc_file_id", "B1", "eafc_business", billType.getPkValue(),
                "eafc_should_status", "0", "eafc_execute_status", "1");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("eafc_diffdetail_other");
        p.setCustomParam("businessType", 2);
        ListView list = (ListView) Host.open(p, null);

        assertEquals(Collections.singletonList("B1"), fileIds(list));
        // The should-status column is hidden by setting its visibility to 0, not by removing it.
        assertEquals(0, list.columns.stream().filter(c -> "eafc_should_status".equals(c.getListFieldKey())).findFirst().get().getVisible());
        assertNull(list.filterColumns.get(0).getDefaultValue());
    }

    @Test
    void expandingARowListsTheArchivesOfItsVoucher() {
        FormView list = Host.openShown(openFromBoard(true), "fpy_eafc_diffdetail");
        // Expanding a row stores that row's file id in the list's page cache, and the expansion
        // form reads it from there.
        FormView rel = Host.expandRow(list, f1.getPkValue());

        assertEquals("F1", list.getPageCache().get("eafc_file_id"));
        // The archive rows are sorted before comparing, because the expansion does not fix their
        // order.
        List<String> rows = rel.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("dataid") + ":" + r.getString("status") + ":" + r.getString("result")).sorted()
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("D1:2:签章无效", "D2:1:"), rows);
    }
}
