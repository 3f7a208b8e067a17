/*
 * Builds the body for a WireGuard config request. Its package-private fields are set only by the
 * constructor, and Gson writes them under the camelCase keys userId, serverId and deviceId.
 */
package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class WireguardRequest {
    @SerializedName("userId")
    int userId;

    @SerializedName("serverId")
    int serverId;

    @SerializedName("deviceId")
    String deviceId;

    public WireguardRequest(int userId, int serverId, String deviceId) {
        this.userId = userId;
        this.serverId = serverId;
        this.deviceId = deviceId;
    }

}
