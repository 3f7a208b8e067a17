/*
 * Retrofit endpoint declarations for socks, server and app listings. Each method returns a Call
 * that the caller must enqueue or execute, resolved against the base URL of the creating Retrofit
 * instance.
 */
package com.garleria.vpn.viewProfiles.api;

import com.garleria.vpn.api.beans.ServersList;
import com.garleria.vpn.api.beans.SocksList;
import com.garleria.vpn.viewProfiles.api.beans.AppsList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface ProfilesApiInterface {

    /**
     * This variant sends email and deviceId as headers, while the servers variant below sends the
     * same values as query parameters.
     */
    @Headers("Content-Type: application/json")
    @Deprecated
    @GET("socks")
    Call<SocksList> socks(@Header("email") String email, @Header("deviceId") String deviceId);

    @Headers("Content-Type: application/json")
    @Deprecated
    @GET("servers")
    Call<ServersList> getServers(@Query("email") String email, @Query("deviceId") String deviceId);

    /**
     * Overloads socks by arity. The whole Authorization value is sent as given, so the caller
     * supplies any scheme prefix.
     */
    @Headers("Content-Type: application/json")
    @GET("socks")
    Call<SocksList> socks(@Header("Authorization") String basicAccessToken);

    @Headers("Content-Type: application/json")
    @GET("servers")
    Call<ServersList> servers(@Header("Authorization") String basicAccessToken);

    /**
     * Relative path resolved against the base URL passed to the Retrofit instance that created
     * this interface.
     */
    @Headers("Content-Type: application/json")
    @GET("api/v1/apps/")
    Call<AppsList> apps();
}
