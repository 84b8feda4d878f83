package com.teltatra.sdk.allin.base.allinbase.net.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON body of a KwaiHttp POST: a JSONObject, JSONArray or String is sent as it is, any other
 * object as its Gson JSON.
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Body {
}
