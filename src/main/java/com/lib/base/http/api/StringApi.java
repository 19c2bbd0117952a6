/*
 * Offers the same four request shapes as AppApi, but each answer arrives as the body's text.
 */
package com.lib.base.http.api;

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
import retrofit2.http.Url;

public interface StringApi {

    /**
     * When the service comes from Http.api, BaseConverterFactory reads the body into a String, so
     * a JSON answer arrives unparsed.
     */
    @GET
    Call<String> getNormal(@Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query);

    @POST
    @FormUrlEncoded
    Call<String> postNormal(@Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query, @FieldMap Map<String, Object> fields);

    @POST
    @Multipart
    Call<String> postPart(@Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query, @PartMap Map<String, Object> parts);

    /**
     * Gson writes the body as JSON.
     */
    @POST
    Call<String> postBody(@Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query, @Body Object body);
}
