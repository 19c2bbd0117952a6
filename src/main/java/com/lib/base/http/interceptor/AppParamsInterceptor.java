/*
 * Supplies the parameters that ParamsInterceptor merges into each request. It reads Http.config()
 * again on every call, so a changed app config applies from the next request on.
 */
package com.lib.base.http.interceptor;

import com.lib.base.http.Http;
import com.lib.base.http.core.HttpConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the AppConfig's user id (under getUserIdKey()), login mark ("userLoginMark") and version
 * ("version") with every request.
 */
public class AppParamsInterceptor extends ParamsInterceptor {

    @Override
    public Map<String, String> getParams() {
        HttpConfig.AppConfig appConfig = Http.config().getAppConfig();
        if (appConfig == null) {
            // An empty map makes the base class forward the request with only its headers applied.
            return Collections.emptyMap();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // Any of these values may be null, and the base class skips null values, so that parameter
        // is simply left out.
        params.put(appConfig.getUserIdKey(), appConfig.getUserId());
        params.put("userLoginMark", appConfig.getUserLoginMark());
        params.put("version", appConfig.getVersion());
        return params;
    }
}
