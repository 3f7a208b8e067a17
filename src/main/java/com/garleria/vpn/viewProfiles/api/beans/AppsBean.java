/*
 * Holds one app entry as Gson maps it from JSON: id, name, country code, three link fields, icon,
 * app id, a numeric VPN type and an enabled flag.
 */
package com.garleria.vpn.viewProfiles.api.beans;

import com.google.gson.annotations.SerializedName;

public class AppsBean {
    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @SerializedName("countryCode")
    public String countryCode;

    @SerializedName("amazonUrl")
    public String amazonUrl;

    @SerializedName("googleUrl")
    public String googleUrl;

    @SerializedName("othersUrl")
    public String othersUrl;

    @SerializedName("icon")
    public String icon;

    @SerializedName("appId")
    public String appId;

    @SerializedName("vpnType")
    public int vpnType;

    @SerializedName("enabled")
    public boolean enabled;

    /**
     * The JSON key here is "url", not the field name, so renaming the field is safe but changing
     * the annotation breaks parsing.
     */
    @SerializedName("url")
    public String iconUrl;
}
