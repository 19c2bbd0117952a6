/*
 * Rewrites each outgoing request and sends the rebuilt request down the chain. Subclass headers
 * are set first, then subclass parameters are merged into whichever place the shape of the body
 * calls for. getHeaders and getParams are called once per request, so a subclass may return
 * different values on each call.
 */
package com.lib.base.http.interceptor;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Adds common headers and parameters, supplied by subclasses, to every request. Parameters go
 * into the form of a form post (or of a post with an empty body), into the parts of a multipart
 * post and into the query otherwise. A parameter the request already carries is kept.
 */
public abstract class ParamsInterceptor implements Interceptor {

    /**
     * Adds no headers by default; a null value in the returned map is skipped.
     */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /**
     * Adds no parameters by default, which makes intercept forward the request with only the
     * headers changed.
     */
    public Map<String, String> getParams() {
        return Collections.emptyMap();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            if (header.getValue() != null) {
                // header() replaces any header of the same name that the request already has,
                // rather than adding a second one.
                builder.header(header.getKey(), header.getValue());
            }
        }
        Map<String, String> params = getParams();
        RequestBody body = request.body();
        // Checked after the headers are set, so a subclass that adds only headers still has them
        // applied.
        if (params.isEmpty()) {
            return chain.proceed(builder.build());
        }
        // A zero-length body, such as an empty post, is replaced by a form. A body of unknown
        // length (-1) that is neither form nor multipart falls through to the query branch.
        if (body instanceof FormBody || (body != null && body.contentLength() == 0)) {
            FormBody.Builder form = new FormBody.Builder();
            Set<String> names = new HashSet<>();
            if (body instanceof FormBody) {
                FormBody old = (FormBody) body;
                for (int i = 0; i < old.size(); i++) {
                    // Fields are copied in their encoded form so they are not encoded a second
                    // time. The names set holds the decoded names, so they compare directly with
                    // the plain parameter keys.
                    form.addEncoded(old.encodedName(i), old.encodedValue(i));
                    names.add(old.name(i));
                }
            }
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null && !names.contains(param.getKey())) {
                    form.add(param.getKey(), param.getValue());
                }
            }
            // The method is kept as it is, so a POST stays a POST and only its body changes.
            builder.method(request.method(), form.build());
        } else if (body instanceof MultipartBody) {
            MultipartBody old = (MultipartBody) body;
            // Reusing the old boundary and type keeps the original parts byte-for-byte the same in
            // the rebuilt body.
            MultipartBody.Builder multipart = new MultipartBody.Builder(old.boundary()).setType(old.type());
            for (MultipartBody.Part part : old.parts()) {
                multipart.addPart(part);
            }
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    multipart.addFormDataPart(param.getKey(), param.getValue());
                }
            }
            builder.method(request.method(), multipart.build());
        } else {
            HttpUrl url = request.url();
            HttpUrl.Builder urlBuilder = url.newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // queryParameter is non-null when the key is already in the query with a value,
                // and that value is then left alone.
                if (param.getValue() != null && url.queryParameter(param.getKey()) == null) {
                    urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                }
            }
            builder.url(urlBuilder.build());
        }
        return chain.proceed(builder.build());
    }
}
