/*
 * Kept at runtime and allowed only on fields; the value, not the field's own name, gives the
 * property, as Invoice shows.
 */
package kd.eafc.common.model.invoice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the entity property a model field is stored in, e.g. {@code @DataEntityProperty("eafc_period")}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DataEntityProperty {
    String value();
}
