/*
 * Wraps a user reply: an error flag, a message, and the user data under "data".
 */
package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class UserResponse {

    @SerializedName("error")
    public boolean error;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public UserBean data;
}
