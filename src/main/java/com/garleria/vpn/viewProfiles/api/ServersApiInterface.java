/*
 * Declares the Retrofit GET call that fetches the apps list as JSON and parses it into AppsList.
 */
package com.garleria.vpn.viewProfiles.api;

import com.garleria.vpn.viewProfiles.api.beans.AppsList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface ServersApiInterface {
    @Headers({"Content-Type: application/json"})
    @GET("api/v1/apps/")
    Call<AppsList> apps();
}
