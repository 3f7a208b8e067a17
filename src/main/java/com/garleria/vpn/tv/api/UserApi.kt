/*
 * Retrofit interface for the account server: each method maps to one relative path and returns an
 * RxJava Observable of the parsed body. The form-encoded POSTs send their arguments as form
 * fields. Three methods pass a token in the authorization header.
 */
package com.garleria.vpn.tv.api

import com.garleria.vpn.api.beans.UserResponse

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface UserApi {

    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String,
              @Field("password") password: String,
              @Field("deviceId") deviceId: String
    ): Observable<UserResponse>

    /**
     * Sends ten form fields; paymentDate and subExpire are written as plain Long numbers.
     */
    @FormUrlEncoded
    @POST("register-user")
    fun registerManual(@Field("email") email: String,
                       @Field("name") name: String,
                       @Field("password") password: String,
                       @Field("deviceId") deviceId: String,
                       @Field("deviceInfo") deviceInfo: String,
                       @Field("purchaseData") purchaseData: String,
                       @Field("paymentDate") paymentDate: Long,
                       @Field("subExpire") subExpire: Long,
                       @Field("platform") platform: String,
                       @Field("version") version: String): Observable<UserResponse>


    /**
     * A GET, so the email goes in the query string; the answer is in data.exists, and data may be
     * null.
     */
    @GET("exists")
    fun exists(@Query("email") email: String): Observable<ExistsResponse>

    /**
     * The body is typed as a plain String, not a JSON model.
     */
    @FormUrlEncoded
    @POST("reset-password")
    fun resetPassword(@Field("email") email: String): Observable<String>

    /**
     * Shares its path with updatePaymentSku, but sends an explicit subExpire instead of sku and
     * paymentDate.
     */
    @FormUrlEncoded
    @POST("updatePayment")
    fun updatePayment(@Header("authorization") authorization: String,
                      @Field("purchaseData") purchaseData: String,
                      @Field("subExpire") subExpire: Long): Observable<UserResponse>

    /**
     * A purchase without a known end: the server works it out from the SKU and payment date.
     */
    @FormUrlEncoded
    @POST("updatePayment")
    fun updatePaymentSku(@Header("authorization") authorization: String,
                         @Field("purchaseData") purchaseData: String,
                         @Field("sku") sku: String,
                         @Field("paymentDate") paymentDate: Long): Observable<UserResponse>

    /**
     * Sends only the authorization header, with no body or query.
     */
    @GET("validate-user")
    fun validateUser(@Header("authorization") authorization: String): Observable<UserResponse>
}
