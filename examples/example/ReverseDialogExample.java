/*
 * Builds its own sample data and then drives the reverse-archive dialog from start to finish. It
 * saves two fpy_archived_list records and three eafc_archived_volume records that point at them.
 * It then opens eafc_reverse_dialog with type eafc_volume and the three volume ids, and prints
 * both labels and each fpy_entryentity row. Last, it clicks btnok and prints what the view handed
 * back to its parent and whether it closed.
 */
package example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

/** The README's example: opens the reverse-archive dialog on volumes it makes and prints what the view shows. */
public class ReverseDialogExample {
    public static void main(String[] args) {
        Object[] lists = new Object[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject list = BusinessDataServiceHelper.newDynamicObject("fpy_archived_list");
            list.set("eafc_archivenum", "KJ-2026-00" + (i + 1));
            list.set("eafc_file_sign", "凭证第" + (i + 1) + "册");
            SaveServiceHelper.save(new DynamicObject[]{list});
            lists[i] = list.getPkValue();
        }
        Object[] volumeIds = {101L, 102L, 103L};
        for (Object volumeId : volumeIds) {
            DynamicObject volume = BusinessDataServiceHelper.newDynamicObject("eafc_archived_volume");
            volume.set("eafc_volumeid", volumeId);
            // Volume 101 goes to the first list, and volumes 102 and 103 go to the second. The
            // dialog therefore sees three volumes spread over two lists, two of them sharing one
            // list.
            volume.set("eafc_archivedlistid", lists[volumeId.equals(101L) ? 0 : 1]);
            SaveServiceHelper.save(new DynamicObject[]{volume});
        }
        Map<String, Object> params = new HashMap<>();
        params.put("type", "eafc_volume");
        params.put("volumeIds", volumeIds);

        FormView view = Host.open("eafc_reverse_dialog", params);

        System.out.println("volumes: " + ((Label) view.getControl("fpy_labelap")).getText());
        System.out.println("archived lists: " + ((Label) view.getControl("fpy_labelap1")).getText());
        for (DynamicObject row : view.getModel().getEntryEntity("fpy_entryentity")) {
            System.out.println("  " + row.getString("eafc_archive_num") + "  " + row.getString("eafc_name"));
        }
        // After the click, returnedData and closed show what the dialog passed back and whether it
        // closed itself.
        Host.click(view, "btnok");
        System.out.println("returned to parent: " + view.returnedData + ", closed: " + view.closed);
    }
}
