/*
 * Tests the tidy and pre-archive tree-tab forms and the voucher tree form through Host and a Store
 * that is reset before each test. data() builds a category tree: a KJ category row at pid "0" with
 * two business rows under it, PZ at level "1" and ZZ at level "2". Tests choose a menu by firing
 * the custom control's getSelectedId event with a row id, then read tab visibility, tab texts and
 * the list parameters the form showed. The voucher tree form is opened with CUS_ID and CUS_TYPE
 * params and is tested for paging, detail links, the history header and splitting.
 */
package kd.eafc.collect.formplugin.sort;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import standin.Host;
import standin.Store;

/** The tidy and pre-archive tree-tab forms and the volume tree form. */
class TreeTabFormsTest {
    /**
     * Two business types and the scheme row of PZ, whose id the tests send as the selected menu.
     */
    DynamicObject pz;
    DynamicObject zz;
    DynamicObject pzRow;

    @BeforeEach
    void data() {
        Store.reset();
        pz = save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_fis_system", true);
        zz = save("eafc_business_type", "number", "ZZ", "name", "总账", "eafc_fis_system", true);
        // The root row has pid "0"; the business rows name it as their parent by its id as a
        // string.
        DynamicObject kj = save("eafc_category_edit", "eafc_category_type", "eafc_category", "eafc_category_code", "KJ",
                "eafc_category", save("eafc_category", "number", "KJ", "name", "会计类"), "pid", "0");
        pzRow = save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", pz,
                "eafc_aggregation_level_g", "1", "pid", kj.getString("id"));
        save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", zz,
                "eafc_aggregation_level_g", "2", "pid", kj.getString("id"));
    }

    @SuppressWarnings("unchecked")
    private static List<TidyMenuTreeMenuDto> tree(FormView view) {
        return (List<TidyMenuTreeMenuDto>) ((Map<String, Object>) ((CustomControl) view.getControl("eafc_customcontrolap")).getData()).get("data");
    }

    private static String tabText(FormView view, String key) {
        return ((TabPage) view.getControl(key)).getText().toString();
    }

    @Test
    void tidyFormShowsTheSchemeTreeAndTheTabsOfTheChosenMenu() {
        // One status "2" voucher and one status "2" volume of PZ give the count of 1 in each tab
        // text.
        save("eafc_voucher", "eafc_business", pz, "eafc_data_stauts", "2");
        save("eafc_volume", "eafc_eafc_business", pz, "eafc_volume_stauts", "2");
        FormView view = Host.open("eafc_voucher_tidy_dy_form");
        List<TidyMenuTreeMenuDto> children = tree(view).get(0).getChildren();
        // The first child (PZ, level "1") gets the tip "卷" and the second (ZZ, level "2") gets
        // "件".
        assertEquals("卷", children.get(0).getTipTitle());
        assertEquals("件", children.get(1).getTipTitle());

        Host.customEvent(view, "eafc_customcontrolap", "getSelectedId", pzRow.getString("id"));
        assertEquals(Boolean.TRUE, view.visible.get("eafc_tabpageap1"));
        assertEquals(Boolean.FALSE, view.visible.get("eafc_tabpageap4"));
        assertEquals("待组卷(1)", tabText(view, "eafc_tabpageap1"));
        assertEquals("待归档(1)", tabText(view, "eafc_tabpageap2"));
        // Selecting PZ shows the voucher list first, then two volume lists, in this order.
        assertEquals(List.of("eafc_voucher", "eafc_voucher_volume_vou", "eafc_voucher_volume_vou"), view.shownForms.stream()
                .map(p -> ((ListShowParameter) p).getBillFormId()).collect(Collectors.toList()));
        // Opening the first shown list gives the single PZ voucher as its only row.
        assertEquals(1, ((ListView) Host.openShown(view, "eafc_voucher")).rows.size());
    }

    @Test
    void voucherVolumeTabListAddsAVoucherVolume() {
        FormView view = Host.open("eafc_voucher_tidy_dy_form");
        Host.customEvent(view, "eafc_customcontrolap", "getSelectedId", pzRow.getString("id"));
        FormView volumes = Host.openShown(view, "eafc_voucher_volume_vou");
        Host.itemClick(volumes, "eafc_add");
        assertEquals("eafc_voucher_volume_vou", volumes.lastShown().getFormId());
    }

    @Test
    void tidyFormShowsTheTabsOfABusinessWhoseFormIsAReportAsThatReport() {
        // A business whose bill id names a report form sits directly under pid "0"; its two tabs
        // are shown as ReportShowParameter forms of that report.
        DynamicObject bg = save("eafc_business_type", "number", "BG", "name", "报表", "eafc_fis_system", true, "eafc_billid", "eafc_manual_select_vou");
        DynamicObject bgRow = save("eafc_category_edit", "eafc_category_type", "eafc_business_type", "eafc_category", bg,
                "eafc_aggregation_level_g", "2", "pid", "0");
        FormView view = Host.open("eafc_voucher_tidy_dy_form");
        Host.customEvent(view, "eafc_customcontrolap", "getSelectedId", bgRow.getString("id"));
        assertEquals(List.of("eafc_manual_select_vou", "eafc_manual_select_vou"), view.shownForms.stream()
                .filter(p -> p instanceof ReportShowParameter).map(p -> p.getFormId()).collect(Collectors.toList()));
    }

    @Test
    void tidyFormGivesAReopenedTabListTheFilterItsEarlierListHad() {
        FormView view = Host.open("eafc_voucher_tidy_dy_form");
        Host.customEvent(view, "eafc_customcontrolap", "getSelectedId", pzRow.getString("id"));
        FormView child = Host.openShown(view, "eafc_voucher");
        // A filter is cached in the child list's page cache before the menu is selected again and
        // the child is closed.
        child.getPageCache().put("filtercontainerap_cachedFilterValues", "{\"org\":1}");
        Host.customEvent(view, "eafc_customcontrolap", "getSelectedId", pzRow.getString("id"));
        Host.close(child);
        // Clears the shown forms so index 0 is the list opened by the next selection.
        view.shownForms.clear();

        Host.customEvent(view, "eafc_customcontrolap", "getSelectedId", pzRow.getString("id"));
        ListShowParameter reopened = (ListShowParameter) view.shownForms.get(0);
        assertEquals("eafc_voucher", reopened.getBillFormId());
        // The reopened list carries the same JSON string as its "filter" custom param.
        assertEquals("{\"org\":1}", reopened.getCustomParam("filter"));
    }

    @Test
    void preArchiveFormMarksFailedInspectionsAndShowsOnlyTheNewPreArchiveTab() {
        // Both vouchers have status "1"; only the one with inspect status "0" marks the root and
        // PZ with "异常", and ZZ gets no tip.
        save("eafc_voucher", "eafc_business", pz, "eafc_data_stauts", "1", "eafc_inspect_status", "0");
        save("eafc_voucher", "eafc_business", pz, "eafc_data_stauts", "1", "eafc_inspect_status", "1");
        FormView view = Host.open("eafc_pre_archive_recept");
        TidyMenuTreeMenuDto root = tree(view).get(0);
        assertEquals("异常", root.getTipTitle());
        assertEquals("异常", root.getChildren().get(0).getTipTitle());
        assertEquals(null, root.getChildren().get(1).getTipTitle());

        Host.customEvent(view, "eafc_customcontrolap", "getSelectedId", pzRow.getString("id"));
        assertEquals(Boolean.FALSE, view.visible.get("eafc_tabpageap1"));
        assertEquals(Boolean.TRUE, view.visible.get("eafc_tabpageap6"));
        // The tab counts both PZ vouchers whatever their inspect status, and it is the only form
        // shown.
        assertEquals("新预归档(2)", tabText(view, "eafc_tabpageap6"));
        assertEquals(1, view.shownForms.size());
        assertEquals(2, ((ListView) Host.openShown(view, "eafc_voucher")).rows.size());
    }

    @Test
    void volumeTreeFormPagesTheVolumesFilesSplitsTheChosenOneAndLinksToItsDetails() {
        // Three vouchers in one volume carry serial numbers 1 to 3; only the first has an inspect
        // detail, 7.
        DynamicObject org = save("eafc_arc_org", "number", "O1", "name", "Org 1");
        DynamicObject volume = save("eafc_volume", "eafc_arcorg", org, "eafc_eafc_business", pz, "eafc_volume_stauts", "2");
        DynamicObject first = save("eafc_voucher", "eafc_business", pz, "eafc_arcorg", org, "eafc_file_code", "PZ-1",
                "eafc_volume_relationid", volume.getPkValue(), "eafc_volume_serial_no", 1, "eafc_data_stauts", "3",
                "eafc_inspect_detail", 7L);
        save("eafc_voucher", "eafc_business", pz, "eafc_arcorg", org, "eafc_file_code", "PZ-2",
                "eafc_volume_relationid", volume.getPkValue(), "eafc_volume_serial_no", 2, "eafc_data_stauts", "3");
        save("eafc_voucher", "eafc_business", pz, "eafc_arcorg", org, "eafc_file_code", "PZ-3",
                "eafc_volume_relationid", volume.getPkValue(), "eafc_volume_serial_no", 3, "eafc_data_stauts", "3");
        FormView view = Host.open("eafc_voucher_tree_dyform", Map.of("CUS_ID", volume.getPkValue(),
                "CUS_TYPE", "CUS_TYPE_TREE_VOLUME_EDIT", "bus_type", "PZ"));
        assertEquals("共3条", view.getModel().getValue("eafc_total_count"));
        // A page size of 1 over 3 files gives 3 pages; the next page shows PZ-2 in row 0 and the
        // first page shows PZ-1 again.
        Host.setValue(view, "eafc_query_size", "1");
        assertEquals("共3页", view.getModel().getValue("eafc_total_page"));
        Host.click(view, "eafc_next_page");
        assertEquals("PZ-2", view.getModel().getValue("eafc_file_code", 0));
        Host.click(view, "eafc_first_page");
        assertEquals("PZ-1", view.getModel().getValue("eafc_file_code", 0));

        // The file code link opens the details form with the voucher's id as a one-string list,
        // and the check result link passes the inspect detail 7 as "detailId".
        Host.gridHyperLinkClick(view, "eafc_treeentryentity", "eafc_file_code", 0);
        assertEquals("eafc_voucher_details", view.shownForms.get(0).getFormId());
        assertEquals(List.of(first.getString("id")), view.shownForms.get(0).getCustomParam("voucherId"));
        Host.gridHyperLinkClick(view, "eafc_treeentryentity", "eafc_check_result", 0);
        assertEquals(7L, (Long) view.shownForms.get(1).getCustomParam("detailId"));

        ((EntryGrid) view.getControl("eafc_treeentryentity")).selectRows(0);
        Host.itemClick(view, "eafc_batch_spilt_btn");
        Host.answerConfirm(view, MessageBoxResult.Yes);
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(first.getPkValue(), "eafc_voucher")
                .getLong("eafc_volume_relationid"));
        assertEquals("共2条", view.getModel().getValue("eafc_total_count"));
        assertEquals("PZ-2", view.getModel().getValue("eafc_file_code", 0));
    }

    @Test
    void historyViewTakesItsHeaderFromTheBatchLogOrSaysThereIsNone() {
        DynamicObject org = save("eafc_arc_org", "number", "O1", "name", "Org 1");
        DynamicObject volume = save("eafc_volume", "eafc_arcorg", org, "eafc_eafc_business", pz);
        // The batch log row names the volume by eafc_pkid and carries the org and business that
        // the history view shows in its header.
        save("eafc_arc_record_vol_log", "billno", "FA-1", "eafc_pkid", volume.getPkValue(), "eafc_arcorg", org, "eafc_business", pz);
        FormView view = Host.open("eafc_voucher_tree_dyform", Map.of("CUS_ID", volume.getPkValue(),
                "CUS_TYPE", "CUS_TYPE_TREE_VOLUME_HISTORY_VIEW", "CUS_BATCH_NUM", "FA-1"));
        assertEquals(pz.getPkValue(), ((DynamicObject) view.getModel().getValue("eafc_business_type_f")).getPkValue());
        // In the history view the org field is disabled, and the found log raises no notification.
        assertEquals(Boolean.FALSE, view.enabled.get("eafc_org_f"));
        assertEquals(List.of(), view.notifications);

        view = Host.open("eafc_voucher_tree_dyform", Map.of("CUS_ID", volume.getPkValue(),
                "CUS_TYPE", "CUS_TYPE_TREE_VOLUME_HISTORY_VIEW", "CUS_BATCH_NUM", "FA-2"));
        // With no log row for batch FA-2, the form only raises a tip.
        assertEquals(List.of("tip:找不到当前案卷的历史记录!"), view.notifications);
    }

    @Test
    void splitRefusesTransferredFilesAndWarnsWhenTheWholePageIsChosen() {
        DynamicObject volume = save("eafc_volume", "eafc_eafc_business", pz, "eafc_volume_stauts", "2");
        DynamicObject first = save("eafc_voucher", "eafc_business", pz, "eafc_file_code", "PZ-1",
                "eafc_volume_relationid", volume.getPkValue(), "eafc_source_system", "移交接收");
        save("eafc_voucher", "eafc_business", pz, "eafc_file_code", "PZ-2", "eafc_volume_relationid", volume.getPkValue());
        FormView view = Host.open("eafc_voucher_tree_dyform", Map.of("CUS_ID", volume.getPkValue(),
                "CUS_TYPE", "CUS_TYPE_TREE_VOLUME_EDIT", "bus_type", "PZ"));
        ((EntryGrid) view.getControl("eafc_treeentryentity")).selectRows(new int[]{0, 1});
        Host.itemClick(view, "eafc_batch_spilt_btn");
        assertEquals(List.of("tip:文件编号：PZ-1，系统来源为移交接收，不可拆卷。"), view.notifications);
        assertEquals(0, view.confirms.size());

        // With PZ-1's source changed and saved, the same two-row selection passes the source check
        // and now reaches the confirm, which warns that taking every file out deletes the volume.
        first.set("eafc_source_system", "ERP");
        SaveServiceHelper.save(new DynamicObject[]{first});
        Host.itemClick(view, "eafc_batch_spilt_btn");
        assertEquals("卷内文件全部删除后，该案卷会自动删除且同时解绑盒号，确定要继续拆件？", view.confirms.get(0).message);
    }
}
