/*
 * Holds a status reply with result, type, message, config and token. isError treats a result of
 * "ERR" in any letter case as failure.
 */
package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class StatusResponse {
    @SerializedName("result")
    public String result;
    @SerializedName("type")
    public String type;
    @SerializedName("msg")
    public String msg;
    @SerializedName("config")
    public String config;
    @SerializedName("token")
    public String token;

    public boolean isError() {
        // result must be non-null here, or this throws; "err" and "Err" also count as errors.
        return result.equalsIgnoreCase("ERR");
    }
}
