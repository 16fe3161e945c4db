// Stand-in of the host platform's metadata store: a form's runtime entity metadata is its stand-in entity type
// (the store's type of that number); the id of a number is the number itself.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import standin.Store;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    @SuppressWarnings("unchecked")
    public static <T> T readRuntimeMeta(String id, MetaCategory category) {
        return (T) new EntityMetadata(Store.type(id));
    }
}
