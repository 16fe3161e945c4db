// Stand-in of the host's open-API annotation ApiController: marks a class whose methods the host serves as open APIs.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ApiController {
    String value() default "";

    String desc() default "";
}
