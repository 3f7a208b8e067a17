/*
 * Lazily created singleton that builds a fresh Retrofit service on each call and enqueues
 * best-server and config requests, passing results to the caller's callback.
 */
package com.garleria.vpn.api;

import com.garleria.vpn.api.beans.ConfigBean;
import com.garleria.vpn.utils.VersionUtils;

import retrofit2.Callback;

public class ServersRepository {
    private static ServersRepository mInstance;


    private static final String BEST_SERVER_CODE = "us";

    public static ServersRepository getInstance(){
        if(mInstance == null){
            mInstance = new ServersRepository();
        }
        return mInstance;
    }

    /**
     * The endpoint depends on VersionUtils.isChinaVersion(): either the socks best-server call or
     * the regular best-server call, both with the same country code. The raw Callback type lets
     * one callback receive either response type.
     */
    public void getBestServer(Callback callback){
        ApiInterface apiInterface = ApiClient.createRetrofitService(ApiInterface.class);
        if(VersionUtils.isChinaVersion()){
            apiInterface.socksBest("test@test.com", "FFDSDSDSDSDSD", BEST_SERVER_CODE).enqueue(callback);
        } else {
            apiInterface.getBestServer(BEST_SERVER_CODE, 1).enqueue(callback);
        }
    }

    public void getConfig(String email, Callback<ConfigBean> callback){
        ApiInterface apiInterface = ApiClient.createRetrofitService(ApiInterface.class);
        apiInterface.getConfig(email, 1).enqueue(callback);
    }
}
