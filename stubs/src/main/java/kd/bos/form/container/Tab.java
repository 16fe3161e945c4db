// Stand-in of the host platform's tab control: its pages are the controls its layout lists as "items"; it keeps
// the active page and its select listeners (standin.Host.selectTab fires them as the host does on a click).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;
    private final List<Control> addedPages = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    /** The pages of the tab, in the layout's order. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        JSONObject spec = view instanceof FormView ? ((FormView) view).getLayout().controls.get(key) : null;
        JSONArray keys = spec == null ? null : spec.getJSONArray("items");
        if (keys != null) {
            for (Object itemKey : keys) {
                Control item = view.getControl(itemKey.toString());
                if (item != null) {
                    items.add(item);
                }
            }
        }
        items.addAll(addedPages);
        return items;
    }

    /**
     * Only the key is recorded, unlike the host, where activeTab also switches the page the client
     * shows.
     */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Tab pages a plug-in adds at run time (their control descriptions: key, name); each becomes a page control. */
    public void addControls(List<java.util.Map<String, Object>> controls) {
        for (java.util.Map<String, Object> c : controls) {
            TabPage page = new TabPage();
            page.setKey(String.valueOf(c.get("key")));
            page.setView(view);
            page.setText(new kd.bos.dataentity.entity.LocaleString(String.valueOf(c.get("name"))));
            addedPages.add(page);
            if (view instanceof kd.bos.mvc.form.FormView) {
                ((kd.bos.mvc.form.FormView) view).getControls().put(page.getKey(), page);
            }
        }
    }
}
