/*
 * Fills a selectable grid of systems whose collection interfaces can be run, then returns the
 * user's choice to the calling form. On creation it writes two fixed rows, "cq" and "eas", typed
 * "1". It then writes one row typed "2" for each enabled eafc_im_system record. Each row gets an
 * interface_status of "1" or "0" from a configuration check. Pressing btnok sends the numbers of
 * the selected rows to the parent and closes the form.
 */
package kd.eafc.collect.formplugin.integrate;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.helper.ShouldCollectDataHelper;

public class ShouldSystemSelectFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化数据
        Map<Object, DynamicObject> systemMap = BusinessDataServiceHelper
            .loadFromCache("eafc_im_system", new QFilter[] {new QFilter("enable", "=", "1")});
        // Adds size + 2 rows; for example, 3 enabled systems give 5 new rows. The fixed rows are
        // written at positions 0 and 1, and source systems use index[2] onward.
        int[] index = this.getModel().batchCreateNewEntryRow("entryentity", systemMap.size() + 2);
        // 苍穹
        this.getModel().setValue("number", "cq", 0);
        this.getModel().setValue("name", "苍穹", 0);
        this.getModel().setValue("type", "1", 0);
        // 苍穹接口状态
        boolean cqConfig = ShouldCollectDataHelper.checkCQAPIConfig();
        // "1" means the check passed and "0" means it failed; the same encoding is used for every
        // row.
        this.getModel().setValue("interface_status", cqConfig ? "1" : "0", 0);
        // EAS
        this.getModel().setValue("number", "eas", 1);
        this.getModel().setValue("name", "EAS", 1);
        this.getModel().setValue("type", "1", 1);
        // EAS接口状态
        boolean easConfig = ShouldCollectDataHelper.checkEASAPIConfig();
        this.getModel().setValue("interface_status", easConfig ? "1" : "0", 1);
        // 源系统
        int i = 2;
        // One ORM instance serves the existence check for every source system.
        ORM orm = ORM.create();
        for (DynamicObject system : systemMap.values()) {
            this.getModel().setValue("number", system.get("number"), index[i]);
            this.getModel().setValue("name", system.get("name"), index[i]);
            this.getModel().setValue("desc", system.get("eafc_desc"), index[i]);
            // Type "2" separates source systems from the two fixed rows, which are typed "1".
            this.getModel().setValue("type", "2", index[i]);
            // 源系统接口状态
            boolean config = orm.exists("eafc_im_ds", new QFilter[] {new QFilter("group.number", "=", system.get("number")),
                new QFilter("eafc_im_dstype.number", "=", IntegrateEnum.InterfaceTypeEnum.COUNT.getVal() + "")});
            // The status is "1" only if an eafc_im_ds record exists whose group number matches
            // this system and whose type number is the COUNT interface type.
            this.getModel().setValue("interface_status", config ? "1" : "0", index[i]);
            i++;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            EntryGrid billList = (EntryGrid)this.getControl("entryentity");
            DynamicObject[] objs = billList.getEntryData().getDataEntitys();
            // Selected row indices are positions in objs, so the number is read by direct array
            // lookup.
            int[] selectRows = billList.getSelectRows();
            // With nothing selected, an error is shown and the form stays open.
            if (selectRows.length == 0) {
                this.getView().showErrorNotification("请选择要执行的数据。");
                return;
            }
            List<String> list = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int i : selectRows) {
                list.add(objs[i].getString("number"));
            }
            // The parent receives a List<String> of system numbers, in the order of selectRows.
            this.getView().returnDataToParent(list);
            // 关闭页面
            this.getView().close();
        }
    }
}
