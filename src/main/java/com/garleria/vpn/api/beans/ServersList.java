/*
 * Wraps a server-list reply: an error flag, a config string, and the ServerDetails entries Gson
 * fills from the "list" key.
 */
package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ServersList {
    @SerializedName("error")
    public boolean error;

    @SerializedName("config")
    public String config;

    @SerializedName("list")
    public List<ServerDetails> list;

    public boolean isError() {
        return error;
    }
}
