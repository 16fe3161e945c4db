// Stand-in of the host platform's DynamicObjectType: an entity's name and the properties it has
// (declared in src/main/resources/entities/<name>.json or seen on its objects).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    /** Read and grown by many threads at once (the receiving service saves on a pool), as the host's metadata is. */
    private final Map<String, IDataEntityProperty> properties = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private String alias;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The database route of the entity's tables: the stand-in has one database. */
    public String getDBRouteKey() {
        return "standin";
    }

    public Map<String, IDataEntityProperty> getPropertyMap() {
        return properties;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection col = new DataEntityPropertyCollection();
        synchronized (properties) {
            col.addAll(properties.values());
        }
        return col;
    }

    public DynamicProperty getProperty(String key) {
        IDataEntityProperty p = properties.get(key);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    /** Records a property seen on an object of this type, unless it is already declared. */
    public void declare(String propertyName) {
        synchronized (properties) {
            if (!properties.containsKey(propertyName) && propertyName.indexOf('.') < 0) {
                addProperty(new DynamicProperty(propertyName));
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /** Adds a simple (non-entry) property to the type at run time. */
    public void registerSimpleProperty(IDataEntityProperty property) {
        addProperty(property);
    }
}
