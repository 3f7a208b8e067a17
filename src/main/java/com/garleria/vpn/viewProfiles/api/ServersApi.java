/*
 * Retrofit endpoints, each returning an RxJava Observable: the server list, the best server, a
 * config for a code and version, and a WireGuard config posted as a request body. getConfig sends
 * no Authorization header, unlike the other three.
 */
package com.garleria.vpn.viewProfiles.api;

import com.garleria.vpn.api.beans.ConfigBean;
import com.garleria.vpn.api.beans.ServersList;
import com.garleria.vpn.api.beans.WgConfigResponse;
import com.garleria.vpn.api.beans.WireguardRequest;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Servers and configs of the VPN backend. Tokens are sent as the Authorization value as given.
 */
public interface ServersApi {

    @GET("servers")
    Observable<ServersList> servers(@Header("Authorization") String token);

    /**
     * code and version go out as query parameters: getBestServer(t, "us", 2) requests
     * best-server?code=us&version=2 with t as the Authorization header.
     */
    @GET("best-server")
    Observable<ConfigBean> getBestServer(@Header("Authorization") String token,
                                         @Query("code") String code,
                                         @Query("version") int version);

    @GET("config")
    Observable<ConfigBean> getConfig(@Query("code") String code, @Query("version") int version);

    @POST("wireguard")
    Observable<WgConfigResponse> wireguardConfig(@Header("Authorization") String token,
                                                 @Body WireguardRequest request);
}
