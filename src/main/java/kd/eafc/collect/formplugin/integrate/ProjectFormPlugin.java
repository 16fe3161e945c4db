/*
 * Backs the form for one integrated archiving scheme. It limits the org and book type lookups to
 * what the user may access, and blocks saving until the scheme passes its checks. It also keeps
 * the control strategy choices in step with the execution type. registerListener hooks the toolbar
 * and both lookups to this plugin. afterBindData and propertyChanged both rebuild the strategy
 * combo through setCtrlStrategyCombo. Both lookups read permitted org ids through getOrgMap, which
 * fills the page cache on its first call. An org must be chosen before the book type lookup will
 * open.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @desc , 集成归档方案表单插件
 */
public class ProjectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    /**
     * Page cache key for the Base64-serialized permission map built in getOrgMap;
     * ProjectListPlugin uses the same key text.
     */
    private static final String CACHE_PERM_ORGIDS = "CACHE_PERM_ORGIDS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = getControl("tbmain");
        toolbar.addItemClickListener(this);

        BasedataEdit orgEdit = getControl("eafc_arcorg");
        orgEdit.addBeforeF7SelectListener(this);

        BasedataEdit bookTypeEdit = getControl("eafc_book_type");
        bookTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        // The cast assumes the operation source is always a FormOperate; only the "save" key is
        // checked here.
        FormOperate opt = (FormOperate) args.getSource();
        String operateKey = opt.getOperateKey();
        if ("save".equals(operateKey)) {
            // -- 方案保存校验
            // 1. 控制策略为按组织分配，则必须分配组织
            String ctrlStrategy = (String) getModel().getValue("fpy_ctrlstrategy");
            // Rows whose org cell is empty do not count. For example, two rows that both have no
            // org give a count of 0, so the save is cancelled.
            if (StringUtil.equals(ctrlStrategy, "2")) {
                DynamicObjectCollection entryentityOrg = getModel().getEntryEntity("eafc_entryentity_org");
                if (entryentityOrg.isEmpty() || entryentityOrg.stream().filter(org -> org.get("eafc_arcorg") != null).count() == 0) {
                    getView().showErrorNotification("请分配组织");
                    // Cancelling does not stop the method, so the later checks still run, and one
                    // save can raise several notifications.
                    args.setCancel(true);
                }
            }

            // 2. 归档执行方式为周期执行时，必须填写归档期间。
            String executeType = (String) getModel().getValue("eafc_execute_type");
            // A null period and a blank string both count as missing, but only when the execution
            // type is "1".
            if (StringUtil.equals(executeType, "1") && (getModel().getValue("eafc_period") == null || StringUtil.isBlank(getModel().getValue("eafc_period") + ""))) {
                getView().showErrorNotification(ResManager.loadKDString("请选择归档期间", "ProjectFormPlugin_0", "eafc-collect", new Object[0]));
                args.setCancel(true);
            }
            
            // 3. 方案中，不允许添加相同的归档内容
            // 归档内容不能为空
            DynamicObjectCollection entryentityContent = getModel().getEntryEntity("eafc_entryentity_content");
            if (entryentityContent.isEmpty() || entryentityContent.stream().filter(content -> content.get("eafc_content") != null).count() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择归档内容", "ProjectFormPlugin_2", "eafc-collect", new Object[0]));
                args.setCancel(true);
            }
            
            // 校验是否存在相同的归档内容
            Set<Object> seenContentIds = new HashSet<>();
            List<String> duplicateContentNames = new ArrayList<>();
            for (DynamicObject contentRow : entryentityContent) {
                DynamicObject content = (DynamicObject) contentRow.get("eafc_content");
                // Empty content rows are skipped here, since an all-empty entry was already
                // reported by the check above.
                if (content == null) {
                    continue;
                }
                
                if (!seenContentIds.add(content.getPkValue())) {
                    String contentName = content.getString("name");
                    if (!duplicateContentNames.contains(contentName)) {
                        duplicateContentNames.add(contentName);
                    }
                }
            }
            
            if (!duplicateContentNames.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("归档内容存在重复：", "ProjectFormPlugin_3", "eafc-collect", new Object[0]) + String.join("、", duplicateContentNames));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        // 控制仅可选集成归档用户有权限的全部组织
        if ("eafc_arcorg".equals(key)) {
            FormShowParameter showParameter = evt.getFormShowParameter();
            showParameter.setHasRight(true);
            // Permission lists from all entities are merged into one id set; when it is empty the
            // org F7 offers no org.
            Set<Long> orgSet = getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            evt.getCustomQFilters().add(new QFilter("id", "in", orgSet));
        }
        // 控制仅可选当前用户有权限的账套
        else if ("eafc_book_type".equals(key)) {
            // The book type list depends on the chosen org, so the lookup is cancelled with a tip
            // until an org is set.
            DynamicObject org = (DynamicObject)getModel().getValue("eafc_arcorg");
            if (org == null) {
                getView().showTipNotification("请选择组织");
                evt.setCancel(true);
                return;
            }
            Set<Long> orgSet = getOrgMap().values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // Passes the union of all permitted org ids together with the single selected org id.
            // Only the returned book type ids can be picked.
            List<Long> bookTypeIds = BookTypeUtil.getPermBookTypeIds(orgSet, Collections.singletonList(org.getPkValue()), -1);
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String key = e.getProperty().getName();// 当前变化字段
        // 执行方式
        if (StringUtil.equals(key, "eafc_execute_type")) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change entry is read, and its new value decides both the combo
            // options and the strategy.
            Object newValue = changeData[0].getNewValue();
            setCtrlStrategyCombo(newValue);

            // Execution type "1" forces strategy "2" (by org); any other value sets "1" (global
            // share). The combo is rebuilt first, so the value set here is one of its options:
            // type "2" offers both, type "1" offers only "2".
            getModel().setValue("fpy_ctrlstrategy", "1".equals(newValue) ? "2" : "1");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds the combo from the stored execution type, so a loaded scheme shows only the
        // options that type allows. A strategy of "2" is written only when the field is null, so a
        // stored choice is kept.
        setCtrlStrategyCombo(getModel().getValue("eafc_execute_type"));
        Object ctrlStrategy = getModel().getValue("fpy_ctrlstrategy");
        if(ctrlStrategy == null){
            getModel().setValue("fpy_ctrlstrategy", "2");// 默认选中按组织分配
        }
    }

    /**
     * Option "1" is added only when executeType equals the string "2". Null or any other value
     * leaves "2" as the only option.
     */
    private void setCtrlStrategyCombo(Object executeType) {
        ComboEdit ce = getControl("fpy_ctrlstrategy");
        List<ComboItem> cbItems = new ArrayList<>();
        // 执行方式为立即执行时，才能选择“全局共享”
        if("2".equals(executeType)){
            cbItems.add(new ComboItem(new LocaleString("全局共享"), "1"));
        }
        cbItems.add(new ComboItem(new LocaleString("按组织分配"), "2"));
        ce.setComboItems(cbItems);
    }

    /**
     * 获取归档管理的集成归档权限与组织映射
     */
    private Map<String, List<Long>> getOrgMap(){
        // The first call on a page queries permissions and stores them; later calls deserialize
        // the stored string instead of querying again.
        IPageCache pageCache = getView().getPageCache();
        String permCacheMapStr = pageCache.get(CACHE_PERM_ORGIDS);
        Map<String, List<Long>> collectPermMap = null;

        // A missing or blank cache entry counts as "not loaded yet".
        if(StringUtil.isBlank(permCacheMapStr)){
            collectPermMap = PageUtils.getPermOrgIdByFormIds("ecollect", EafcCollectConstant.getEntityMap().values().toArray(new String[]{}),
               "47150e89000000ac");
            pageCache.put(CACHE_PERM_ORGIDS, SerializationUtils.serializeToBase64(collectPermMap));
        }
        else {
            // Unchecked cast that relies on the cached string being the map serialized above.
            collectPermMap = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(permCacheMapStr);
        }
        return collectPermMap;
    }

}
