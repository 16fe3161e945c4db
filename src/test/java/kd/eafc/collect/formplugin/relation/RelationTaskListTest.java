/*
 * Checks the relation-task list: which operation-column items each row shows, where the
 * task-number link leads, and how view_result reaches the import log. Each test reseeds through
 * Store.reset and save before opening the list with Host.
 */
package kd.eafc.collect.formplugin.relation;

import static kd.eafc.collect.formplugin.pre.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class RelationTaskListTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void taskNumberOpensItsLogsAndViewResultItsImportLog() {
        // A type-1 task gets the view_result item, and a type-2 task gets none. The import log is
        // matched by a batch number equal to the task number T-1.
        DynamicObject imported = save("fpy_relation_task", "fpy_task_no", "T-1", "eafc_type", "1");
        save("fpy_relation_task", "fpy_task_no", "T-2", "eafc_type", "2");
        DynamicObject importLog = save("eafc_import_log", "eafc_batchnum", "T-1");
        FormView list = Host.open("fpy_relation_task_list");

        List<Object> shownItems = Host.showColumn(list, "fpy_listoperationcolumnap");
        // One entry per list row, in row order: T-1 shows view_result, and T-2 shows an empty
        // list.
        assertEquals(Arrays.asList(Collections.singletonList("view_result"), Collections.emptyList()), shownItems);

        Host.hyperLinkClick(list, "billlistap", "fpy_task_no", 0);
        ListShowParameter logs = (ListShowParameter) list.shownForms.get(0);
        assertEquals("fpy_relation_log", logs.getBillFormId());

        Host.selectRows(list, imported.getPkValue());
        Host.operate(list, "view_result", OperateOption.create());
        // This is index 1 because index 0 is the log list already shown by the link click.
        assertEquals(importLog.getPkValue(), ((BillShowParameter) list.shownForms.get(1)).getPkId());
    }

    @Test
    void taskNumberOfADeletedTaskOpensNothing() {
        DynamicObject task = save("fpy_relation_task", "fpy_task_no", "T-1", "eafc_type", "1");
        FormView list = Host.open("fpy_relation_task_list");
        // The task is deleted after the list has opened. The row can still be clicked, but with no
        // stored task behind it, no form is shown.
        Store.delete("fpy_relation_task", new Object[]{task.getPkValue()});
        Host.hyperLinkClick(list, "billlistap", "fpy_task_no", 0);
        assertEquals(Collections.emptyList(), list.shownForms);
    }
}
