/*
 * Rejects the unlinking of a relation whose source system is neither the localized manual label
 * nor "auto". For each entity it reads the same per-user cache entry as the operation plugin and
 * decodes the set of relation ids. It then flags each entry row whose relation id is in that set
 * but whose srcsystem is not allowed. The entry is left in the cache, so the operation plugin can
 * still read it.
 */
package kd.eafc.collect.opplugin.relation;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.validate.AbstractValidator;

public class EafcVoucherBankRelValidatorPlugin extends AbstractValidator {
    /**
     * Holds the same value as the operation plugin's constant, so both classes read the same cache
     * region.
     */
    public static final String CACHE_DELETE_RELATIONS = "cache_delete_relations";

    @Override
    public void validate() {
        checkData();
    }

    private void checkData() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 获取全局缓存
            IAppCache appCache = AppCache.get(CACHE_DELETE_RELATIONS);
            String relationIds = appCache.get("relationIds" + RequestContext.get().getCurrUserId(), String.class);
            Set<Long> deleteIds = null;
            if (relationIds == null || relationIds.isEmpty()) {
                // Returning ends the whole check, so no entity gets an error when nothing is
                // cached for this user.
                return;
            }
            // 反序列化对象
            deleteIds = SerializationUtils.deSerializeFromBase64(relationIds);
            if (deleteIds == null || deleteIds.isEmpty()) {
                return;
            }
            DynamicObject dataObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryentity = dataObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                Long relationId = entry.getLong("relationid");
                if (!deleteIds.contains(relationId)) {
                    continue;
                }
                // 仅可对来源为auto和手工方式的回单进行拆除关系
                String srcSystem = entry.getString("srcsystem");
                // The manual label is loaded through ResManager in the current language, so a
                // srcsystem value must match that text exactly to pass.
                if (!ResManager.loadKDString("手工", "VoucherMatchOldFormPlugin_0",
                        "eafc-collect", new Object[0]).equals(srcSystem) && !"auto".equals(srcSystem)) {
                    // One error is added for each offending row, so an entity with two such rows
                    // receives the message twice.
                    addErrorMessage(dataEntity,ResManager.loadKDString("仅可对来源为手工和auto方式的回单进行拆除关系。", "EafcVoucherBankRelValidatorPlugin_01",
                            "eafc-collect", new Object[0]));
                }
            }
        }
    }
}
