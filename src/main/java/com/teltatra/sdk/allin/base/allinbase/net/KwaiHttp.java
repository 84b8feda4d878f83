/*
 * A call on a proxy from create goes to ServiceHandler.invoke. There buildRequest turns the
 * method's annotations and arguments into a Request, and resultType reads the describer's type
 * argument; both are wrapped in a KwaiHttpDescriber, or the build error is wrapped instead.
 * Nothing goes out until subscribe enqueues the call on KwaiOKHttpManager's default client.
 * handleResponse then reads the body, checks the status and parses it with the singleton's Gson.
 * Each path ends in one task posted to the UI thread.
 */
package com.teltatra.sdk.allin.base.allinbase.net;

import android.text.TextUtils;

import com.teltatra.sdk.allin.base.allinbase.log.Flog;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Body;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.GET;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.HostParam;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.POST;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.Param;
import com.teltatra.sdk.allin.base.allinbase.net.annotation.ParamMap;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.gson.Gson;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Call;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Callback;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.FormBody;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.HttpUrl;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.MediaType;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Request;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.RequestBody;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.Response;
import com.teltatra.sdk.allin.base.allinbase.sourcelib.okhttp3.ResponseBody;
import com.teltatra.sdk.allin.base.allinbase.utils.ThreadUtil;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's HTTP client, in the manner of Retrofit: {@link #create(Class)} turns an interface whose
 * methods carry {@link GET} or {@link POST}, a {@link HostParam} and {@link Param}s into requests.
 * Each method returns a {@link KwaiHttpDescriber}; {@link KwaiHttpDescriber#subscribe} sends the
 * request with the config's default headers and cookies and answers on the main thread with the
 * body read as the describer's type argument (JSONObject, JSONArray, String or a Gson bean).
 */
public class KwaiHttp {
    private static final String TAG = "KwaiHttp";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One Gson serves both toJson and parse; handleResponse reaches it through ins(), because
     * KwaiHttpDescriber is a static nested class with no KwaiHttp reference.
     */
    private final Gson gson = new Gson();
    /**
     * Volatile so that a config set by init on one thread is seen by other threads; it is never
     * null because init ignores null.
     */
    private volatile KwaiHttpConfig kwaiHttpConfig = new KwaiHttpConfig.Builder().build();

    /**
     * The instance is built on the first ins() call, and class initialization guarantees a single
     * instance across threads without a lock.
     */
    private static class Holder {
        private static final KwaiHttp INS = new KwaiHttp();
    }

    public static KwaiHttp ins() {
        return Holder.INS;
    }

    private KwaiHttp() {
    }

    /**
     * Replaces the config; requests sent from now on use it. Until the first call a default
     * config (no interceptors, no headers, 10 s timeouts) is in force.
     */
    public void init(KwaiHttpConfig config) {
        if (config == null) {
            Flog.w(TAG, "init with null config, keep the current one");
            return;
        }
        kwaiHttpConfig = config;
        Flog.d(TAG, "init, app interceptors: " + config.getAppInterceptors().size()
                + ", network interceptors: " + config.getNetworkInterceptors().size()
                + ", dns: " + (config.getDns() != null));
    }

    /**
     * Never null.
     */
    public KwaiHttpConfig getKwaiHttpConfig() {
        return kwaiHttpConfig;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        // Proxy.newProxyInstance accepts only interfaces; checking here gives a clearer message
        // than the platform's error.
        if (service == null || !service.isInterface()) {
            throw new IllegalArgumentException("KwaiHttp.create needs an interface, got " + service);
        }
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                new ServiceHandler(service));
    }

    private class ServiceHandler implements InvocationHandler {
        private final Class<?> service;

        ServiceHandler(Class<?> service) {
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods reach the handler too, and they are answered here so that they never
            // try to build a request; equals compares identity, so two proxies of the same service
            // are never equal.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "KwaiHttp proxy of " + service.getName();
                }
            }
            // Exact class comparison: a method declared to return a subclass of KwaiHttpDescriber
            // is rejected as well.
            if (method.getReturnType() != KwaiHttpDescriber.class) {
                throw new IllegalStateException(service.getSimpleName() + "." + method.getName()
                        + " must return KwaiHttp.KwaiHttpDescriber");
            }
            Type resultType = resultType(method);
            // Build errors are not thrown to the caller; they travel inside the describer and
            // reach the subscriber's onFailure with ERROR_CODE_REQUEST once subscribe is called.
            try {
                return new KwaiHttpDescriber<>(buildRequest(method, args), resultType);
            } catch (Exception e) {
                Flog.e(TAG, "build request " + service.getSimpleName() + "." + method.getName()
                        + " failed: " + e.getMessage());
                return new KwaiHttpDescriber<>(new KwaiNetException(KwaiNetException.ERROR_CODE_REQUEST,
                        "build request failed: " + e.getMessage(), e), resultType);
            }
        }
    }

    /**
     * The T of KwaiHttpDescriber&lt;T&gt;, or JSONObject when the method leaves it raw.
     */
    private static Type resultType(Method method) {
        Type type = method.getGenericReturnType();
        if (type instanceof ParameterizedType) {
            // For a method returning KwaiHttpDescriber<List<Foo>>, this gives the whole List<Foo>
            // type, which gson.fromJson then parses as a list.
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        // A raw KwaiHttpDescriber falls back to JSONObject, so parse builds a JSONObject from the
        // body.
        return JSONObject.class;
    }

    private Request buildRequest(Method method, Object[] args) {
        GET get = method.getAnnotation(GET.class);
        POST post = method.getAnnotation(POST.class);
        if (get == null && post == null) {
            throw new IllegalArgumentException("no @GET or @POST");
        }
        // When both @GET and @POST are present, GET wins: its path is taken and the GET branch
        // below is chosen.
        String path = get != null ? get.path() : post.path();

        String host = null;
        Object body = null;
        boolean hasBody = false;
        List<String[]> params = new ArrayList<>();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            // Proxy passes null args for a method with no parameters; then annotations is empty
            // and the loop does not run.
            Object arg = args != null ? args[i] : null;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof HostParam) {
                    // A later @HostParam overrides an earlier one, and a null argument clears the
                    // host, which ends in the empty-host error.
                    host = arg != null ? String.valueOf(arg) : null;
                } else if (annotation instanceof Param) {
                    // Null values are skipped rather than sent as "null"; params keep declaration
                    // order, and repeated names are all sent.
                    if (arg != null) {
                        params.add(new String[]{((Param) annotation).value(), String.valueOf(arg)});
                    }
                } else if (annotation instanceof ParamMap) {
                    // A null or non-map argument is ignored without error, and entries with a null
                    // key or value are dropped.
                    if (arg instanceof Map) {
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) arg).entrySet()) {
                            if (entry.getKey() != null && entry.getValue() != null) {
                                params.add(new String[]{String.valueOf(entry.getKey()), String.valueOf(entry.getValue())});
                            }
                        }
                    }
                } else if (annotation instanceof Body) {
                    // A @Body argument, even a null one, switches a POST to a JSON body; on a GET
                    // it is ignored.
                    body = arg;
                    hasBody = true;
                }
            }
        }
        if (TextUtils.isEmpty(host)) {
            throw new IllegalArgumentException("empty @HostParam");
        }
        HttpUrl url = HttpUrl.parse(host + path);
        if (url == null) {
            throw new IllegalArgumentException("bad url " + host + path);
        }

        Request.Builder builder = KwaiOKHttpManager.getDefaultRequestBuild();
        HttpUrl.Builder urlBuilder = url.newBuilder();
        if (get != null) {
            for (String[] param : params) {
                urlBuilder.addQueryParameter(param[0], param[1]);
            }
            builder.get();
        } else if (hasBody) {
            for (String[] param : params) {
                urlBuilder.addQueryParameter(param[0], param[1]);
            }
            builder.post(RequestBody.create(JSON, toJson(body)));
        } else {
            // A POST without @Body sends every param in the form, and the URL keeps only the query
            // the path already had.
            FormBody.Builder form = new FormBody.Builder();
            for (String[] param : params) {
                form.add(param[0], param[1]);
            }
            builder.post(form.build());
        }
        return builder.url(urlBuilder.build()).build();
    }

    private String toJson(Object body) {
        if (body == null) {
            // A null @Body is sent as an empty body that is still typed as JSON.
            return "";
        }
        // These are taken as JSON text already: a String is sent as is, without quoting; anything
        // else goes through Gson.
        if (body instanceof JSONObject || body instanceof JSONArray || body instanceof String) {
            return body.toString();
        }
        return gson.toJson(body);
    }

    private Object parse(String body, Type type) throws Exception {
        if (type == JSONObject.class) {
            return new JSONObject(body);
        }
        if (type == JSONArray.class) {
            return new JSONArray(body);
        }
        if (type == String.class) {
            return body;
        }
        // Gson gives null for an empty body, and that is turned into a parse failure so onResponse
        // never receives null; a String type, by contrast, passes "" through.
        Object result = gson.fromJson(body, type);
        if (result == null) {
            throw new IllegalStateException("empty body");
        }
        return result;
    }

    /**
     * One prepared request (or the error that kept it from being built). Nothing is sent until
     * {@link #subscribe} is called.
     */
    public static class KwaiHttpDescriber<T> {
        private final Request request;
        private final Type resultType;
        /**
         * Exactly one of request and buildError is non-null, depending on which constructor built
         * the describer.
         */
        private final KwaiNetException buildError;

        KwaiHttpDescriber(Request request, Type resultType) {
            this.request = request;
            this.resultType = resultType;
            this.buildError = null;
        }

        KwaiHttpDescriber(KwaiNetException buildError, Type resultType) {
            this.request = null;
            this.resultType = resultType;
            this.buildError = buildError;
        }

        /**
         * Sends the request. The subscriber (may be null) hears once, on the main thread: the
         * parsed body of a 2xx answer, else a KwaiNetException with the HTTP status or a negative
         * code.
         */
        public void subscribe(final KwaiHttpSubscriber<T> subscriber) {
            // Even this early failure is posted to the UI thread, so the subscriber is never
            // called synchronously from inside subscribe.
            if (buildError != null) {
                deliverFailure(subscriber, buildError);
                return;
            }
            Flog.d(TAG, "request " + request.method() + " " + request.url());
            Call call;
            try {
                // Any exception while getting the client or creating the call becomes an
                // ERROR_CODE_REQUEST failure instead of escaping subscribe.
                call = KwaiOKHttpManager.ins().getDefaultOKHttpClient().newCall(request);
            } catch (Exception e) {
                deliverFailure(subscriber, new KwaiNetException(KwaiNetException.ERROR_CODE_REQUEST,
                        "create call failed: " + e.getMessage(), e));
                return;
            }
            // onFailure and onResponse run on okhttp's dispatcher threads, and each path through
            // them ends in exactly one post to the UI thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Flog.w(TAG, "request " + request.url().encodedPath() + " failed: " + e);
                    deliverFailure(subscriber, new KwaiNetException(KwaiNetException.ERROR_CODE_NETWORK,
                            String.valueOf(e.getMessage()), e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    handleResponse(subscriber, response);
                }
            });
        }

        @SuppressWarnings("unchecked")
        private void handleResponse(KwaiHttpSubscriber<T> subscriber, Response response) {
            String body;
            // try-with-resources closes the body even when reading fails; the body is read before
            // the status check, so an error response is consumed too.
            try (ResponseBody responseBody = response.body()) {
                body = responseBody != null ? responseBody.string() : "";
            } catch (IOException e) {
                deliverFailure(subscriber, new KwaiNetException(KwaiNetException.ERROR_CODE_NETWORK,
                        "read body failed: " + e.getMessage(), e));
                return;
            }
            // A non-2xx answer uses its status as the error code, for example 404 with message
            // "Not Found", or "http 404" when the status line has no message; the body read above
            // is dropped.
            if (!response.isSuccessful()) {
                Flog.w(TAG, "request " + request.url().encodedPath() + " http " + response.code());
                deliverFailure(subscriber, new KwaiNetException(response.code(),
                        TextUtils.isEmpty(response.message()) ? "http " + response.code() : response.message()));
                return;
            }
            final T result;
            try {
                // Parsing happens here on the callback thread, so the UI thread only receives the
                // finished object.
                result = (T) ins().parse(body, resultType);
            } catch (Exception e) {
                Flog.w(TAG, "parse " + request.url().encodedPath() + " as " + resultType + " failed: " + e.getMessage());
                deliverFailure(subscriber, new KwaiNetException(KwaiNetException.ERROR_CODE_PARSE,
                        "parse response failed: " + e.getMessage(), e));
                return;
            }
            // The null check sits inside the posted task, so the request still runs and the body
            // is still parsed when nobody listens.
            ThreadUtil.executeUI(() -> {
                if (subscriber == null) {
                    return;
                }
                // Exceptions from the subscriber are caught and logged, so they do not propagate
                // out of the posted task.
                try {
                    subscriber.onResponse(result);
                } catch (Throwable t) {
                    Flog.e(TAG, "subscriber onResponse threw", t);
                }
            });
        }

        private void deliverFailure(KwaiHttpSubscriber<T> subscriber, KwaiNetException exception) {
            ThreadUtil.executeUI(() -> {
                if (subscriber == null) {
                    return;
                }
                try {
                    subscriber.onFailure(exception);
                } catch (Throwable t) {
                    Flog.e(TAG, "subscriber onFailure threw", t);
                }
            });
        }
    }

    public interface KwaiHttpSubscriber<T> {
        void onResponse(T data);

        void onFailure(KwaiNetException e);
    }
}
