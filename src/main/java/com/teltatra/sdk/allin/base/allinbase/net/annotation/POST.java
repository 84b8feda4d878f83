package com.teltatra.sdk.allin.base.allinbase.net.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a KwaiHttp request method as a POST. The path is appended to the {@link HostParam} value.
 * {@link Param} and {@link ParamMap} values are sent as a form body, or in the query when the
 * method also has a {@link Body}.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface POST {
    String path() default "";
}
