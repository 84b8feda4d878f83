package com.teltatra.sdk.allin.base.allinbase.net.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One named request parameter of a KwaiHttp method: a query parameter for GET, a form field for
 * POST. The argument is sent as String.valueOf(arg); a null argument is left out.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    String value();
}
