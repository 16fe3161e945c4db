/*
 * Base class for pages with a menu tree on the left and tabs on the right; each tab shows a list
 * or report, and its title carries a row count. All state lives in the page cache. afterBindData
 * builds the tree, stores it as JSON and sends it to the custom control with the remembered
 * selection. The control's getSelectedId event stores or clears the selected menu id, and a tab
 * switch stores the tab key and recounts. updateShowForm hides every tab while no menu is selected
 * and is the hook that subclasses extend to show tabs.
 */
package kd.eafc.common.plugin.treetab;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;

/**
 * 左树右页签表单插件基类：左侧菜单树（自定义控件）由子类构造，点击菜单后按菜单显示页签，每个页签内嵌一个列表或报表，
 * 页签标题带该页签的数据条数。
 */
public abstract class AbstractTreeTabFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    public static final String TAB_PAGEAP1 = "eafc_tabpageap1";
    public static final String TAB_PAGEAP2 = "eafc_tabpageap2";
    public static final String TAB_PAGEAP3 = "eafc_tabpageap3";
    public static final String TAB_PAGEAP4 = "eafc_tabpageap4";
    public static final String TAB_PAGEAP5 = "eafc_tabpageap5";
    public static final String TAB_PAGEAP6 = "eafc_tabpageap6";

    /** 页签控件 */
    protected static final String TAB_AP = "eafc_tabap";
    /** 菜单树（自定义控件） */
    protected static final String MENU_TREE_KEY = "eafc_customcontrolap";
    /** 菜单树点击菜单时发出的事件，参数为菜单 id */
    protected static final String EVENT_SELECT_MENU = "getSelectedId";
    /** 上次选中的页签 */
    protected static final String PREV_TAB_KEY_CACHE = "PREV_TAB_KEY_CACHE";

    /**
     * Page cache keys for the serialized menu tree, the selected menu id and the serialized
     * default category scheme; the cache holds strings, hence the JSON and Base64 forms.
     */
    private static final String MENU_TREE_CACHE = "TREE_TAB_MENU_TREE_CACHE";
    private static final String SELECT_MENU_CACHE = "TREE_TAB_SELECT_MENU_CACHE";
    private static final String CATEGORY_SCHEME_CACHE = "TREE_TAB_CATEGORY_SCHEME_CACHE";
    /** 权限项：查看 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 构造菜单树
     */
    protected abstract List<TidyMenuTreeMenuDto> createMenuTree();

    /**
     * 当前选中菜单的页签
     */
    public abstract List<TidyMenuTreeCategoryDto> getCurrentSelectMenuEnum();

    /**
     * 页签标题，%s 处为数据条数
     */
    protected abstract String getTabNameByKey(String tabKey);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB_AP);
        if (tab != null) {
            // A layout without the eafc_tabap control simply gets no tab-switch handling.
            tab.addTabSelectListener(this);
        }
    }

    /**
     * 构造菜单树并发送给菜单控件，未选中菜单前不显示任何页签
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<TidyMenuTreeMenuDto> menuTree = createMenuTree();
        // The tree is cached before the control is fed, since getSelectMenuDto later re-reads this
        // JSON to resolve a menu id to its node.
        this.getPageCache().put(MENU_TREE_CACHE, JSON.toJSONString(menuTree));
        CustomControl menuControl = this.getControl(MENU_TREE_KEY);
        if (menuControl != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("data", menuTree);
            // The selected id is null until a menu has been picked; otherwise the remembered id is
            // passed back to the control after the data is rebound.
            data.put("selectedId", this.getPageCache().get(SELECT_MENU_CACHE));
            menuControl.setData(data);
        }
        updateShowForm();
    }

    /**
     * 菜单树选中菜单：记住选中的菜单，按菜单刷新页签
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (EVENT_SELECT_MENU.equals(e.getEventName())) {
            String menuId = e.getEventArgs();
            // A blank id clears the selection, which makes getSelectMenuDto return null and
            // updateShowForm hide all tabs.
            if (StringUtil.isBlank(menuId)) {
                this.getPageCache().remove(SELECT_MENU_CACHE);
            } else {
                this.getPageCache().put(SELECT_MENU_CACHE, menuId);
            }
            updateShowForm();
        }
    }

    /**
     * 切换页签：记住页签，刷新各页签条数
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        this.getPageCache().put(PREV_TAB_KEY_CACHE, evt.getTabKey());
        applyUpdateTabCount();
    }

    /**
     * 按选中的菜单刷新界面；未选中菜单时隐藏全部页签，子类在此之后显示菜单的页签
     */
    protected void updateShowForm() {
        // With a menu selected, nothing is hidden here; the subclass's override decides which tabs
        // to show.
        if (getSelectMenuDto() != null) {
            return;
        }
        Tab tab = this.getControl(TAB_AP);
        if (tab != null) {
            // Collects every tab item key so that all tabs are hidden in one call.
            String[] tabKeys = tab.getItems().stream().map(item -> item.getKey()).toArray(String[]::new);
            this.getView().setVisible(false, tabKeys);
        }
    }

    /**
     * 当前选中的菜单，未选中时为 null
     */
    protected TidyMenuTreeMenuDto getSelectMenuDto() {
        // The tree is parsed from the cached JSON on every call, so the returned node is a fresh
        // object; changes to it are not written back to the cache.
        String menuId = this.getPageCache().get(SELECT_MENU_CACHE);
        String treeJson = this.getPageCache().get(MENU_TREE_CACHE);
        if (StringUtil.isBlank(menuId) || StringUtil.isBlank(treeJson)) {
            return null;
        }
        return findMenu(JSON.parseArray(treeJson, TidyMenuTreeMenuDto.class), menuId);
    }

    private static TidyMenuTreeMenuDto findMenu(List<TidyMenuTreeMenuDto> menus, String menuId) {
        if (menus == null) {
            return null;
        }
        // The search is depth-first with a parent before its children, and the first node whose id
        // equals menuId is returned, so with duplicate ids the earliest in this order wins. A null
        // children list ends that branch.
        for (TidyMenuTreeMenuDto menu : menus) {
            if (menuId.equals(menu.getId())) {
                return menu;
            }
            TidyMenuTreeMenuDto found = findMenu(menu.getChildren(), menuId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 子页面（某业务某页签的列表）的缓存键
     */
    protected String getChildPageKey(String busNum, String tabKey) {
        // Example: business B01 and tab eafc_tabpageap1 give B01_eafc_tabpageap1.
        return busNum + "_" + tabKey;
    }

    /**
     * 默认分类方案，首次取得后保存在页面缓存
     */
    protected CategoryScheme getCategorySchemeCache() {
        String cached = this.getPageCache().get(CATEGORY_SCHEME_CACHE);
        // A cached string is decoded back into a scheme. Only the first call builds the default
        // scheme and stores its Base64 form, so this page keeps using that copy.
        if (StringUtil.isNotBlank(cached)) {
            return CategoryManagerHelper.deserializeToBase64Scheme(cached);
        }
        CategoryScheme scheme = new CategoryManagerHelper(null, null).defaultScheme();
        this.getPageCache().put(CATEGORY_SCHEME_CACHE, CategoryManagerHelper.serializeToBase64Scheme(scheme));
        return scheme;
    }

    /**
     * 业务类型，按业务编码
     */
    protected Map<String, BusinessTypeDto> getCurrentBusinessMap() {
        Map<String, BusinessTypeDto> businessMap = new LinkedHashMap<>();
        // The map is keyed by business number in configuration order; a repeated number keeps the
        // last entry.
        for (BusinessTypeDto dto : new BusinessTypeConfig().getBusinessDtoList()) {
            businessMap.put(dto.getNumber(), dto);
        }
        return businessMap;
    }

    /**
     * 刷新当前菜单各页签标题中的数据条数（报表页签不计数）
     */
    protected void applyUpdateTabCount() {
        String appId = this.getView().getFormShowParameter().getAppId();
        for (TidyMenuTreeCategoryDto tip : getCurrentSelectMenuEnum()) {
            String tabName = getTabNameByKey(tip.getTabKey());
            Object tabPage = this.getControl(tip.getTabKey());
            // Skipped tabs keep their current title: report tabs, tabs without a title pattern,
            // keys that are not TabPage controls, and tabs without a bill entity.
            if (tip.isReport() || StringUtil.isBlank(tabName) || !(tabPage instanceof TabPage)
                    || StringUtil.isBlank(tip.getBillEntityId())) {
                continue;
            }
            // The count is the size of the primary key list matched by getTipFilters; for example,
            // the pattern "Pending (%s)" with 12 keys becomes "Pending (12)".
            int count = QueryServiceHelper.queryPrimaryKeys(tip.getBillEntityId(), getTipFilters(tip, appId), null, -1).size();
            ((TabPage) tabPage).setText(new LocaleString(String.format(tabName, count)));
        }
    }

    /**
     * 页签列表的数据范围：页签自带的过滤条件，加当前用户有查看权限的档案组织（没有任何有权限组织时不按组织限制）
     */
    public static QFilter[] getTipFilters(TidyMenuTreeCategoryDto tip, String appId) {
        List<QFilter> filters = new ArrayList<>();
        // Null arrays and null entries are dropped, so only real conditions reach the query.
        if (tip.getQfilter() != null) {
            for (QFilter filter : tip.getQfilter()) {
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        List<Long> permOrgIds = PageUtils.hasPermOrgIds(appId, tip.getBillEntityId(), PERM_ITEM_VIEW).getHasPermOrgs();
        // An empty permission list adds no org condition, so every row that passes the tab's own
        // filters is counted. Otherwise the entity must have an eafc_arcorg field.
        if (permOrgIds != null && !permOrgIds.isEmpty()) {
            filters.add(new QFilter("eafc_arcorg", "in", permOrgIds));
        }
        return filters.toArray(new QFilter[0]);
    }
}
