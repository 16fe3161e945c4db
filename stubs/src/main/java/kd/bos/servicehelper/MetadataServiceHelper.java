// Stand-in of the host platform's metadata service: entity types come from the stand-in store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
