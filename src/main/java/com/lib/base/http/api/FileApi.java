/*
 * Offers the same four request shapes as AppApi, but each answer is the raw ResponseBody.
 */
package com.lib.base.http.api;

import okhttp3.ResponseBody;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileApi {

    @GET
    @Streaming
    Call<ResponseBody> getNormal(@Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query);

    /**
     * Field values are written as their toString text, URL-encoded.
     */
    @POST
    @FormUrlEncoded
    @Streaming
    Call<ResponseBody> postNormal(@Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query, @FieldMap Map<String, Object> fields);

    @POST
    @Multipart
    @Streaming
    Call<ResponseBody> postPart(@Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query, @PartMap Map<String, Object> parts);

    @POST
    @Streaming
    Call<ResponseBody> postBody(@Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query, @Body Object body);
}
