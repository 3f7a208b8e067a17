/*
 * Snapshot of a purchasable product's id, formatted price, currency, micros amount and title,
 * built by one of two static factories from either a Play Billing ProductDetails or a RevenueCat
 * StoreProduct; the private constructor forces use of these factories and no setters exist, so
 * values are fixed after creation.
 */
package com.garleria.vpn.models;

import com.android.billingclient.api.ProductDetails;
import com.revenuecat.purchases.models.StoreProduct;

public class SkuDetailsWrapper {

    String sku;
    String price;
    String originalPrice;
    long originalPriceAmountMicros;
    String priceCurrencyCode;
    String title;

    /**
     * No code here changes it, so hasTrial() returns true for every product.
     */
    private boolean hasTrial = true;
    /**
     * Stays empty for products built from ProductDetails; only fromStoreProduct fills it.
     */
    String billingPeriod = "";

    public static SkuDetailsWrapper fromProductDetails(ProductDetails details) {
        SkuDetailsWrapper skuDetailsWrapper = new SkuDetailsWrapper();
        skuDetailsWrapper.sku = details.getProductId();
        // Reads the one-time offer, so price and originalPrice get the same formatted string.
        skuDetailsWrapper.originalPrice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        skuDetailsWrapper.price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        skuDetailsWrapper.priceCurrencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        skuDetailsWrapper.originalPriceAmountMicros = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
        skuDetailsWrapper.title = details.getTitle();
        return skuDetailsWrapper;
    }

    public static SkuDetailsWrapper fromStoreProduct(StoreProduct details) {
        SkuDetailsWrapper skuDetailsWrapper = new SkuDetailsWrapper();
        skuDetailsWrapper.sku = details.getPurchasingData().getProductId();
        skuDetailsWrapper.originalPrice = details.getPrice().getFormatted();
        skuDetailsWrapper.price = details.getPrice().getFormatted();
        skuDetailsWrapper.priceCurrencyCode = details.getPrice().getCurrencyCode();
        skuDetailsWrapper.originalPriceAmountMicros = details.getPrice().getAmountMicros();
        skuDetailsWrapper.title = details.getTitle();
        // Base plan period as value and lower-case unit, e.g. value 1 and unit MONTH give "1
        // month".
        skuDetailsWrapper.billingPeriod = details.getSubscriptionOptions().getBasePlan().getBillingPeriod().getValue() + " " +
                details.getSubscriptionOptions().getBasePlan().getBillingPeriod().getUnit().name().toLowerCase();
        return skuDetailsWrapper;
    }

    private SkuDetailsWrapper(){}

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    /**
     * Price in millionths of the currency unit, e.g. 4990000 for 4.99.
     */
    public long getOriginalPriceAmountMicros() {
        return originalPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasTrial() {
        return hasTrial;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }
}
