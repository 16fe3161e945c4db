// Stand-in of the host platform's entity metadata (design-time view of an entity): the entity type it describes.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final MainEntityType entityType;

    public EntityMetadata(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getKey() {
        return entityType.getName();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
