package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * One SOCKS5 proxy of the backend's list.
 */
@Keep
public class SocksDetails {
    @SerializedName("ip")
    public String ip;
    @SerializedName("port")
    public int port;
    @SerializedName("geo")
    public String geo;
}
