// Stand-in of the host platform's MainEntityType: the metadata of a whole entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name == null ? null : new LocaleString(name);
    }

    /** The entity itself and each entry, by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
                all.put(p.getName(), ((EntryProp) p).getItemType());
            }
        }
        return all;
    }

    /**
     * In this stub this searches only the head's own properties, while the host's findProperty
     * also finds the fields of the entries.
     */
    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    /** A copy with its own property lists (entries too), so that properties registered on it leave this type alone. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.displayName = displayName;
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
                EntryProp entry = new EntryProp();
                entry.setName(p.getName());
                entry.setRefEntity(((EntryProp) p).getRefEntity());
                EntryType rows = new EntryType(((EntryProp) p).getItemType().getName());
                ((EntryProp) p).getItemType().getProperties().forEach(rows::addProperty);
                entry.setItemType(rows);
                copy.addProperty(entry);
            } else {
                copy.addProperty(p);
            }
        }
        return copy;
    }

    /** The app the entity belongs to: this project's entities are all of the archive collection app. */
    public String getAppId() {
        return "eafc";
    }
}
