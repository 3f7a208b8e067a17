/*
 * Looks up, requests and stores WireGuard configs per server. getWgConfig reads the local
 * database. fetchWgConfig asks the backend for a config for the current user, server and device.
 * saveWgConfig checks that response, copies its data into a WgConfigs row and inserts it, and its
 * ObservableSource return type fits flatMap after fetchWgConfig.
 */
package com.garleria.vpn.api;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.api.beans.WgConfigResponse;
import com.garleria.vpn.api.beans.WireguardRequest;
import com.garleria.vpn.database.dao.WgConfigsDAO;
import com.garleria.vpn.database.entity.WgConfigs;
import com.garleria.vpn.utils.DeviceInformation;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.viewProfiles.api.ServersApi;

import java.io.IOException;
import java.util.NoSuchElementException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

/**
 * WireGuard configs: the one stored for a server, else one the backend issues.
 */
public class WireguardRepository {

    /**
     * The DAO is resolved through Koin when the repository is constructed, so constructing it
     * before AppObj.onCreate fails.
     */
    private final WgConfigsDAO dao = AppObj.getDefaultInstance().wgConfigsDao();

    /** Errors when no config is stored for the server. */
    public Observable<WgConfigs> getWgConfig(int serverId) {
        // The query runs on the subscribing thread, and each subscription queries again.
        return Observable.fromCallable(() -> {
            WgConfigs config = dao.getByServerId(serverId);
            if (config == null) {
                throw new NoSuchElementException("No WireGuard config for server " + serverId);
            }
            return config;
        });
    }

    public Observable<WgConfigResponse> fetchWgConfig(int serverId) {
        // A signed-out state sends user id 0, along with the empty token from
        // UsersRepository.token().
        int userId = UserManagement.getCurrentUser() == null ? 0 : UserManagement.getCurrentUser().id;
        String deviceId = DeviceInformation.getDeviceId(AppObj.getGlobalContext());
        return ApiClient.createRetrofitService(ServersApi.class)
                .wireguardConfig(UsersRepository.token(), new WireguardRequest(userId, serverId, deviceId));
    }

    public ObservableSource<WgConfigs> saveWgConfig(WgConfigResponse response) {
        return Observable.fromCallable(() -> {
            // A response flagged as an error, or one without data, becomes an IOException carrying
            // the backend's message, so it reaches onError instead of storing an empty row.
            if (response.error || response.data == null) {
                throw new IOException("No WireGuard config: " + response.message);
            }
            WgConfigs config = new WgConfigs();
            config.serverId = response.data.serverID;
            config.userId = response.data.userID;
            config.deviceId = response.data.deviceID;
            config.wgConfig = response.data.wgConfig;
            dao.insert(config);
            return config;
        });
    }
}
