/*
 * Holds one purchasable plan read from JSON by Gson: store SKUs, display text, price with
 * currency, and length in days.
 */
package com.garleria.vpn.api.beans;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class PaymentType {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;
    /**
     * With no annotation, Gson still maps this from the JSON key amazon_sku, the field's own name.
     */
    public String amazon_sku;
    @SerializedName("google_sku")
    public String google_sku;
    @SerializedName("description")
    public String description;
    @SerializedName("sub_info")
    public String sub_info;
    @SerializedName("price")
    public double price;
    @SerializedName("currency")
    public String currency;
    @SerializedName("period_days")
    public int period_days;
}
