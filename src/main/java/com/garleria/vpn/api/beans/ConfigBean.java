/*
 * Gson model of a backend answer holding an error flag and one server's OpenVPN details, with JSON
 * keys matching the field names. fromServerDetails builds the same Details from a server object
 * held locally.
 */
package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's best server with its OpenVPN config.
 */
@Keep
public class ConfigBean {
    @SerializedName("error")
    public boolean error;
    @SerializedName("data")
    public Details data;

    /**
     * The inverse of the mapping MainActivityPresenter makes from Details to ServerDetails.
     */
    public static Details fromServerDetails(ServerDetails serverDetails) {
        // Copies four fields one to one; a null serverDetails throws NullPointerException at the
        // first read.
        Details details = new Details();
        details.OpenVPN_ConfigData = serverDetails.config;
        details.CountryShort = serverDetails.geo;
        details.IP = serverDetails.ip;
        details.CountryLong = serverDetails.title;
        return details;
    }

    @Keep
    public static class Details {
        @SerializedName("OpenVPN_ConfigData")
        public String OpenVPN_ConfigData;
        @SerializedName("CountryShort")
        public String CountryShort;
        @SerializedName("IP")
        public String IP;
        @SerializedName("CountryLong")
        public String CountryLong;
    }
}
