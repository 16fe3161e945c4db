// Stand-in of the host's open-API annotation ApiRequestBody: the parameter the whole JSON body is bound to.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface ApiRequestBody {
    String value() default "";

    boolean required() default false;
}
