// Stand-in of the host platform's form view: it records what it shows (messages, notifications,
// confirms, forms it opens, visible/enable states, data returned to the parent, close) so that a
// test or the launcher can read it; the host's part (events, operations) is done by standin.Host.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Host;
import standin.Layout;

public class FormView implements IFormView {
    /** A confirm the view shows, waiting for the user's answer. */
    public static final class Confirm {
        public final String message;
        public final ConfirmCallBackListener listener;

        Confirm(String message, ConfirmCallBackListener listener) {
            this.message = message;
            this.listener = listener;
        }
    }

    private final FormShowParameter parameter;
    private final Layout layout;
    private final FormDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private OperationStatus status;

    public final List<String> notifications = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final Map<String, Object> updatedMetadata = new LinkedHashMap<>();
    public final List<String> downloads = new ArrayList<>();
    public final List<String> urls = new ArrayList<>();
    /** The control properties sent to the client through its proxy, by "key.property". */
    public final Map<String, Object> clientProperties = new LinkedHashMap<>();
    /** The run-time control metadata the plug-ins gave the client (loadCustomControlMetas). */
    public final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    public Object returnedData;
    public boolean closed;
    public boolean opened;
    public String cancelMessage;
    public String title;

    public FormView(FormShowParameter parameter, Layout layout, FormView parent) {
        this.parameter = parameter;
        this.layout = layout;
        this.parent = parent;
        this.status = parameter.getStatus();
        this.model = new FormDataModel(layout.entity, layout.entries);
    }

    public Layout getLayout() {
        return layout;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** The last notification text shown, without its kind. */
    public String lastNotification() {
        String n = notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
        return n == null ? null : n.substring(n.indexOf(':') + 1);
    }

    /** The form the view showed last (showForm), or null. */
    public FormShowParameter lastShown() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return layout.entity;
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        if (!controls.containsKey(key) && key != null) {
            // a control the layout does not hold: the plug-ins may make it (onGetControl)
            kd.bos.form.events.OnGetControlArgs e = new kd.bos.form.events.OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.onGetControl(e);
            }
            return (T) e.getControl();
        }
        return (T) controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        // the client proxy keeps the control properties sent to the client on the view ("key.property")
        if (type == kd.bos.form.IClientViewProxy.class) {
            return type.cast(new kd.bos.form.IClientViewProxy() {
                public void setFieldProperty(String key, String property, Object value) {
                    clientProperties.put(key + "." + property, value);
                }

                public Object getFieldProperty(String key, String property) {
                    return clientProperties.get(key + "." + property);
                }
            });
        }
        return null;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub, which records the tip as it would record one without
        // a delay; the host platform uses the delay for how long the notification stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success:" + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        // The delay is ignored in this stub, as it is for tips; the host platform uses it for how
        // long the success notification stays on screen.
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null ? message : message + "\n" + detail);
    }

    @Override
    public void showErrMessage(String message, String title) {
        messages.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result != null && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        showOperationResult(result);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(detail == null ? message : message + "\n" + detail, listener));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The button names are ignored in this stub, so only the message is recorded; the host
        // platform shows them as the labels of the confirm's buttons.
        confirms.add(new Confirm(message, listener));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(getFormId());
        }
        shownForms.add(parameter);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof kd.bos.list.BillList) {
            // a list control binds its data again
            ((kd.bos.list.BillList) controls.get(key)).bindData();
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        updatedMetadata.put(key, metadata);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Host.operate(this, operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Host.operate(this, operateKey, option);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnedData = data;
    }

    @Override
    public void close() {
        Host.close(this);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        urls.add(String.valueOf(attachment.get("url")));
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void refresh() {
        Host.refresh(this);
    }

    @Override
    public void cacheFormShowParameter() {
    }
}
