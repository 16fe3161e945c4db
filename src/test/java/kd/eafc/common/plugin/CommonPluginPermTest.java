/*
 * Opens a form built on AbstractCommonFormPlugin and runs a tree tab's tip filters to show that
 * only permitted archive orgs are used. The setup saves the user's org with key 1 and three
 * archive orgs: A enabled, B disabled, and C enabled and linked to the user's org. The form test
 * passes a focus org in the open parameters and reads back the org the form chose. The tab test
 * collects which volumes the archived tab's filters let through.
 */
package kd.eafc.common.plugin;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;
import standin.Host;
import standin.Store;

class CommonPluginPermTest {

    /** A form built on the common base, as the project's forms are. */
    public static class OrgFormPlugin extends AbstractCommonFormPlugin {
        @Override
        protected List<String> getListenerCustomKeys() {
            return new ArrayList<>();
        }
    }

    private DynamicObject permittedA;
    private DynamicObject disabledB;
    private DynamicObject ofUserOrgC;

    @BeforeEach
    void reset() {
        Store.reset();
        DynamicObject userOrg = save("bos_org", "name", "U");
        // The key is forced to 1 and the row saved again before C links to it. The fallback
        // assertion expects C as the default org.
        userOrg.setPkValue(1L);
        SaveServiceHelper.save(new DynamicObject[]{userOrg});
        permittedA = save("eafc_arc_org", "name", "A", "enable", "1");
        disabledB = save("eafc_arc_org", "name", "B", "enable", "0");
        ofUserOrgC = save("eafc_arc_org", "name", "C", "enable", "1", "eafc_orgfield", userOrg);
    }

    private static Object openedOrg(DynamicObject focusOrg) {
        // The focus org's key goes into the open parameters under NEW_FORM_FOCUS_ORG, and the org
        // the form settled on is read back from eafc_arcorg.
        FormView view = Host.open("eafc_test_perm_form",
                Collections.singletonMap(AbstractCommonFormPlugin.NEW_FORM_FOCUS_ORG, focusOrg.getPkValue()));
        return ((DynamicObject) view.getModel().getValue("eafc_arcorg")).getPkValue();
    }

    @Test
    void newFormTakesTheFocusOrgOnlyWhenItIsPermitted() {
        assertEquals(permittedA.getPkValue(), openedOrg(permittedA));
        // a disabled archive org is no permitted org: the default one (of the user's org) is used instead
        assertEquals(ofUserOrgC.getPkValue(), openedOrg(disabledB));
    }

    @Test
    void tabListsShowOnlyTheTabsRowsOfPermittedOrgs() {
        DynamicObject pz = save("eafc_business_type", "number", "PZ", "name", "记账凭证");
        // Only this volume is both in a permitted org and in status 8. The next one belongs to the
        // disabled org B, and the third is in status 2.
        DynamicObject archivedInA = save("eafc_volume", "eafc_arcorg", permittedA, "eafc_eafc_business", pz, "eafc_volume_stauts", "8");
        save("eafc_volume", "eafc_arcorg", disabledB, "eafc_eafc_business", pz, "eafc_volume_stauts", "8");
        save("eafc_volume", "eafc_arcorg", permittedA, "eafc_eafc_business", pz, "eafc_volume_stauts", "2");
        TidyMenuTreeCategoryDto archivedTab = new TidyMenuTreeCategoryHelper(TidyMenuTreeCategoryHelper.TIDY_MENU)
                .getTidyMenuTreeTipEnumByTabKeyBusNum(AbstractTreeTabFormPlugin.TAB_PAGEAP3, "PZ");

        // The tab's own entity and tip filters are queried, so the result is what the tab would
        // list.
        Set<Object> shown = new HashSet<>(QueryServiceHelper.queryPrimaryKeys(archivedTab.getBillEntityId(),
                AbstractTreeTabFormPlugin.getTipFilters(archivedTab, "ecollect"), null, -1));

        assertEquals(Collections.singleton(archivedInA.getPkValue()), shown);
    }
}
