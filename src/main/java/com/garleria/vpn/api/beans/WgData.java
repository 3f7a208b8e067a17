/*
 * Carries one WireGuard config record. Gson maps the camelCase JSON keys userId, serverId and
 * deviceId onto the differently cased fields.
 */
package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class WgData {

    @SerializedName("id")
    public int id;

    @SerializedName("userId")
    public int userID;

    @SerializedName("serverId")
    public int serverID;

    @SerializedName("deviceId")
    public String deviceID;

    @SerializedName("wgConfig")
    public String wgConfig;

}
