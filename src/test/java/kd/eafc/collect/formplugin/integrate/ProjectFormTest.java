/*
 * Drives the project form eafc_im_project through Host and checks Store, which each test empties
 * first. One test switches eafc_execute_type and reads the fpy_ctrlstrategy options, then saves
 * repeatedly, filling org, period and content rows between attempts. The others seed orgs and book
 * types and ask the F7 pickers what they offer.
 */
package kd.eafc.collect.formplugin.integrate;

import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** The project edit form: its control strategy follows the execute type, and save checks orgs, period and contents. */
class ProjectFormTest {

    @BeforeEach
    void rows() {
        // Emptying the store before each test lets the last assertion count exactly one saved
        // project.
        Store.reset();
    }

    private static List<String> strategies(FormView view) {
        // Keeps the combo's option values in listed order, so the assertions check order as well
        // as content.
        return ((ComboEdit) view.getControl("fpy_ctrlstrategy")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void onlyAManualProjectMayBeSharedAndSaveReportsEveryMissingPart() {
        FormView view = Host.open("eafc_im_project");
        // A new project starts on strategy "2". Execute type "2" widens the options to "1" and "2"
        // and moves the value to "1", and type "1" narrows them back to "2".
        assertEquals("2", view.getModel().getValue("fpy_ctrlstrategy"));
        Host.setValue(view, "eafc_execute_type", "2");
        assertEquals(List.of("1", "2"), strategies(view));
        assertEquals("1", view.getModel().getValue("fpy_ctrlstrategy"));
        Host.setValue(view, "eafc_execute_type", "1");
        assertEquals(List.of("2"), strategies(view));

        Host.operate(view, "save", OperateOption.create());
        // An empty project posts all three errors from one save, org, period and content in that
        // order, rather than stopping at the first.
        assertEquals(List.of("error:请分配组织", "error:请选择归档期间", "error:请选择归档内容"), view.notifications);

        DynamicObject content = save("eafc_im_content", "number", "C1", "name", "凭证");
        Host.setValue(view, "eafc_period", "1");
        view.getModel().batchCreateNewEntryRow("eafc_entryentity_org", 1);
        Host.setValue(view, "eafc_arcorg", save("eafc_arc_org", "number", "O1"), 0);
        view.getModel().batchCreateNewEntryRow("eafc_entryentity_content", 2);
        // Both content rows get the same content, so the save is refused and the message names it.
        // Giving row 1 a second content lets the next save through.
        Host.setValue(view, "eafc_content", content, 0);
        Host.setValue(view, "eafc_content", content, 1);
        Host.operate(view, "save", OperateOption.create());
        assertEquals("归档内容存在重复：凭证", view.lastNotification());

        Host.setValue(view, "eafc_content", save("eafc_im_content", "number", "C2", "name", "单据"), 1);
        Host.operate(view, "save", OperateOption.create());
        assertEquals(1, Store.select("eafc_im_project", null).size());
    }

    @Test
    void bookTypePickerWaitsForTheOrgAndListsItsBooks() {
        DynamicObject org = save("eafc_arc_org", "number", "O1", "enable", "1", "eafc_orgfield", save("bos_org", "number", "O1"));
        DynamicObject book = Rows.set(kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("eafc_book_type"), "number", "B1");
        book.getDynamicObjectCollection("eafc_allocate_org").addNew().set("eafc_arcorg", org);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{book});
        save("eafc_book_type", "number", "B2");
        FormView view = Host.open("eafc_im_project");
        view.getModel().batchCreateNewEntryRow("eafc_entryentity_org", 1);

        // With the org row still empty, the picker returns null and asks for an org.
        assertNull(Host.f7Select(view, "eafc_book_type"));
        assertEquals("请选择组织", view.lastNotification());
        assertTrue(Host.f7Select(view, "eafc_arcorg").stream().anyMatch(o -> o.getPkValue().equals(org.getPkValue())));
        Host.setValue(view, "eafc_arcorg", org, 0);
        // Only B1 is offered, as only it lists this org in eafc_allocate_org.
        assertEquals(List.of(book.getPkValue()), Host.f7Select(view, "eafc_book_type").stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
    }

    @Test
    void orgPickerOffersNothingWhenTheUserMayUseNoArchiveOrg() {
        // The only archive org is saved with enable "0", and the org picker then lists nothing.
        save("eafc_arc_org", "number", "O1", "enable", "0", "eafc_orgfield", save("bos_org", "number", "O1"));
        FormView view = Host.open("eafc_im_project");
        view.getModel().batchCreateNewEntryRow("eafc_entryentity_org", 1);

        assertTrue(Host.f7Select(view, "eafc_arcorg").isEmpty());
    }
}
