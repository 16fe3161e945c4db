// Stand-in of the host's open-API annotation ApiPostMapping: a controller method served for POST at the controller's path + "/" + value.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ApiPostMapping {
    String[] value();

    String desc() default "";
}
