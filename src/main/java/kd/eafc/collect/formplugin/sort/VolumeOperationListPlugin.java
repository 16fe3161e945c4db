/*
 * Restricts the archive-org F7 in the list filter container to the orgs that the current user has
 * permission for, as reported by PageUtils.hasPermOrgIds.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.PageUtils;

public class VolumeOperationListPlugin extends AbstractCommonListPlugin {
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        //归档组织F7只显示有权限的组织
        super.filterContainerBeforeF7Select(evt);
        String name = evt.getFieldName();
        if ("eafc_arcorg.id".equals(name)) {
            // Permission is looked up for app "ecollect", entity "eafc_im_project_exec_log" and
            // the given permission item.
            HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds("ecollect", "eafc_im_project_exec_log", "47150e89000000ac");
            List<Long> hasPermOrgIds = permOrgResult.getHasPermOrgs();
            List<QFilter> qFilters = new ArrayList<>();
            QFilter qFilter = new QFilter("id", QCP.in, hasPermOrgIds);
            qFilters.add(qFilter);
            // The filter list is replaced with a single "id in" filter over the permitted orgs.
            evt.setQfilters(qFilters);
        }
    }
}
