// Stand-in of the host platform's metadata cache: entity types come from the stand-in store.
package kd.bos.entity;

import standin.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entityName) {
        // No cache exists in this stub, so this does the same Store.type lookup as
        // getDataEntityType.
        return Store.type(entityName);
    }
}
