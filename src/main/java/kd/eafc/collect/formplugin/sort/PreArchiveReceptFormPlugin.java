package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.dto.tree.TidyMenuSwitchCacheDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;
import kd.eafc.common.util.MetadataUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 归档接收 预归档预处理
 */
public class PreArchiveReceptFormPlugin extends AbstractTreeTabFormPlugin {
    private static Log logger = LogFactory.getLog(PreArchiveReceptFormPlugin.class);
    private static final String FILTER_CACHE_PREFIX = "CATEGORY_FILTER_CACHE_";

    /**
     * 自定义事件
     *
     * @param e the e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // 判断是否下级页面带上来filter
        if ("getSelectedId".equals(e.getEventName())) {
            // The child page's filter is copied before the base class handles the event, so the
            // cache holds it by the time the base logic runs.
            saveCurrentChildPageFilters();
        }
        super.customEvent(e);
    }

    // 保存当前子页面的筛选条件到页面缓存
    private void saveCurrentChildPageFilters() {
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        if (menuDto == null) {
            return;
        }
        String busNum = menuDto.getBusNum();
        // This key must be built the same way as in getCachePageId, from the business number and
        // the tab key, or the child view is not found.
        String pageKey = getChildPageKey(busNum, "eafc_tabpageap6");
        IFormView childView = PageUtils.getChildView(getView(), pageKey);
        if (childView != null) {
            // 读取子页面缓存的筛选条件
            String cachedFilter = childView.getPageCache()
                .get("filtercontainerap_cachedFilterValues");
            if (StringUtils.isNotBlank(cachedFilter)) {
                // 按业务编码缓存筛选条件
                getView().getPageCache().put(FILTER_CACHE_PREFIX + busNum, cachedFilter);
            }
        }
    }

    @Override
    protected void updateShowForm() {
        super.updateShowForm();
        TidyMenuTreeMenuDto currentMenuDto = getSelectMenuDto();
        String tabPageNum = "";
        Tab tabApControl = (Tab) this.getControl("eafc_tabap");
        List<Control> tabAps = tabApControl.getItems();
        List<String> hideTips = new ArrayList<>();
        List<String> showTips = new ArrayList<>();
        TidyMenuSwitchCacheDto cacheDto = new TidyMenuSwitchCacheDto();
        // 获取当前菜单项的tip列表
        List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();
        // 只保留 eafc_tabpageap6 对应的tip
        menuEnums.removeIf(item -> !item.getTabKey().equals("eafc_tabpageap6"));
        for (int i = 0; i < tabAps.size(); i++) {
            TabPage tabAp = (TabPage) tabAps.get(i);
            // Because menuEnums now holds only eafc_tabpageap6 entries, every other tab page goes
            // to hideTips.
            if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(tabAp.getKey()))) {
                showTips.add(tabAp.getKey());
            } else {
                hideTips.add(tabAp.getKey());
            }
        }
        // 设置 界面，不涉及到业务逻辑
        getView().setVisible(false, hideTips.toArray(new String[0]));
        getView().setVisible(true, showTips.toArray(new String[0]));
        // 检查缓存页面
        for (int i = 0; i < menuEnums.size(); i++) {
            TidyMenuTreeCategoryDto tipEnum = menuEnums.get(i);
            getCachePageId(tipEnum, currentMenuDto);
        }
        // 设置 tabcount
        applyUpdateTabCount();
        // 读取pagecache
        String prevTabKey = getView().getPageCache().get("PREV_TAB_KEY_CACHE");
        // 设置 激活当前
        if (!menuEnums.isEmpty()) {
            // The previously active tab is restored only if it is still among the remaining tips.
            // Otherwise the last tip is activated and remembered.
            if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(prevTabKey))) {
                tabApControl.activeTab(prevTabKey);
            } else {
                // 否则，选择 集合的最后一个
                TidyMenuTreeCategoryDto tidyTipEnum = menuEnums.get(menuEnums.size() - 1);
                tabApControl.activeTab(tidyTipEnum.getTabKey());
                getView().getPageCache().put("PREV_TAB_KEY_CACHE", tidyTipEnum.getTabKey());
            }
        }
    }

    /**
     * 构造菜单树
     *
     * @return the menu tree
     */
    protected List<TidyMenuTreeMenuDto> createMenuTree() {
        getCurrentBusinessMap();
        // 获取分类方案
        CategoryScheme categoryScheme = getCategorySchemeCache();
        DynamicObjectCollection categoryCollection = categoryScheme.getSortDynamicObjectCollection();
        List<TidyMenuTreeMenuDto> menuDtoList = new ArrayList<>();
        List<TidyMenuTreeMenuDto> tempList = new ArrayList<>();
        // PRE_ARCHIVE selects the pre-archive tip set. The same code is passed wherever a helper
        // is built in this class.
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"PRE_ARCHIVE"});

        for (int i = 0; i < categoryCollection.size(); i++) {
            DynamicObject categoryObj = categoryCollection.get(i);
            String pid = categoryObj.getString("pid");
            Long treeNodeIdPK = categoryObj.getLong("eafc_category.id");
            String categoryType = categoryObj.getString("eafc_category_type");
            String categoryCode = categoryObj.getString("eafc_category_code");

            // Codes in DETAIL_LIST never appear as menus, and neither do their descendants (see
            // the parent lookup below).
            if (EafcCollectConstant.DETAIL_LIST.contains(categoryCode)) {
                continue;
            }

            // 类别id
            String id = categoryObj.getString("id");
            // 聚合层级
            String columnNumber = categoryObj.getString("eafc_aggregation_level");
            // 是否分管
            String eafcIsManager = categoryObj.getString("eafc_is_manager");
            // 构造menu
            TidyMenuTreeMenuDto treeMenuDto = new TidyMenuTreeMenuDto(id, categoryCode);
            treeMenuDto.setBusType(categoryType);
            // 名称
            String title = StringUtil.isBlank(categoryObj.getString("eafc_category_description"))
                    ? categoryObj.getString("eafc_category.name") :
                    categoryObj.getString("eafc_category_description");
            treeMenuDto.setTitle(title);
            // 业务编码与业务id
            treeMenuDto.setBusNum(categoryObj.getString("eafc_category.number"));
            treeMenuDto.setBusId(categoryObj.getLong("eafc_category.id"));

            // 存在管理标准时，tip 未全部可见则跳过该分类
            ManagementStandard managementStandard = categoryScheme.getManagementStandard(treeMenuDto.getBusId());

            if (managementStandard != null) {
                managementStandard.getAggregLevel();
                List<TidyMenuTreeCategoryDto> tipEnums = helper.getPreArchiveEnumByBusNum(treeMenuDto.getBusNum());
                // allMatch is true on an empty list, so a category with no tips is kept.
                if (!tipEnums.stream().allMatch(item -> item.isVisible())) {
                    continue;
                }
            }
            tempList.add(treeMenuDto);

            // Parents are looked up only among menus already added to tempList. A child whose
            // parent comes later in the collection, or whose parent was skipped (a DETAIL_LIST
            // code or a hidden tip), is neither attached nor added as a root, so it never reaches
            // the tree.
            if (StringUtils.isNotBlank(pid) && !"0".equals(pid)) {
                tempList.stream()
                        .filter(item -> item.getId().equals(pid))
                        .findFirst()
                        .ifPresent(parent -> parent.addChild(treeMenuDto));
            } else {
                menuDtoList.add(treeMenuDto);
            }
        }
        // 递归 检测父类是否有异常
        dealMenuDtoList(helper, menuDtoList, null, 0);
        return menuDtoList;
    }

    protected void dealMenuDtoList(TidyMenuTreeCategoryHelper helper, List<TidyMenuTreeMenuDto> menuDtoList, TidyMenuTreeMenuDto parent, int death) {
        // Roots are passed with depth 0, so levels 0 through 5 are checked and anything deeper
        // gets no exception marker.
        if (death > 5) {
            return;
        }
        for (int i = 0; i < menuDtoList.size(); i++) {
            TidyMenuTreeMenuDto treeMenuDto = menuDtoList.get(i);
            Long busId = treeMenuDto.getBusId();
            String busNum = treeMenuDto.getBusNum();
            String busType = treeMenuDto.getBusType();
            if ("eafc_business_type".equals(busType)) {
                TidyMenuTreeCategoryDto tipEnum = helper.getPreArchiveEnumByTabKeyBusNum("eafc_tabpageap6", busNum);
                if (tipEnum == null) {
                    logger.error("未获取到三级类别，busNum={}", busNum);
                    // This continue also skips the recursion at the end of the loop body, so the
                    // children of this node get no exception marker either.
                    continue;
                }
                String entityId = EafcCollectConstant.getEntityMapByBusNum(tipEnum.getBusNum());
                if (StringUtil.isNotBlank(entityId)) {
                    // 判断是否有权限 获取权限类别
                    HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds(getView().getFormShowParameter().getAppId(), entityId,
                            "47150e89000000ac");
                    // 判断是否有权限
                    List<Long> hasPermOrgIds = permOrgResult.getHasPermOrgs();

                    MainEntityType tipType = MetadataUtil.getFormEntityType(tipEnum.getBillEntityId());
                    if (tipType == null) {
                        logger.error("未获取到表单实体，billEntityId={}", tipEnum.getBillEntityId());
                        // As above, continuing here leaves this node's whole subtree unchecked.
                        continue;
                    }
                    // 检查状态过滤
                    QFilter inspectFilter = new QFilter("eafc_inspect_status", "=", EafcBaseBillConstant.InspectStatus.VAR_0.getValue());
                    List<QFilter> filterList = new ArrayList<>();
                    filterList.add(inspectFilter);
                    // 有权限组织时按归档组织过滤
                    if (hasPermOrgIds != null && !hasPermOrgIds.isEmpty()) {
                        filterList.add(new QFilter("eafc_arcorg", "in", hasPermOrgIds));
                    }
                    // tip 自带的过滤条件
                    QFilter[] tab6Filter = tipEnum.getQfilter();
                    if (tab6Filter != null) {
                        // When this config is on, the tip's own eafc_data_stauts conditions are
                        // replaced by a single status VAR_12 condition, and its other conditions
                        // are kept. This applies only when the tip has a filter array at all.
                        if (ConfigHelper.getSysConfig("eafc_register_confirm")) {
                            filterList.add(new QFilter("eafc_data_stauts", "in", new String[]{EafcBaseBillConstant.DataStauts.VAR_12.getValue()}));
                            for (QFilter qf : tab6Filter) {
                                if (!"eafc_data_stauts".equals(qf.getProperty())) {
                                    filterList.add(qf);
                                }
                            }
                        } else {
                            for (QFilter qf : tab6Filter) {
                                filterList.add(qf);
                            }
                        }
                    }
                    QFilter[] allFilter = filterList.toArray(new QFilter[0]);
                    if (QueryServiceHelper.exists(tipType.getName(), allFilter)) {
                        // 设置角标 tip 异常
                        treeMenuDto.setTipTitle(ResManager.loadKDString("异常", "PreArchiveReceptFormPlugin_0", "eafc-collect", new Object[0]));
                        treeMenuDto.setTipColor("#FF991D");
                        treeMenuDto.setTipBackgroup("#F6EBDF");
                        // Only the direct parent is marked. A grandparent shows the marker only if
                        // its own query also finds records.
                        if (parent != null) {
                            // 设置 父类角标
                            parent.setTipTitle(ResManager.loadKDString("异常", "PreArchiveReceptFormPlugin_0", "eafc-collect", new Object[0]));
                            parent.setTipColor("#FF991D");
                            parent.setTipBackgroup("#F6EBDF");
                        }
                    }
                }
            }

            // 如果有子节点，递归处理
            List<TidyMenuTreeMenuDto> children = treeMenuDto.getChildren();
            if (children != null && !children.isEmpty()) {
                dealMenuDtoList(helper, children, treeMenuDto, death + 1);
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void onCountDownEnd(CountDownEvent evt) {

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        super.tabSelected(evt);
    }

    /**
     * 获取当前选中菜单
     *
     * @return the current select menu enum
     */
    public List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum() {
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        if (menuDto == null) {
            return new ArrayList<>();
        }
        // At most 10 keys are fetched, but only the first is used. When the number matches
        // nothing, an empty list is returned.
        List<Object> busIds = QueryServiceHelper.queryPrimaryKeys("eafc_business_type",
                new QFilter("number", "=", menuDto.getBusNum()).toArray(),
                null,
                10);

        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"PRE_ARCHIVE"});
        CategoryScheme categoryScheme = cateHelper.defaultScheme();
        if (busIds != null && !busIds.isEmpty()) {
            ManagementStandard manaStand = categoryScheme.getManagementStandard((Long) busIds.get(0));
            if (manaStand != null) {
                manaStand.getAggregLevel();
            }
            return helper.getPreArchiveEnumByBusNum(menuDto.getBusNum());
        }
        return new ArrayList<>();
    }

    /**
     * 过滤tab
     * 通过添加过滤，过滤选中tab
     *
     * @return the current tabs by menu
     */
    protected List<TabPage> getCurrentTabsByMenu() {
        Tab tabApControl = (Tab) this.getControl("eafc_tabap");
        List<TidyMenuTreeCategoryDto> enumByTabKeyStanType = getCurrentSelectMenuEnum();
        List<Control> tabAps = tabApControl.getItems();
        return tabAps.stream()
                .filter(item -> enumByTabKeyStanType.stream().anyMatch(enumItem -> enumItem.getTabKey().equals(item.getKey())))
                .map(item -> (TabPage) item)
                .collect(Collectors.toList());
    }

    public String getCachePageId(TidyMenuTreeCategoryDto tipEnum, TidyMenuTreeMenuDto currentMenuDto) {
        String pageKey = getChildPageKey(tipEnum.getBusNum(), tipEnum.getTabKey());
        String pageId = PageUtils.getChildPageIdCacheIfExist(getView(), pageKey);
        // 菜单名称
        String menuTitle = currentMenuDto.getTitle();
        tipEnum.getTabKey();
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper(new String[]{"PRE_ARCHIVE"});
        if (StringUtils.isBlank(pageId)) {
            // 页面id 为空，缓存页面
            ListShowParameter lsp = new ListShowParameter();
            lsp.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
            StyleCss css = new StyleCss();
            css.setMarginLeft("-10px");
            css.setMarginRight("-10px");
            lsp.getOpenStyle().getConfig();
            lsp.getOpenStyle().setInlineStyleCss(css);
            lsp.getOpenStyle().setShowType(ShowType.InContainer);
            lsp.setFormId("bos_list");
            lsp.setShowTitle(false);
            lsp.setShowQuickFilter(false);
            lsp.setLookUp(false);
            String busNum = tipEnum.getBusNum();
            String tipNum = tipEnum.getTabKey();
            Map<String, Object> params = new HashMap<>();
            params.put("FILTER_UNIQUE_ID_CACHE", tipEnum.getName());
            params.put("CUS_TYPE", BillTypeEnum.VoucherTidyDyForm.getName());
            // 检查是否有保存的筛选条件
            String cachedFilter = getView().getPageCache().get(FILTER_CACHE_PREFIX + busNum);
            if (StringUtils.isNotBlank(cachedFilter)) {
                params.put("filter", cachedFilter);
            }
            // 获取表单
            TidyMenuTreeCategoryDto tidyTipEnum = helper.getPreArchiveEnumByTabKeyBusNum(tipNum, busNum);
            String billEntityId = tidyTipEnum.getBillEntityId();
            lsp.setBillFormId(billEntityId);
            lsp.setCaption(menuTitle + ResManager.loadKDString("列表", "PreArchiveReceptFormPlugin_1", "eafc-collect", new Object[0]));
            lsp.setCustomParams(params);
            // The target key is the tab key, so the list is rendered inside that tab page's
            // container.
            lsp.getOpenStyle().setTargetKey(tipNum);
            getView().showForm(lsp);
            // The page id is cached right after showing, so the next updateShowForm reuses this
            // page instead of opening another one.
            PageUtils.putChildPageIdCache(getView(), lsp.getPageId(), pageKey);
        }
        // This returns the id found before any page was created, so it is blank when a new page
        // has just been opened.
        return pageId;
    }

    protected String getTabNameByKey(String tipNum) {
        String exp = "";
        // TAB_PAGEAP3 and TAB_PAGEAP5 share the same label resource.
        if (TAB_PAGEAP1.equals(tipNum)) {
            exp = ResManager.loadKDString("预处理(%s)", "PreArchiveReceptFormPlugin_2", "eafc-collect", new Object[0]);
        } else if (TAB_PAGEAP2.equals(tipNum)) {
            exp = ResManager.loadKDString("预归档(%s)", "PreArchiveReceptFormPlugin_3", "eafc-collect", new Object[0]);
        } else if (TAB_PAGEAP3.equals(tipNum)) {
            exp = ResManager.loadKDString("已归档(%s)", "PreArchiveReceptFormPlugin_4", "eafc-collect", new Object[0]);
        } else if (TAB_PAGEAP4.equals(tipNum)) {
            exp = ResManager.loadKDString("待归档(%s)", "PreArchiveReceptFormPlugin_5", "eafc-collect", new Object[0]);
        } else if (TAB_PAGEAP5.equals(tipNum)) {
            exp = ResManager.loadKDString("已归档(%s)", "PreArchiveReceptFormPlugin_4", "eafc-collect", new Object[0]);
        } else if (TAB_PAGEAP6.equals(tipNum)) {
            exp = ResManager.loadKDString("新预归档(%s)", "PreArchiveReceptFormPlugin_6", "eafc-collect", new Object[0]);
        }

        return exp;
    }
}
