/*
 * Fluent holder of per-client options: builder() creates one, each setter returns it for chaining,
 * and Http.api reads the getters once while building a service, so later changes miss services
 * already built.
 */
package com.lib.base.http.core;

import com.lib.base.http.interceptor.ParamsInterceptor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.CookieJar;
import okhttp3.Interceptor;

/**
 * Per-call client options for Http.api. Zero or null values keep the defaults of Http.config().
 */
public class HttpClient {

    private long mTimeout;
    private String mBaseUrl;
    private CookieJar mCookieJar;
    private ParamsInterceptor mParamsInterceptor;
    private final List<Interceptor> mInterceptors = new ArrayList<>();

    public static HttpClient builder() {
        return new HttpClient();
    }

    /**
     * Milliseconds, used for connect, read and write alike.
     */
    public HttpClient timeout(long millis) {
        mTimeout = millis;
        return this;
    }

    /**
     * Relative urls of that service resolve against this instead of the config's base url.
     */
    public HttpClient baseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public HttpClient cookieJar(CookieJar cookieJar) {
        mCookieJar = cookieJar;
        return this;
    }

    /**
     * Replaces the config's params interceptor for this client.
     */
    public HttpClient paramsInterceptor(ParamsInterceptor interceptor) {
        mParamsInterceptor = interceptor;
        return this;
    }

    /**
     * These run in the order added, after the params interceptor.
     */
    public HttpClient addInterceptor(Interceptor interceptor) {
        mInterceptors.add(interceptor);
        return this;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public CookieJar getCookieJar() {
        return mCookieJar;
    }

    public ParamsInterceptor getParamsInterceptor() {
        return mParamsInterceptor;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Interceptor> getInterceptors() {
        return mInterceptors;
    }
}
