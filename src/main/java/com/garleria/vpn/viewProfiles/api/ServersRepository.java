/*
 * Builds Retrofit observables for the best-server, per-location config and server-list requests,
 * all against one fixed base URL through ApiClient and the ServersApi interface. The best-server
 * and server-list calls first read the current user's token from UserManagement. When the user or
 * token is missing or empty, they return an Observable that fails with an IOException instead of
 * sending a request. The config call sends no token. getInstance lazily creates a single shared
 * instance.
 */
package com.garleria.vpn.viewProfiles.api;

import com.garleria.vpn.api.ApiClient;
import com.garleria.vpn.api.beans.ConfigBean;
import com.garleria.vpn.api.beans.ServersList;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.utils.UserManagement;

import io.reactivex.Observable;

import java.io.IOException;

public class ServersRepository {

    private final static String BEST_SERVER_CODE = "us";
    private static ServersRepository mInstance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ServersRepository getInstance() {
        if (mInstance == null) {
            mInstance = new ServersRepository();
        }
        return mInstance;
    }

    public Observable<ConfigBean> getBestServer() {
        String token = "";
        if (UserManagement.getCurrentUser() != null && UserManagement.getCurrentUser().token != null) {
            token = UserManagement.getCurrentUser().token;
        }
        // A missing user, a null token and an empty token all end here, so subscribers get onError
        // and no request is made with a blank token.
        if (token.isEmpty()) {
            return Observable.error(new IOException("Empty user and token, ignoring - getBestServer"));
        }
        String baseUrl = "https://api.vpn-service.example/";
        return ApiClient.getClient(baseUrl)
                .create(ServersApi.class)
                .getBestServer(token, "us", 1);
    }

    /**
     * Unlike the other two calls, this one needs no logged-in user and sends only the location
     * code and the constant 1.
     */
    public Observable<ConfigBean> getConfig(final String locationCode) {
        String baseUrl = "https://api.vpn-service.example/";
        return ApiClient.getClient(baseUrl)
                .create(ServersApi.class)
                .getConfig(locationCode, 1);
    }

    public Observable<ServersList> servers() {
        String token = "";
        if (UserManagement.getCurrentUser() != null && UserManagement.getCurrentUser().token != null) {
            token = UserManagement.getCurrentUser().token;
        }
        if (token.isEmpty()) {
            return Observable.error(new IOException("Empty user and token, ignoring - servers"));
        }
        String baseUrl = "https://api.vpn-service.example/";
        return ApiClient.getClient(baseUrl)
                .create(ServersApi.class)
                .servers(token);
    }
}
