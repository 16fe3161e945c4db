/*
 * Maps each bill-type string to a constructor for one of two listener kinds: import listeners and
 * validating listeners. The constructor fills both maps once. Each get call then builds a new
 * instance from the stored supplier, so two parses never share one listener's state. An unknown
 * type raises IllegalArgumentException, with a localized message followed by the type.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.factory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelListener;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelValidateListener;
import kd.eafc.collect.formplugin.pre.easyexcel.listener.BankVoucherListener;
import kd.eafc.collect.formplugin.pre.easyexcel.listener.BillVoucherListener;
import kd.eafc.collect.formplugin.pre.easyexcel.listener.InvoiceVoucherListener;
import kd.eafc.collect.formplugin.pre.easyexcel.listener.vlistener.SyncBankVoucherListener;
import kd.eafc.collect.formplugin.pre.easyexcel.listener.vlistener.SyncBillVoucherListener;
import kd.eafc.collect.formplugin.pre.easyexcel.listener.vlistener.SyncInvoiceVoucherListener;
import kd.eafc.collect.formplugin.pre.easyexcel.listener.vlistener.SyncStoreConfigListener;

public class ExcelListenerFactory {

    /**
     * Stores suppliers rather than instances, keyed by bill type; filled only by
     * asyncListenerInit.
     */
    private final Map<String, Supplier<ExcelListener<?>>> listenerMap = new HashMap<>();

    /**
     * Has the same three keys plus "eafc_store_config_base", which has no entry in listenerMap.
     */
    private final Map<String, Supplier<ExcelValidateListener<?>>> validateListenerMap = new HashMap<>();

    public ExcelListenerFactory() {
        // Both maps must be filled before any get call; nothing here changes them afterwards.
        this.init();
    }

    /**
     * 初始化
     */
    private void init(){
        asyncListenerInit();
        syncListenerInit();
    }

    public <T> ExcelListener<T> getListener(String billType) {
        Supplier<ExcelListener<?>> supplier = listenerMap.get(billType);
        if (supplier == null) {
            // For example, getListener("eafc_store_config_base") ends here, because that type is
            // registered only for validation.
            throw new IllegalArgumentException(
                    ResManager.loadKDString("不支持的单据类型: ","ExcelListenerFactory_1","eafc-collect",new Object[0]) + billType
            );
        }
        // The cast is unchecked, so the caller's T is not checked here against the listener's data
        // class.
        return (ExcelListener<T>) supplier.get();
    }

    public <T> ExcelValidateListener<T> getValidateListener(String billType) {
        Supplier<ExcelValidateListener<?>> supplier = validateListenerMap.get(billType);
        if (supplier == null) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("不支持的单据类型: ","ExcelListenerFactory_2","eafc-collect",new Object[0]) + billType
            );
        }
        // The cast is unchecked, as in getListener.
        return (ExcelValidateListener<T>) supplier.get();
    }

    /**
     * 导入监听器初始化
     */
    private void asyncListenerInit(){
        listenerMap.put("eafc_bill", BillVoucherListener::new);
        listenerMap.put("eafc_invoice", InvoiceVoucherListener::new);
        listenerMap.put("eafc_bank_receipt", BankVoucherListener::new);
    }

    /**
     * 校验同步监听器初始化
     */
    private void syncListenerInit(){
        validateListenerMap.put("eafc_bill", SyncBillVoucherListener::new);
        validateListenerMap.put("eafc_invoice", SyncInvoiceVoucherListener::new);
        validateListenerMap.put("eafc_bank_receipt", SyncBankVoucherListener::new);
        validateListenerMap.put("eafc_store_config_base", SyncStoreConfigListener::new);
    }
}
