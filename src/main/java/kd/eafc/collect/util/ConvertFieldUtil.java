/*
 * Reads by reflection how a model class maps onto a data entity, straight from its annotations;
 * nothing is cached, so each call reflects again.
 */
package kd.eafc.collect.util;

import java.lang.reflect.Field;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * Reads the entity mapping of a model class: the entity named by its {@link DataEntity} and, for
 * each field marked with {@link DataEntityProperty}, field name to entity property name.
 */
public class ConvertFieldUtil {

    public static String getDataEntity(Class<?> clazz) {
        DataEntity dataEntity = clazz.getAnnotation(DataEntity.class);
        // Null when the class carries no DataEntity.
        return dataEntity == null ? null : dataEntity.value();
    }

    public static BiMap<String, String> getFieldRelation(Class<?> clazz) {
        BiMap<String, String> relation = HashBiMap.create();
        // Walks from the class up through its superclasses and stops before Object, so the class's
        // own fields are seen before inherited ones; with no annotated fields the map is empty.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                DataEntityProperty property = field.getAnnotation(DataEntityProperty.class);
                // The containsKey check lets a subclass field win over a superclass field of the
                // same name.
                if (property != null && !relation.containsKey(field.getName())) {
                    // A HashBiMap refuses a value already bound to another key, so two fields that
                    // name the same property make put throw IllegalArgumentException.
                    relation.put(field.getName(), property.value());
                }
            }
        }
        return relation;
    }
}
