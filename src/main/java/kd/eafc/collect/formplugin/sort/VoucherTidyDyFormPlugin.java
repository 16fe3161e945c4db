/*
 * Builds a navigation tree of archive categories and, for the selected node, shows only the tab
 * pages configured for its business type and aggregation level, embedding a list or report into
 * each tab. createMenuTree supplies the tree nodes. On refresh, updateShowForm asks
 * getCurrentSelectMenuEnum which tabs apply, calls getCachePageId to open each tab's child page
 * once and remember its page id, then reactivates the previously chosen tab. On the
 * "getSelectedId" event, filter values entered in the child lists are copied into the parent page
 * cache. They are passed back as the "filter" parameter when that child list is opened again.
 */
package kd.eafc.collect.formplugin.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.TidyMenuSwitchCacheDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.enums.BillTypeEnum;
import kd.eafc.common.helper.TidyMenuTreeCategoryHelper;
import kd.eafc.common.plugin.treetab.AbstractTreeTabFormPlugin;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @Description:本系统的管理资源树及归档的主插件
*/
public class VoucherTidyDyFormPlugin extends AbstractTreeTabFormPlugin {

    /**
     * Prefix for parent page cache keys that hold a child list's saved filter; the full key is
     * this prefix plus the child page key built from business number and tab key.
     */
    private static final String FILTER_CACHE_PREFIX = "CATEGORY_FILTER_CACHE_";

    @Override
    public void customEvent(CustomEventArgs e) {
        // The filters are saved before super.customEvent runs, so they are read from the child
        // views before the superclass handles the event.
        if ("getSelectedId".equals(e.getEventName())) {
            saveCurrentChildPageFilters();
        }
        super.customEvent(e);
    }

    /**
     * Copies each current tab's cached filter values from its child view into the parent page
     * cache. Nothing happens when no menu is selected, and tabs whose child view is missing or
     * whose cache value is blank are skipped. Skipping blanks keeps any filter saved earlier under
     * that key.
     */
    private void saveCurrentChildPageFilters() {
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        if (menuDto == null) return;

        String busNum = menuDto.getBusNum();
        List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();

        for (TidyMenuTreeCategoryDto tipEnum : menuEnums) {
            // The key is built the same way getCachePageId builds it, which is what lets
            // getCachePageId find this saved filter when it reopens the list.
            String pageKey = getChildPageKey(busNum, tipEnum.getTabKey());
            IFormView childView = PageUtils.getChildView(getView(), pageKey);
            if (childView != null) {
                String cachedFilter = childView.getPageCache().get("filtercontainerap_cachedFilterValues");
                if (StringUtils.isNotBlank(cachedFilter)) {
                    getView().getPageCache().put(FILTER_CACHE_PREFIX + pageKey, cachedFilter);
                }
            }
        }
    }

    @Override
    protected void updateShowForm() {
        // Tab visibility, child pages and the active tab are set only after the superclass has
        // refreshed the form.
        super.updateShowForm();

        TidyMenuTreeMenuDto currentMenuDto = getSelectMenuDto();
        String tabPageNum = "";

        // 根据选中的菜单,动态显隐页签
        Tab tabApControl = this.getControl("eafc_tabap");
        List<Control> tabAps = tabApControl.getItems();
        List<String> hideTips = new ArrayList<>();
        List<String> showTips = new ArrayList<>();
        TidyMenuSwitchCacheDto tidyMenuSwitchCacheDto = new TidyMenuSwitchCacheDto();
        List<TidyMenuTreeCategoryDto> menuEnums = getCurrentSelectMenuEnum();
        // Each item of the eafc_tabap container is cast to TabPage. A page is shown when its key
        // matches a tab key of the selected menu, otherwise hidden; with no menu selected, every
        // page is hidden.
        for (int i = 0; i < tabAps.size(); i++) {
            TabPage tabAp = (TabPage) tabAps.get(i);
            if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(tabAp.getKey()))) {
                showTips.add(tabAp.getKey());
            } else {
                hideTips.add(tabAp.getKey());
            }
        }
        this.getView().setVisible(false, hideTips.toArray(new String[0]));
        this.getView().setVisible(true, showTips.toArray(new String[0]));
        // 更新列表和树节点信息
        for (int i = 0; i < menuEnums.size(); i++) {
            TidyMenuTreeCategoryDto tipEnum = menuEnums.get(i);
            // Called for its side effect: when no page id is cached for this tab, a list or report
            // is opened into it and its id is cached, so later refreshes reuse the open page.
            String pageId = this.getCachePageId(tipEnum, currentMenuDto);
        }
        this.applyUpdateTabCount();
        // 激活上次选中的页签,不存在时激活第一个页签
        String prevTabKey = this.getView().getPageCache().get("PREV_TAB_KEY_CACHE");
        // With no tabs, nothing is activated. Otherwise the cached previous tab is kept if it
        // still belongs to this menu. If not, the first tab is activated and recorded, e.g.
        // switching from a node whose tab was the archived page to one without it lands on that
        // node's first tab.
        if (!menuEnums.isEmpty()) {
            if (menuEnums.stream().anyMatch(item -> item.getTabKey().equals(prevTabKey))) {
                tabApControl.activeTab(prevTabKey);
            } else {
                TidyMenuTreeCategoryDto tidyTipEnum = menuEnums.get(0);
                tabApControl.activeTab(tidyTipEnum.getTabKey());
                this.getView().getPageCache().put("PREV_TAB_KEY_CACHE", tidyTipEnum.getTabKey());
            }
        }
    }

    /**
     * @description: 获取当前页签,根据业务类型和标准类型
     * @return: List<TabPage>
     */
    protected List<TabPage> getCurrentTabsByMenu() {
        // Keeps the tab controls in container order, filtered to those whose key matches one of
        // the selected menu's tab entries.
        Tab tabApControl = this.getControl("eafc_tabap");

        List<TidyMenuTreeCategoryDto> enumByTabKeyStanType = getCurrentSelectMenuEnum();

        List<Control> tabAps = tabApControl.getItems();
        return tabAps.stream().filter(item -> enumByTabKeyStanType.stream()
                .anyMatch(enumItem -> enumItem.getTabKey().equals(item.getKey())))
                .map(item -> (TabPage) item).collect(Collectors.toList());
    }


    /**
     * 获取当前选中的菜单关联的页签
     *
     * @return
     */
    public List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum() {
        // Returns an empty list when no menu is selected, when no business type has the menu's
        // number, or when the default scheme has no management standard for it. Up to 10 matching
        // ids are read, but only the first one is used. Its aggregation level, together with the
        // business number, selects the tab entries.
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper("TIDY_MENU");
        TidyMenuTreeMenuDto menuDto = getSelectMenuDto();
        // 开始动态加载页签
        if (menuDto == null) {
            return new ArrayList<>();
        }
        List<Object> busIds = QueryServiceHelper.queryPrimaryKeys("eafc_business_type",
                new QFilter("number", "=", menuDto.getBusNum()).toArray(),null, 10);

        CategoryManagerHelper cateHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = cateHelper.defaultScheme();
        if (busIds != null && !busIds.isEmpty()) {
            ManagementStandard manaStand = categoryScheme.getManagementStandard((Long) busIds.get(0));
            if (manaStand == null) {
                return new ArrayList<>();
            }
            Integer aggregLevel = manaStand.getAggregLevel();
            return helper.getTidyMenuTreeTipEnumByTabKeyStanType(menuDto
                    .getBusNum(), aggregLevel);
        }
        return new ArrayList<>();
    }


    /**
     * @Description 获取pageId，有缓存从缓存中取，没缓存就生成新的id
     * @param tipEnum
     * @param currentMenuDto
     * @return pageId
     */
    public String getCachePageId(TidyMenuTreeCategoryDto tipEnum, TidyMenuTreeMenuDto currentMenuDto) {
        // Opens the child page for one tab if none is cached, and returns the cached page id. The
        // page key combines the tab entry's business number and tab key, so each business and tab
        // pair gets its own embedded page.
        String pageKey = getChildPageKey(tipEnum.getBusNum(), tipEnum.getTabKey());
        String pageId = PageUtils.getChildPageIdCacheIfExist(this.getView(), pageKey);

        String menuTitle = currentMenuDto.getTitle();
        String tabKey = tipEnum.getTabKey();

        boolean isReport = tipEnum.isReport();
        // Caption prefix: TAB_PAGEAP2 and TAB_PAGEAP3 have their own texts, and any other tab key
        // gets the first text. The caption is this prefix, a hyphen, then the menu title.
        String typeStr = ResManager.loadKDString("组卷文件", "VoucherTidyDyFormPlugin_0", "eafc-collect");
        if (TAB_PAGEAP2.equals(tabKey)) {
            typeStr = ResManager.loadKDString("组卷案卷", "VoucherTidyDyFormPlugin_1", "eafc-collect");
        } else if (TAB_PAGEAP3.equals(tabKey)) {
            typeStr = ResManager.loadKDString("归档案卷", "VoucherTidyDyFormPlugin_2", "eafc-collect");
        }
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper("TIDY_MENU");

        if (StringUtils.isBlank(pageId)) {
            if (!isReport) {
                ListShowParameter listShowParam = new ListShowParameter();
                listShowParam.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
                StyleCss css = new StyleCss();
                // The embedded page is widened by 10px on each side through negative margins.
                css.setMarginLeft("-10px");
                css.setMarginRight("-10px");
                listShowParam.getOpenStyle().setInlineStyleCss(css);
                // Shown inside the container whose key equals the tab key (setTargetKey below), so
                // the list fills its own tab page.
                listShowParam.getOpenStyle().setShowType(ShowType.InContainer);
                listShowParam.setFormId("bos_list");
                listShowParam.setShowTitle(false);
                listShowParam.setShowQuickFilter(false);
                listShowParam.setLookUp(false);
                String busNum = tipEnum.getBusNum();
                String tipNum = tipEnum.getTabKey();
                Map<String, Object> params = new HashMap<>();
                // These custom parameters tell the embedded list which tab entry, form type and
                // business number it serves.
                params.put("FILTER_UNIQUE_ID_CACHE", tipEnum.getName());
                params.put("CUS_TYPE", BillTypeEnum.VoucherTidyDyForm.getName());
                params.put("CUS_TYPE_BUSINESS_NUM", busNum);

                // Restores a filter saved by saveCurrentChildPageFilters under the same page key;
                // only lists get it, not reports.
                String cachedFilter = getView().getPageCache().get(FILTER_CACHE_PREFIX + pageKey);
                if (StringUtils.isNotBlank(cachedFilter)) {
                    params.put("filter", cachedFilter);
                }

                // The entry is looked up again by tab key and business number to get the bill
                // entity that the list displays.
                TidyMenuTreeCategoryDto tidyTipEnum = helper.getTidyMenuTreeTipEnumByTabKeyBusNum(tipNum, busNum);
                String billEntityId = tidyTipEnum.getBillEntityId();
                listShowParam.setBillFormId(billEntityId);
                listShowParam.setCaption(typeStr + "-" + menuTitle);
                listShowParam.setCustomParams(params);
                listShowParam.getOpenStyle().setTargetKey(tipNum);
                this.getView().showForm(listShowParam);
                // The new page id is cached under the page key only after showForm, so the next
                // refresh finds it and does not open a second page.
                PageUtils.putChildPageIdCache(this.getView(), listShowParam.getPageId(), pageKey);
            } else {
                // 报表
                String busNum = tipEnum.getBusNum();
                String tipNum = tipEnum.getTabKey();
                TidyMenuTreeCategoryDto tidyTipEnum = helper.getTidyMenuTreeTipEnumByTabKeyBusNum(tipNum, busNum);
                String billEntityId = tidyTipEnum.getBillEntityId();
                ReportShowParameter reportShowParam = new ReportShowParameter();
                reportShowParam.setCloseCallBack(new CloseCallBack(this, "Tab_Call_Back_KEY"));
                StyleCss css = new StyleCss();
                css.setMarginLeft("-10px");
                css.setMarginRight("-10px");
                reportShowParam.getOpenStyle().setInlineStyleCss(css);
                reportShowParam.getOpenStyle().setShowType(ShowType.InContainer);
                // Unlike the list branch, the report's form id is the bill entity id itself, and
                // no saved filter is passed.
                reportShowParam.setFormId(billEntityId);
                reportShowParam.setShowTitle(false);
                Map<String, Object> params = new HashMap<>();
                params.put("FILTER_UNIQUE_ID_CACHE", tipEnum.getName());
                params.put("CUS_TYPE", BillTypeEnum.VoucherTidyDyForm.getName());
                params.put("CUS_TYPE_BUSINESS_NUM", busNum);
                reportShowParam.setCaption(typeStr + "-" + menuTitle);
                reportShowParam.setCustomParams(params);
                reportShowParam.getOpenStyle().setTargetKey(tipNum);
                this.getView().showForm(reportShowParam);
                PageUtils.putChildPageIdCache(this.getView(), reportShowParam.getPageId(), pageKey);
            }
        }
        return pageId;
    }

    /**
     * Returns a label pattern with a %s slot, presumably for the tab's count; unknown keys give an
     * empty string. TAB_PAGEAP4 and TAB_PAGEAP5 reuse the resource keys of TAB_PAGEAP2 and
     * TAB_PAGEAP3, so they get the same labels.
     */
    protected String getTabNameByKey(String tipNum) {
        String tabName = "";

        if (TAB_PAGEAP1.equals(tipNum)) {
            tabName = ResManager.loadKDString("待组卷(%s)", "VoucherTidyDyFormPlugin_3", "eafc-collect");
        } else if (TAB_PAGEAP2.equals(tipNum)) {
            tabName = ResManager.loadKDString("待归档(%s)", "VoucherTidyDyFormPlugin_4", "eafc-collect");
        } else if (TAB_PAGEAP3.equals(tipNum)) {
            tabName = ResManager.loadKDString("已归档(%s)", "VoucherTidyDyFormPlugin_5", "eafc-collect");
        } else if (TAB_PAGEAP4.equals(tipNum)) {
            tabName = ResManager.loadKDString("待归档(%s)", "VoucherTidyDyFormPlugin_4", "eafc-collect");
        } else if (TAB_PAGEAP5.equals(tipNum)) {
            tabName = ResManager.loadKDString("已归档(%s)", "VoucherTidyDyFormPlugin_5", "eafc-collect");
        }
        return tabName;
    }

    /**
     * @Description 具体导航树业务相关配置
     * @return
     */
    protected List<TidyMenuTreeMenuDto> createMenuTree() {
        // Turns the cached category scheme's sorted rows into root menu nodes with children
        // attached.
        TidyMenuTreeCategoryHelper helper = new TidyMenuTreeCategoryHelper("TIDY_MENU");

        // Its return value is not used here.
        getCurrentBusinessMap();
        CategoryScheme categoryScheme = getCategorySchemeCache();

        DynamicObjectCollection categoryCollection = categoryScheme.getSortDynamicObjectCollection();
        List<TidyMenuTreeMenuDto> menuDtoList = new ArrayList<>();
        List<TidyMenuTreeMenuDto> tempList = new ArrayList<>();
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        // 凭证及其关联业务的编码
        BusinessTypeDto pzBusDto = businessConfig.getBusinessObjByBusNum("PZ");
        // Business numbers hidden unless separately configured: the voucher type's related
        // numbers, when the voucher type exists, plus FP, HD and DY.
        List<String> pzRelationBusNums = new ArrayList<>();
        if(pzBusDto != null){
            pzRelationBusNums.addAll(pzBusDto.getRelationBusNums());
        }
        pzRelationBusNums.addAll(Arrays.asList("FP", "HD", "DY"));


        for (int i = 0; i < categoryCollection.size(); i++) {
            DynamicObject categoryObj = categoryCollection.get(i);

            String pid = categoryObj.getString("pid");
            Long categoryId = categoryObj.getLong("eafc_category.id");
            String categoryType = categoryObj.getString("eafc_category_type");
            String categoryCode = categoryObj.getString("eafc_category_code");
            boolean isSeparate = categoryObj.getBoolean("eafc_isseparate");
            String id = categoryObj.getString("id");
            // 明细类别不生成菜单节点
            if (EafcCollectConstant.DETAIL_LIST.contains(categoryCode)) continue;
            TidyMenuTreeMenuDto treeMenuDto = new TidyMenuTreeMenuDto(id,categoryCode);

            boolean isseparate = false;
            int aggreLevel = 0;
            // Only business type rows get a badge: aggregation level 1 gets a blue "卷" badge,
            // level 2 a green "件" badge. Other levels, or a missing standard, leave the badge
            // unset.
            if ("eafc_business_type".equals(categoryType)) {
                ManagementStandard managementStandard = categoryScheme.getManagementStandard(categoryId);
                if (managementStandard != null) {
                    aggreLevel = managementStandard.getAggregLevel();
                    isseparate = managementStandard.getIsseparate();
                    if (1 == aggreLevel) {
                        treeMenuDto.setTipTitle(ResManager.loadKDString("卷", "VoucherTidyDyFormPlugin_6", "eafc-collect"));
                        treeMenuDto.setTipColor("#5381f3");
                    } else if (2 == aggreLevel) {
                        treeMenuDto.setTipTitle(ResManager.loadKDString("件", "VoucherTidyDyFormPlugin_7", "eafc-collect"));
                        treeMenuDto.setTipColor("#32b279");
                    }
                }
            }
            treeMenuDto.setBusType(categoryType);

            // Title falls back to the category name when the description is blank.
            String title = StringUtil.isBlank(categoryObj.getString("eafc_category_description")) ? categoryObj.getString("eafc_category.name") : categoryObj.getString("eafc_category_description");
            treeMenuDto.setTitle(title);

            treeMenuDto.setBusNum(categoryObj.getString("eafc_category.number"));
            treeMenuDto.setBusId(categoryObj.getLong("eafc_category.id"));

            // 凭证关联业务只有配置了单独节点才显示
            if(pzRelationBusNums.contains(treeMenuDto.getBusNum()) && !isSeparate){
                continue;
            }
            // 查询动态配置的页签
            ManagementStandard managementStandard = categoryScheme.getManagementStandard(treeMenuDto.getBusId());
            // A node is dropped when any of its configured tabs is invisible. allMatch on an empty
            // list is true, so a business with no tab entries is kept.
            if (managementStandard != null) {
                Integer stanType = managementStandard.getAggregLevel();
                List<TidyMenuTreeCategoryDto> tipEnums = helper.getTidyMenuTreeTipEnumByTabKeyStanType(treeMenuDto.getBusNum(), stanType);
                if (!tipEnums.stream().allMatch(item -> item.isVisible())) {
                    continue;
                }
            }

            // Every kept node goes into tempList first, so only nodes processed earlier can serve
            // as parents. A child row that comes before its parent in sort order, or whose parent
            // was skipped, is attached nowhere and does not appear in the tree. A blank pid or "0"
            // makes the node a root.
            tempList.add(treeMenuDto);
            if (StringUtils.isNotBlank(pid) && !"0".equals(pid)) {
                tempList.stream().filter(item -> item.getId().equals(pid)).findFirst().ifPresent(parent -> parent.addChild(treeMenuDto));
            } else {
                menuDtoList.add(treeMenuDto);
            }
        }

        return menuDtoList;
    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Tab selection is handled by the superclass alone.
        super.tabSelected(evt);

    }
}
