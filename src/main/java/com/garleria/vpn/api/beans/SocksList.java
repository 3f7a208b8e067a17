/*
 * Gson-mapped response envelope carrying a list of SocksDetails under the data key, with an error
 * flag.
 */
package com.garleria.vpn.api.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SocksList {

    /**
     * Primitive, so a response without an error key reads as false.
     */
    @SerializedName("error")
    public boolean error;

    @SerializedName("data")
    public List<SocksDetails> list;

    public List<SocksDetails> getList() {
        return list;
    }

    public boolean isError() {
        return error;
    }
}
