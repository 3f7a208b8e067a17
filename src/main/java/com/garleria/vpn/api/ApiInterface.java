/*
 * Declares a Retrofit form-encoded POST that applies a referral code to a user id and returns the
 * updated user response.
 */
package com.garleria.vpn.api;

import com.garleria.vpn.api.beans.UserResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("activate-ref-code")
    Call<UserResponse> activateRefCode(@Field("userId") int userId, @Field("code") String code);
}
