package com.lib.base.http.core;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Request parameters. A File value makes the request multipart: getParams turns it into a file
 * part whose key carries the file name, as Retrofit's @PartMap writes the key into
 * Content-Disposition as name="key".
 */
public class HttpParams {

    /**
     * LinkedHashMap keeps parameters in insertion order. Putting a key again replaces its value
     * but keeps its first position.
     */
    private final Map<String, Object> mParams = new LinkedHashMap<>();

    public static HttpParams create() {
        return new HttpParams();
    }

    public HttpParams put(String key, Object value) {
        mParams.put(key, value);
        return this;
    }

    /**
     * A null map is ignored. Its entries overwrite values under equal keys.
     */
    public HttpParams put(Map<String, Object> map) {
        if (map != null) {
            mParams.putAll(map);
        }
        return this;
    }

    /**
     * Null values are left out; File values become RequestBody parts.
     */
    public Map<String, Object> getParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof File) {
                File file = (File) value;
                // Returns null for an unknown extension, hence the octet-stream fallback.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                // Example: key "avatar" with photo.png becomes avatar"; filename="photo.png, which
                // the part header completes to name="avatar"; filename="photo.png".
                params.put(entry.getKey() + "\"; filename=\"" + file.getName(),
                        RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
            } else if (value != null) {
                params.put(entry.getKey(), value);
            }
        }
        return params;
    }

    /**
     * True when any value is a File or a RequestBody.
     */
    public boolean isPart() {
        for (Object value : mParams.values()) {
            if (value instanceof File || value instanceof RequestBody) {
                return true;
            }
        }
        return false;
    }
}
