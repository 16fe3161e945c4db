/*
 * Removes voucher-to-bank-receipt links for the relation ids the current user placed in a shared
 * cache. The operation first registers a validator, which reads the same per-user cache entry. The
 * transaction step then reads that entry and removes it, decodes a Base64-serialized set of ids,
 * and for each entity deletes the eafc_voucher_bank_receipt records whose ids appear in its entry
 * rows. A receipt left with no remaining link on that entity has eafc_isrel_voucher set to false.
 */
package kd.eafc.collect.opplugin.relation;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭证和银行回单关系拆子功能
 */
public class EafcVoucherBankRelOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Must equal the validator's region name; the ids to unlink are handed over through this
     * cache, under a key per user.
     */
    public static final String CACHE_DELETE_RELATIONS = "cache_delete_relations";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 凭证和回单拆子操作
        e.addValidator(new EafcVoucherBankRelValidatorPlugin());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Reset for each data entity.
        Set<Long> bankIds = new HashSet<>(dataEntities.length);
        // 获取全局缓存
        IAppCache appCache = AppCache.get(CACHE_DELETE_RELATIONS);
        String relationIds = appCache.get("relationIds" + RequestContext.get().getCurrUserId(), String.class);
        // 获取后清除缓存，避免二次写入的缓存
        appCache.remove("relationIds" + RequestContext.get().getCurrUserId());
        Set<Long> deleteIds = null;
        // By this point the entry has already been removed, so a missing or empty value ends the
        // step without unlinking anything.
        if (relationIds == null || relationIds.isEmpty()) {
            return;
        }
        // 反序列化对象
        deleteIds = SerializationUtils.deSerializeFromBase64(relationIds);
        // The decoded value is used as a set of Long relation ids; an empty set means nothing to
        // unlink.
        if (deleteIds == null || deleteIds.isEmpty()) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            // One set is reused across entities, so it is cleared before each entity's rows are
            // scanned.
            bankIds.clear();
            Set<Long> entityDeleteIds = new HashSet<>();
            // Receipts that keep a link on a row not being removed
            Set<Long> keptBankIds = new HashSet<>();
            for (DynamicObject entry : entryentity) {
                Long relationId = entry.getLong("relationid");
                if (!deleteIds.contains(relationId)) {
                    keptBankIds.add(entry.getLong("bankid"));
                    continue;
                }
                entityDeleteIds.add(relationId);
                Long bankId = entry.getLong("bankid");
                bankIds.add(bankId);
            }
            // Entities whose rows match none of the cached ids are skipped without any delete or
            // update.
            if (entityDeleteIds.isEmpty()) {
                continue;
            }
            // 删除拆子关系
            QFilter filter = new QFilter("id", "in", entityDeleteIds);
            // Deletes only the cached ids found in this entity's entries.
            DeleteServiceHelper.delete("eafc_voucher_bank_receipt", new QFilter[]{filter});
            // 如果全部拆除后，数据变更为未关联凭证的状态
            bankIds.removeAll(keptBankIds);
            // Example: rows (relation 1, bank 10), (2, 10), (3, 20) with ids {1, 3} give deletes
            // {1, 3} and banks {10, 20}; bank 10 is kept through row 2, so only bank 20 is marked
            // as unlinked.
            if (!bankIds.isEmpty()) {
                QFilter bankFilter = new QFilter("id", "in", bankIds);
                // Loads only the id and the flag, which is all that update needs.
                DynamicObject[] bankDys = BusinessDataServiceHelper.load("eafc_bank_receipt", "id, eafc_isrel_voucher", new QFilter[]{bankFilter});
                for (DynamicObject bankDy : bankDys) {
                    bankDy.set("eafc_isrel_voucher", false);
                }
                SaveServiceHelper.update(bankDys);
            }
        }
    }

}
