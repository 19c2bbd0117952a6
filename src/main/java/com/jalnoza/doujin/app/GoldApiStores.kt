package com.jalnoza.doujin.app

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.entity.AppUpdateBean
import com.jalnoza.doujin.entity.LiveAdBean
import com.jalnoza.doujin.entity.LiveInfoBean
import com.jalnoza.doujin.entity.LiveListBean
import com.jalnoza.doujin.entity.MeCourseBean
import com.jalnoza.doujin.entity.NewsSubBean
import com.jalnoza.doujin.entity.NewsTabBean
import com.jalnoza.doujin.entity.User
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Io api
 * 管理服务器数据
 */
interface GoldApiStores {

    /**
     * 更新版本检测
     */
    @GET("api/app/checking/versionChecking")
    fun versionChecking(@Query("versionNo") versionNo: Int): Call<AppResult<AppUpdateBean>>

    /**
     * 文件下载
     */
    @POST("api/app/checking/versionPackage")
    @Streaming
    @FormUrlEncoded
    fun versionPackage(@FieldMap params: @JvmSuppressWildcards Map<String, Any>): Call<ResponseBody>

    /**
     * 用户登陆
     */
    @POST("api/app/customer/login")
    @FormUrlEncoded
    fun login(@FieldMap params: Map<String, Any>): Call<AppResult<User>>

    /**
     * 根据手机号和验证码 注册用户
     */
    @POST("api/app/customer/register")
    @FormUrlEncoded
    fun register(@Field("phone") phone: String, @Field("smsCode") smsCode: String): Call<AppResult<User>>

    /**
     * 发送短信
     */
    @POST("api/app/customer/sendSms")
    @FormUrlEncoded
    fun sendSms(@Field("type") type: String, @Field("phone") phone: String): Call<AppResult<Any>>


    /**
     * 网易RIM token
     */
    @POST("https://api.netease.im/nimserver/user/getToken.action")
    @FormUrlEncoded
    fun getNERTCToken(@Field("uid") uid: Long): Call<JsonObject>


    @POST("api/app/customer/getCustomerInfo")
    fun getCustomerInfo(): Call<AppResult<User>>

    /**
     * 修改密码前校验验证码
     */
    @POST("api/app/customer/updatePwdCheckCode")
    @FormUrlEncoded
    fun updatePwdCheckCode(@Field("phone") phone: String, @Field("smsCode") smsCode: String): Call<AppResult<JsonObject>>

    /**
     * 上传头像图片
     */
    @Multipart
    @POST("api/app/customer/uploadAvatar")
    fun uploadImage(@PartMap partParams: Map<String, Any>): Call<AppResult<Any>>


    /**
     * 身份验证修改密码
     */
    @POST("api/app/customer/updatePassword")
    @FormUrlEncoded
    fun updatePassword(@Field("phone") phone: String, @Field("password") password: String, @Field("updatePwdSign") updatePwdSign: String): Call<AppResult<Any>>


    /**
     * 身份验证更换用户绑定手机号
     */
    @POST("api/app/customer/updatePhone")
    @FormUrlEncoded
    fun updatePhone(@Field("phone") phone: String, @Field("smsCode") smsCode: String): Call<AppResult<Any>>


    /**
     * 修改名称
     */
    @POST("api/app/customer/updateCustomerInfo")
    @FormUrlEncoded
    fun updateName(@Field("name") name: String): Call<AppResult<Any>>


    /**
     * 举报或者投诉
     */
    @POST("api/app/reportFeedBack/complaint")
    @FormUrlEncoded
    fun complaint(@Field("content") content: String, @Field("toCustomerId") toCustomerId: String, @Field("reportType") reportType: Int): Call<AppResult<Any?>>


    /**
     * 意见反馈
     */
    @POST("api/app/reportFeedBack/feedBack")
    @FormUrlEncoded
    fun feedBack(@Field("content") content: String): Call<AppResult<Any>>


    /**
     * 课程列表
     */
    @POST("api/app/course/getList")
    fun getCourseList(): Call<AppResult<MeCourseBean>>


    /**
     * 广告
     */
    @POST("api/app/ad/getAds")
    fun getAds(): Call<AppResult<List<LiveAdBean>>>

    /**
     * 添加密码
     */
    @FormUrlEncoded
    @POST("api/app/customer/addPassword")
    fun addPassword(@Field("password") password: String): Call<AppResult<Any>>

    /**
     * 按账号查找用户
     */
    @FormUrlEncoded
    @POST("api/app/customer/selectCustomer")
    fun selectCustomer(@Field("account") account: String): Call<AppResult<User?>>


    /**
     * 资讯类型标签
     */
    @POST("api/app/news/label")
    fun newsLabel(): Call<AppResult<List<NewsTabBean>>>


    /**
     * 资讯分页列表
     */
    @POST("api/app/news/page")
    @FormUrlEncoded
    fun newsPage(@Field("labelId") labelId: String, @Field("pageNo") pageNo: Int, @Field("pageSize") pageSize: Int, @Field("eIndex") eIndex: Int): Call<AppResult<NewsSubBean>>


    /**
     * 直播间列表
     */
    @POST("api/app/home/getRoomList")
    fun getRoomList(): Call<AppResult<LiveListBean>>

    /**
     * 直播间详情
     */
    @POST("api/app/home/getRoomInfo")
    @FormUrlEncoded
    fun getRoomInfo(@Field("roomId") roomId: String): Call<AppResult<LiveInfoBean>>


    /**
     * 普通Get请求
     */
    @GET
    fun getNormal(@Url url: String, @HeaderMap headerParams: Map<String, Any>, @QueryMap queryParams: Map<String, Any>): Call<AppResult<JsonElement>>

    /**
     * 普通Post请求
     */
    @POST
    @FormUrlEncoded
    fun postNormal(@Url url: String, @HeaderMap headerParams: Map<String, Any>, @QueryMap queryParams: Map<String, Any>, @FieldMap fieldParams: Map<String, Any>): Call<AppResult<JsonElement>>

    /**
     * 普通PartBody Post请求
     */
    @Multipart
    @POST
    fun postPart(@Url url: String, @HeaderMap headerParams: Map<String, Any>, @QueryMap queryParams: Map<String, Any>, @PartMap partParams: Map<String, Any>): Call<AppResult<JsonElement>>

    /**
     * 普通PostBody Post请求
     */
    @POST
    fun postBody(@Url url: String, @HeaderMap headerParams: Map<String, Any>, @QueryMap queryParams: Map<String, Any>, @Body body: Any): Call<AppResult<JsonElement>>
}
