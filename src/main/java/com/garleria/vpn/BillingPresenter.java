/*
 * Declares the billing layer the app talks to: lifecycle hooks, buying by offering or by single
 * product id, restoring, product and offering price queries, and sending a purchase's JSON for
 * verification. storeExpiration exposes the store's subscription end as an RxJava stream.
 */
package com.garleria.vpn;

import android.app.Activity;
import android.app.Application;

import java.util.List;

import io.reactivex.Observable;

/**
 * Purchases, restores and price queries of the store.
 */
public interface BillingPresenter {
    void init(Application application);

    void onCreate();

    void onDestroy();

    void setupBilling();

    String getDefaultOffering();

    /**
     * Buys from a named offering and carries a product type. The overload below buys one product
     * id directly.
     */
    void handlePurchase(String offering, Activity activity, String productType);

    void handlePurchase(String skuId, Activity activity);

    void restorePurchase();

    void querySkuDetailsAsync(List<String> skuIdsList);

    /**
     * Same query, narrowed to a product type.
     */
    void querySkuDetailsAsync(List<String> skuIdsList, String productType);

    void queryOffering(String offeringId);

    void verifyPayment(String purchaseJson);

    void onBillingServiceDisconnected();

    /** The store's latest subscription end, in seconds. */
    Observable<Long> storeExpiration();
}
