/*
 * A fluent builder that gathers a URL, method, headers, parameters, an optional body and
 * per-request client settings, then sends the request through an API interface chosen to match the
 * callback type. Each enqueue builds a fresh HttpClient from the stored timeout, base URL, cookie
 * jar, params interceptor and progress listeners, and obtains the interface from Http.api. It then
 * picks one of four request shapes and hands the resulting Call to HttpCall along with the retry,
 * loading and lifecycle settings. The builder's state is not cleared after enqueue, so a second
 * enqueue reuses everything set so far.
 */
package com.lib.base.http.core;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonElement;
import com.lib.base.http.Http;
import com.lib.base.http.api.AppApi;
import com.lib.base.http.api.FileApi;
import com.lib.base.http.api.StringApi;
import com.lib.base.http.callback.AppCallback;
import com.lib.base.http.callback.BaseCallback;
import com.lib.base.http.callback.FileCallback;
import com.lib.base.http.callback.StringCallback;
import com.lib.base.http.interceptor.ParamsInterceptor;
import com.lib.base.http.interceptor.ProgressInterceptor;
import com.lib.base.http.progress.ProgressListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.CookieJar;

import retrofit2.Call;

public class HttpSimple {

    /**
     * Immutable empty map passed as the third argument of the POST variants, so that parameters
     * travel only in the fourth argument.
     */
    private static final Map<String, Object> EMPTY_MAP = Collections.emptyMap();

    /**
     * Only get() and post() change this, and any value other than "POST" maps to the GET shape.
     */
    private String mMethod = "GET";
    private String mUrl;
    private final Map<String, Object> mHeaders;
    private final HttpParams mParams;
    private Object mBody;

    /**
     * Zero unless set; retryUntilSuccess stores Long.MAX_VALUE, and the value reaches
     * HttpCall.retryCount unchanged.
     */
    private long mRetryCount;
    private HttpLoading mLoading;
    private LifecycleOwner mLifeOwner;
    private Lifecycle.Event mLifeEvent;

    /**
     * Zero until timeout is called; the value goes unchanged to the HttpClient builder on each
     * enqueue.
     */
    private long mTimeout;
    private String mBaseUrl;
    private CookieJar mCookieJar;
    private ParamsInterceptor mParamsInterceptor;
    private ProgressListener mUpListener;
    private ProgressListener mDownListener;

    private HttpSimple(String url) {
        // The insertion order of headers is kept, and putting the same name again replaces its
        // earlier value.
        mHeaders = new LinkedHashMap<>();
        mParams = HttpParams.create();
        mUrl = url;
    }

    public static HttpSimple create(String url) {
        return new HttpSimple(url);
    }


    public HttpSimple get() {
        mMethod = "GET";
        return this;
    }

    public HttpSimple post() {
        mMethod = "POST";
        return this;
    }

    public HttpSimple header(String name, Object value) {
        mHeaders.put(name, value);
        return this;
    }

    public HttpSimple headers(Map<String, Object> headers) {
        mHeaders.putAll(headers);
        return this;
    }

    public HttpSimple param(String name, Object value) {
        mParams.put(name, value);
        return this;
    }

    public HttpSimple params(Map<String, Object> params) {
        mParams.put(params);
        return this;
    }

    /**
     * Any non-null body forces the postBody shape, overriding get(), post() and multipart
     * parameters.
     */
    public HttpSimple body(Object body) {
        mBody = body;
        return this;
    }


    /**
     * The maximum long value is used as the retry count, giving effectively unlimited attempts.
     */
    public HttpSimple retryUntilSuccess() {
        mRetryCount = Long.MAX_VALUE;
        return this;
    }

    public HttpSimple retryCount(long count) {
        mRetryCount = count;
        return this;
    }

    public HttpSimple loading(Context context) {
        // A null context leaves this null, so the call below also clears any loading set earlier.
        HttpLoading loading = null;
        if (context != null) {
            // A new loading instance is created from the global loading config for this context.
            loading = Http.config().getLoadingConfig().newLoading(context);
        }
        return loading(loading);
    }

    public HttpSimple loading(HttpLoading loading) {
        mLoading = loading;
        return this;
    }

    public HttpSimple bindLifecycle(LifecycleOwner owner) {
        mLifeOwner = owner;
        return this;
    }

    /**
     * The event is stored as given, null included, and passed with the owner to
     * HttpCall.bindLifecycle.
     */
    public HttpSimple bindLifecycle(LifecycleOwner owner, Lifecycle.Event event) {
        mLifeOwner = owner;
        mLifeEvent = event;
        return this;
    }

    public HttpSimple timeout(long millis) {
        mTimeout = millis;
        return this;
    }

    public HttpSimple baseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public HttpSimple cookieJar(CookieJar cookieJar) {
        mCookieJar = cookieJar;
        return this;
    }

    public HttpSimple paramsInterceptor(ParamsInterceptor interceptor) {
        mParamsInterceptor = interceptor;
        return this;
    }

    public HttpSimple upListener(ProgressListener listener) {
        mUpListener = listener;
        return this;
    }

    public HttpSimple downListener(ProgressListener listener) {
        mDownListener = listener;
        return this;
    }


    public HttpCancel enqueue(StringCallback callback) {
        // Parameters are read once here. For example, post() with plain values and no body
        // resolves to postNormal(url, headers, EMPTY_MAP, params).
        Map<String, Object> params = mParams.getParams();
        StringApi api = Http.api(StringApi.class, getHttpClient());
        Call call;
        switch (getApiType()) {
            case postBody:
                call = api.postBody(mUrl, mHeaders, params, mBody);
                break;
            case postPart:
                call = api.postPart(mUrl, mHeaders, EMPTY_MAP, params);
                break;
            case postNormal:
                call = api.postNormal(mUrl, mHeaders, EMPTY_MAP, params);
                break;
            default:
                call = api.getNormal(mUrl, mHeaders, params);
                break;
        }
        return enqueue(call, callback);
    }

    /**
     * Request shapes are chosen exactly as in the string variant, but through FileApi so that the
     * file callback receives the response.
     */
    public HttpCancel enqueue(FileCallback callback) {
        Map<String, Object> params = mParams.getParams();
        FileApi api = Http.api(FileApi.class, getHttpClient());
        Call call;
        switch (getApiType()) {
            case postBody:
                call = api.postBody(mUrl, mHeaders, params, mBody);
                break;
            case postPart:
                call = api.postPart(mUrl, mHeaders, EMPTY_MAP, params);
                break;
            case postNormal:
                call = api.postNormal(mUrl, mHeaders, EMPTY_MAP, params);
                break;
            default:
                call = api.getNormal(mUrl, mHeaders, params);
                break;
        }
        return enqueue(call, callback);
    }

    /**
     * Request shapes are chosen exactly as in the string variant, but through AppApi, whose calls
     * the callback consumes as JsonElement.
     */
    public HttpCancel enqueue(AppCallback<JsonElement> callback) {
        Map<String, Object> params = mParams.getParams();
        AppApi api = Http.api(AppApi.class, getHttpClient());
        Call call;
        switch (getApiType()) {
            case postBody:
                call = api.postBody(mUrl, mHeaders, params, mBody);
                break;
            case postPart:
                call = api.postPart(mUrl, mHeaders, EMPTY_MAP, params);
                break;
            case postNormal:
                call = api.postNormal(mUrl, mHeaders, EMPTY_MAP, params);
                break;
            default:
                call = api.getNormal(mUrl, mHeaders, params);
                break;
        }
        return enqueue(call, callback);
    }

    // A body wins over everything, then multipart params, then the chosen method.
    private ApiType getApiType() {
        // For example, a builder with post() and a part parameter but no body has isPart true, so
        // it returns postPart and the method is never consulted.
        if (mBody != null) {
            return ApiType.postBody;
        } else if (mParams.isPart()) {
            return ApiType.postPart;
        }
        switch (mMethod) {
            case "POST":
                return ApiType.postNormal;
            case "GET":
            default:
                return ApiType.getNormal;
        }
    }

    /**
     * A new client is configured on every enqueue, and the progress interceptor is added even when
     * both listeners are null.
     */
    private HttpClient getHttpClient() {
        return HttpClient.builder()
                .timeout(mTimeout)
                .baseUrl(mBaseUrl)
                .cookieJar(mCookieJar)
                .paramsInterceptor(mParamsInterceptor)
                .addInterceptor(new ProgressInterceptor(mUpListener, mDownListener));
    }

    /**
     * Shared final step for all three public enqueue methods, which pass raw Call values into this
     * generic signature.
     */
    private <T> HttpCancel enqueue(Call<T> call, BaseCallback<T> callback) {
        return HttpCall.create(call)
                .retryCount(mRetryCount)
                .loading(mLoading)
                .bindLifecycle(mLifeOwner, mLifeEvent)
                .enqueue(callback);
    }

    /**
     * The four request shapes that getApiType can select, each matching one method on each API
     * interface.
     */
    private enum ApiType {
        getNormal, postNormal, postPart, postBody
    }

}
