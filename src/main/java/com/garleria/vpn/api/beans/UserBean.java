/*
 * Gson model of the backend's user account, holding credentials, referral code, session token and
 * subscription state.
 */
package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's user; kept in TinyDB as JSON. subscription_expire is in seconds.
 */
@Keep
public class UserBean {
    @SerializedName("id")
    public int id;
    @SerializedName("email")
    public String email;
    @SerializedName("password")
    public String password;
    /**
     * Compare against System.currentTimeMillis() / 1000, since this value counts seconds rather
     * than milliseconds.
     */
    @SerializedName("subscription_expire")
    public long subscription_expire;
    @SerializedName("ref_code")
    public String ref_code;
    @SerializedName("token")
    public String token;
    @SerializedName("enabled")
    public boolean enabled;
    @SerializedName("expired")
    public boolean expired;
}
