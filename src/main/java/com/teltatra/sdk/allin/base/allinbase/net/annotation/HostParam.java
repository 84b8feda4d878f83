package com.teltatra.sdk.allin.base.allinbase.net.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The String argument that gives the base URL of a KwaiHttp request. It may already carry a path
 * and a query; the method's path is appended to it.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface HostParam {
}
