/*
 * Gson-mapped response envelope holding one SocksDetails under data, plus an error flag and
 * message.
 */
package com.garleria.vpn.api.beans;

import com.google.gson.annotations.SerializedName;

public class SocksBean {

    @SerializedName("data")
    public SocksDetails data;

    @SerializedName("error")
    public Boolean error;

    @SerializedName("message")
    public String message;
}
