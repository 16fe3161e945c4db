/*
 * Kept at runtime and allowed only on types, so reflection can read the entity name from a model
 * class.
 */
package kd.eafc.common.model.invoice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the entity a model class is stored in, e.g. {@code @DataEntity("eafc_voucher")}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntity {
    String value();
}
