/*
 * Wraps the apps endpoint response: the "result" array parsed into AppsBean objects, plus a
 * "status" string.
 */
package com.garleria.vpn.viewProfiles.api.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppsList {

    @SerializedName("result")
    public List<AppsBean> result;

    @SerializedName("status")
    public String status;
}
