/*
 * Builds Retrofit services over one shared OkHttpClient, wraps their calls in HttpCall, and
 * resolves relative urls. Each api call reads the static HttpConfig and an optional HttpClient. It
 * then chains the common-parameter interceptor, the client's own interceptors and a debug logger,
 * and registers a String/part converter ahead of Gson.
 */
package com.lib.base.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.lib.base.http.core.HttpCall;
import com.lib.base.http.core.HttpClient;
import com.lib.base.http.core.HttpConfig;
import com.lib.base.http.interceptor.ParamsInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Entry point of the http library: the global config, Retrofit services and the call wrapper.
 */
public class Http {

    private static final HttpConfig CONFIG = new HttpConfig();
    private static final Gson GSON = new Gson();
    private static final Executor MAIN_EXECUTOR = new Handler(Looper.getMainLooper())::post;
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Shared by every service, so all clients built from it share one connection pool.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    public static HttpConfig config() {
        return CONFIG;
    }

    public static <T> T api(Class<T> service) {
        return api(service, null);
    }

    /**
     * Builds the service on a new client from the current config, with client's overrides.
     * Callbacks of its calls run on the main thread.
     */
    public static <T> T api(Class<T> service, HttpClient client) {
        OkHttpClient.Builder builder = BASE_CLIENT.newBuilder();
        // The base url is taken when the service is built, so a later config change reaches only
        // services built afterwards; if neither config nor client sets one, Retrofit's builder
        // fails.
        String baseUrl = CONFIG.getBaseUrl();
        ParamsInterceptor params = null;
        if (client != null) {
            // One value serves connect, read and write, so timeout(15000) gives 15 s each; 0 or
            // less keeps the base client's timeouts.
            if (client.getTimeout() > 0) {
                builder.connectTimeout(client.getTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(client.getTimeout(), TimeUnit.MILLISECONDS)
                        .writeTimeout(client.getTimeout(), TimeUnit.MILLISECONDS);
            }
            if (client.getBaseUrl() != null) {
                baseUrl = client.getBaseUrl();
            }
            if (client.getCookieJar() != null) {
                builder.cookieJar(client.getCookieJar());
            }
            params = client.getParamsInterceptor();
        }
        // A client's own params interceptor is fixed here; without one, a config interceptor set
        // later still reaches this service, and with none the request passes through unchanged.
        if (params != null) {
            builder.addInterceptor(params);
        } else {
            // The config's interceptor is looked up when the request is sent.
            builder.addInterceptor(chain -> {
                ParamsInterceptor current = CONFIG.getParamsInterceptor();
                return current != null ? current.intercept(chain) : chain.proceed(chain.request());
            });
        }
        // These come after the params interceptor, so they see the request with common parameters
        // applied, in the order they were added.
        if (client != null) {
            for (Interceptor interceptor : client.getInterceptors()) {
                builder.addInterceptor(interceptor);
            }
        }
        // This logger is last, so it logs the request as earlier interceptors left it; the debug
        // flag is read per response, so toggling it affects services already built.
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Response response = chain.proceed(request);
            if (CONFIG.getDebug()) {
                Log.d("Http", request.method() + " " + request.url() + " -> " + response.code());
            }
            return response;
        });
        // BaseConverterFactory goes first because Gson's factory accepts every type and would
        // otherwise parse String answers and part values as JSON.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .callbackExecutor(MAIN_EXECUTOR)
                .addConverterFactory(new BaseConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build()
                .create(service);
    }

    public static <T> HttpCall<T> call(Call<T> call) {
        return HttpCall.create(call);
    }

    /**
     * Resolves a server path against the config's base url. Urls with a scheme, local paths
     * (starting with "/") and empty values come back unchanged.
     */
    public static String baseAppUrl(String url) {
        if (url == null || url.isEmpty() || url.startsWith("/") || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        HttpUrl base = CONFIG.getBaseUrl() != null ? HttpUrl.parse(CONFIG.getBaseUrl()) : null;
        // A base ending in /api/ turns img/a.png into .../api/img/a.png, while /api without the
        // slash gives .../img/a.png; an unparsable base leaves url as given.
        HttpUrl resolved = base != null ? base.resolve(url) : null;
        return resolved != null ? resolved.toString() : url;
    }

    /**
     * Text bodies as String, and @Part/@PartMap values of any type: RequestBody as is, anything
     * else as its text.
     */
    private static class BaseConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type == String.class) {
                return (Converter<ResponseBody, String>) ResponseBody::string;
            }
            return null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            // For a @PartMap Map<String, Object>, Retrofit asks with the value type Object and the
            // parameter's annotations; a @Body Object has no part annotation and falls through to
            // Gson.
            if (type != Object.class) {
                return null;
            }
            for (Annotation annotation : parameterAnnotations) {
                if (annotation instanceof Part || annotation instanceof PartMap) {
                    // The value 12 becomes a text/plain part containing 12, while a RequestBody is
                    // sent unchanged.
                    return (Converter<Object, RequestBody>) value -> value instanceof RequestBody
                            ? (RequestBody) value : RequestBody.create(TEXT, String.valueOf(value));
                }
            }
            return null;
        }
    }
}
