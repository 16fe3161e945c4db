/*
 * Drives a form where the user picks collection projects, archive orgs, a book type and a start
 * and end period, then runs the projects. F7 pickers are filtered in beforeF7Select by the user's
 * permitted org ids, which getOrgMap computes once and keeps in the page cache; a new form gets a
 * default org, book type and the current month's period. After "collect", each selected org is
 * checked against the selected projects by an org-plus-book-type key: if all match, ProjectService
 * executes at once, otherwise a confirmation lists the unmatched orgs and confirmCallBack runs the
 * same execution. Execution returns its result map to the parent view and closes this form.
 */
package kd.eafc.collect.formplugin.integrate;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.service.integrate.ProjectService;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @desc: 方案执行表单插件
 */
public class ProjectExecFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Page-cache key for the Base64-serialized map of permitted org ids built by getOrgMap.
     */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";

    @Override
    public void registerListener(EventObject e) {
        // All five base-data fields share this plugin as their F7 listener, so beforeF7Select
        // branches on the control key.
        BasedataEdit projectEdit = (BasedataEdit) getControl("fpy_project");
        projectEdit.addBeforeF7SelectListener(this);

        BasedataEdit orgEdit = (BasedataEdit) getControl("fpy_arc_org");
        orgEdit.addBeforeF7SelectListener(this);

        BasedataEdit bookTypeEdit = (BasedataEdit) getControl("fpy_book_type");
        bookTypeEdit.addBeforeF7SelectListener(this);

        BasedataEdit periodStartEdit = (BasedataEdit) getControl("fpy_period_start");
        periodStartEdit.addBeforeF7SelectListener(this);

        BasedataEdit periodEndEdit = (BasedataEdit) getControl("fpy_period_end");
        periodEndEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final String operateKey = args.getOperateKey();
        if (StringUtil.equals(operateKey, "collect")) { // 执行
            DynamicObjectCollection projects = (DynamicObjectCollection) getModel().getValue("fpy_project");
            List<DynamicObject> projectObjs = Lists.newArrayList();
            // Each multi-select row holds its base-data object under fbasedataid, so the rows are
            // unwrapped into project and org objects.
            projectObjs.addAll(projects.stream().map(project -> project.getDynamicObject("fbasedataid")).collect(Collectors.toList()));

            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("fpy_arc_org");
            List<DynamicObject> orgObjs = Lists.newArrayList();
            orgObjs.addAll(orgs.stream().map(org -> org.getDynamicObject("fbasedataid")).collect(Collectors.toList()));

            DynamicObject bookType = (DynamicObject) getModel().getValue("fpy_book_type");

            DynamicObject periodStart = (DynamicObject) getModel().getValue("fpy_period_start");

            DynamicObject periodEnd = (DynamicObject) getModel().getValue("fpy_period_end");

            // Collects orgs that no selected project applies to; an empty org selection leaves it
            // empty, while an empty project selection puts every org here.
            List<DynamicObject> notMatchList = Lists.newArrayListWithExpectedSize(2);

            // 找出没有任何方案适用的归档组织（按组织+账簿类型匹配）
            for (DynamicObject orgObj : orgObjs) {
                boolean existNotMatch = true;
                for (DynamicObject projectObj : projectObjs) {
                    // Reloads the full eafc_im_project record by id so its strategy and org
                    // entries can be read; only the loop variable is replaced, and execute still
                    // receives the original objects.
                    projectObj = BusinessDataServiceHelper.loadSingleFromCache(projectObj.get("id"), "eafc_im_project");
                    String ctrlStrategy = projectObj.getString("fpy_ctrlstrategy");
                    // A project with control strategy "1" applies to every org, so it matches
                    // without its org entries being checked.
                    if ("1".equals(ctrlStrategy)) {
                        existNotMatch = false;
                        break;
                    }
                    DynamicObjectCollection orgCollections = projectObj.getDynamicObjectCollection("eafc_entryentity_org");
                    // A project with no org entries cannot match this org and is skipped.
                    if (!CollectionUtils.isNotEmpty(orgCollections)) {
                        continue;
                    }

                    // Keys join the arc-org id and book-type id with "_", using the default book
                    // type id when the row has none; for example, an entry for org 100 with book
                    // type 7 gives "100_7", which matches org 100 selected with book type 7 on the
                    // form.
                    Set<String> projectOrgIds = orgCollections.stream()
                            .map(org -> org.get("eafc_arcorg.id") + "_" + ((org.get("eafc_book_type") != null) ? org.get("eafc_book_type.id") : BookTypeUtil.getDefaultBookTypeId()))
                            .collect(Collectors.toSet());
                    // The form side builds its key the same way, so an empty book type on both
                    // sides compares default against default.
                    if (projectOrgIds.contains(orgObj.get("id") + "_" + ((bookType != null) ? bookType.get("id") : BookTypeUtil.getDefaultBookTypeId()))) {
                        existNotMatch = false;
                        break;
                    }
                }

                if (existNotMatch) {
                    notMatchList.add(orgObj);
                }
            }

            // Any unmatched org defers execution to confirmCallBack; otherwise the projects run
            // immediately.
            if (notMatchList.size() > 0) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("EAFC_COLLECT_CONFIRM_BACK", this);
                // Each unmatched org is listed as its number and name joined by "_", one org per
                // line.
                getView().showConfirm("很抱歉,以下归档组织无可执行方案,请确定是否继续执行?",
                        notMatchList.stream().map(org -> String.format("组织编码_组织名称:%s_%s", org.getString("number"), org.getString("name"))).collect(Collectors.joining("\r\n")),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, listener);
            } else {
                Map<String, String> result = ProjectService.getInstance().execute(projectObjs, orgObjs, bookType, periodStart, periodEnd);
                // The execution result map goes back to the parent view before this form closes.
                getView().returnDataToParent(result);
                getView().close();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Runs only for the collect confirmation's callback id and only when the result value
        // equals MessageBoxResult.Yes; the field values are read again because nothing from
        // afterDoOperation is kept.
        if ("EAFC_COLLECT_CONFIRM_BACK".equals(callBackId) && evt.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            DynamicObjectCollection projects = (DynamicObjectCollection) getModel().getValue("fpy_project");
            List<DynamicObject> projectObjs = Lists.newArrayList();
            projectObjs.addAll(projects.stream().map(project -> project.getDynamicObject("fbasedataid")).collect(Collectors.toList()));

            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("fpy_arc_org");
            List<DynamicObject> orgObjs = Lists.newArrayList();
            orgObjs.addAll(orgs.stream().map(org -> org.getDynamicObject("fbasedataid")).collect(Collectors.toList()));

            DynamicObject bookType = (DynamicObject) getModel().getValue("fpy_book_type");

            DynamicObject periodStart = (DynamicObject) getModel().getValue("fpy_period_start");

            DynamicObject periodEnd = (DynamicObject) getModel().getValue("fpy_period_end");

            Map<String, String> result = ProjectService.getInstance().execute(projectObjs, orgObjs, bookType, periodStart, periodEnd);
            getView().returnDataToParent(result);
            getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        if ("fpy_project".equals(key)) {
            // The project picker shows only projects whose execute type is "2" and that also pass
            // the org filter built next.
            QFilter filter = new QFilter("eafc_execute_type", QCP.equals, "2");

            // 方案可用的组织
            QFilter orgFilter = new QFilter("fpy_ctrlstrategy", QCP.equals, "1")
                    .or("createorg.id", QCP.equals, RequestContext.get().getOrgId());
            // The org filter admits projects with strategy "1" or created by the current request
            // org. When the user has any permitted org, it also admits projects with an org entry
            // among those orgs; with no permitted orgs only the first two conditions apply.
            Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            if (orgSet.size() > 0) {
                orgFilter.or("eafc_entryentity_org.eafc_arcorg.id", QCP.in, orgSet);
            }
            evt.getCustomQFilters().add(filter.and(orgFilter));
        } else if ("fpy_arc_org".equals(key)) { // 归档组织只显示有权限的
            FormShowParameter showParameter = evt.getFormShowParameter();
            // The picker opens with setHasRight(true); when the permitted-org set is empty, no id
            // filter is added on top of that.
            showParameter.setHasRight(true);
            Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            if (orgSet.size() > 0) {
                evt.getCustomQFilters().add(new QFilter("id", QCP.in, orgSet));
            }
        } else if ("fpy_book_type".equals(key)) { // 账簿类型只显示组织管控的
            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("fpy_arc_org");
            // Book types depend on the chosen orgs, so the picker is cancelled with a tip until at
            // least one org is selected.
            if (orgs.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择归档组织", "ProjectExecFormPlugin_0", "eafc-collect"));
                evt.setCancel(true);
                return;
            }
            List<DynamicObject> orgObjs = Lists.newArrayList();
            orgObjs.addAll(orgs.stream().map(org -> org.getDynamicObject("fbasedataid")).collect(Collectors.toList()));
            List<Object> currentGeneralList = orgObjs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // Permitted book-type ids come from the permitted orgs together with the selected org
            // ids; the IN filter is added even when that list is empty.
            List<Long> bookTypeIds = BookTypeUtil.getPermBookTypeIds(orgSet, currentGeneralList, -1);
            evt.getCustomQFilters().add(new QFilter("id", QCP.in, bookTypeIds));
        } else if ("fpy_period_start".equals(key)) {
            if (null != getModel().getValue("fpy_period_end")) {
                // With an end period chosen, start choices are limited to the same period type and
                // to numbers not above the end period's number, so start cannot pass end.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(((DynamicObject) getModel().getValue("fpy_period_end")).get("id"), "fpy_period");
                evt.getCustomQFilters().add(new QFilter("fpy_periodtype.id", QCP.equals, dynamicObject.getDynamicObject("fpy_periodtype").get("id")));
                evt.getCustomQFilters().add(new QFilter("fpy_number", "<=", dynamicObject.get("fpy_number")));
            }
        } else if ("fpy_period_end".equals(key)) {
            if (null != getModel().getValue("fpy_period_start")) {
                // Mirrors the start case: end choices keep the start period's type and numbers not
                // below it.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(((DynamicObject) getModel().getValue("fpy_period_start")).get("id"), "fpy_period");
                evt.getCustomQFilters().add(new QFilter("fpy_periodtype.id", QCP.equals, dynamicObject.getDynamicObject("fpy_periodtype").get("id")));
                evt.getCustomQFilters().add(new QFilter("fpy_number", ">=", dynamicObject.get("fpy_number")));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("fpy_period_start".equals(key)) {
            if (null == getModel().getValue("fpy_period_end")) {
                // Filling an empty end with the new start value sets both bounds after one pick;
                // if that change fires this handler again, start is already set, so nothing more
                // is copied.
                getModel().setValue("fpy_period_end", e.getChangeSet()[0].getNewValue());
            }
        } else if ("fpy_period_end".equals(key)) {
            if (null == getModel().getValue("fpy_period_start")) {
                getModel().setValue("fpy_period_start", e.getChangeSet()[0].getNewValue());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject defaultArcOrg = this.getDefaultArcOrg();
        if (null != defaultArcOrg) {
            // The org field is multi-valued, so the default org id is set as a one-element array.
            getModel().setValue("fpy_arc_org", new Object[]{defaultArcOrg.get("id")});
        }
        DynamicObject defaultBookType = this.getDefaultBookType();
        if (null != defaultBookType) {
            getModel().setValue("fpy_book_type", defaultBookType.get("id"));
        }
        // The current month formatted as yyyy-MM is looked up as a period number; when found it
        // becomes both start and end, and when not found both stay empty.
        String format = DateUtils.format(new Date(), "yyyy-MM");
        DynamicObject periodObj = BusinessDataServiceHelper.loadSingle("fpy_period", EafcUtil.getAllFieldSql("fpy_period"), new QFilter[]{new QFilter("fpy_number", QCP.equals, format)});
        if (null != periodObj) {
            getModel().setValue("fpy_period_start", periodObj.get("id"));
            getModel().setValue("fpy_period_end", periodObj.get("id"));
        }
    }

    private DynamicObject getDefaultArcOrg() {
        // Takes the default org from the user's permission result for the project execution log; a
        // null result, no default org or an id of 0 yields null.
        HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds("ecollect", "eafc_im_project_exec_log", "47150e89000000ac");
        if (permOrgResult != null && permOrgResult.getDefaultOrg() != null) {
            DynamicObject arcOrg = permOrgResult.getDefaultOrg();
            Long arcOrgId = arcOrg.getLong("id");
            if (arcOrgId != 0L) {
                return QueryUtil.getDynamicObjectOrId("eafc_arc_org", arcOrgId);
            }
        }
        return null;
    }

    /**
     * Recomputes the default org and returns the first permitted book type for it, or null when
     * there is no default org or no permitted book type.
     */
    private DynamicObject getDefaultBookType() {
        DynamicObject defaultArcOrg = this.getDefaultArcOrg();
        if (null != defaultArcOrg) {
            List<Object> currentGeneralList = Collections.singletonList(defaultArcOrg.get("id"));
            Set<Long> orgSet = this.getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            List<Long> bookTypeIds = BookTypeUtil.getPermBookTypeIds(orgSet, currentGeneralList, -1);
            if (bookTypeIds.size() > 0) {
                return QueryUtil.getDynamicObjectOrId("eafc_book_type", bookTypeIds.get(0));
            }
        }
        return null;
    }

    /**
     * Computes permitted org ids for every form id in EafcCollectConstant's entity map on the
     * first call and stores them Base64-serialized in the page cache; later calls on the same page
     * deserialize that stored copy instead of recomputing.
     */
    private Map<String, List<Long>> getOrgMap() {
        IPageCache pageCache = getView().getPageCache();
        String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long>> collectPermMap = null;
        if (StringUtil.isBlank(permCacheMapStr)) { // 缓存没有才计算
            collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect", EafcCollectConstant.getEntityMap().values().toArray(new String[0]), "47150e89000000ac");
            pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
        } else {
            // Callers use only the map's values, flattening each form's list into one set of org
            // ids.
            collectPermMap = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }
}
