package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;

import com.revenuecat.purchases.models.PurchaseState;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the RevenueCat SDK (a billing service, not rebuilt here). This device has no store:
 * nothing is for sale, a purchase ends unpaid and every customer has no subscription.
 */
public final class Purchases {

    private static Purchases sharedInstance;

    private String appUserId = "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");

    private Purchases() {
    }

    public static Purchases configure(Context context, String apiKey) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured");
        }
        return sharedInstance;
    }

    public String getAppUserID() {
        return appUserId;
    }

    public void logIn(String newAppUserId, Callback<CustomerInfo> callback) {
        appUserId = newAppUserId;
        callback.onReceived(new CustomerInfo(appUserId));
    }

    public void syncPurchases() {
    }

    public void getCustomerInfo(Callback<CustomerInfo> callback) {
        callback.onReceived(new CustomerInfo(appUserId));
    }

    public void restorePurchases(Callback<CustomerInfo> callback) {
        callback.onReceived(new CustomerInfo(appUserId));
    }

    /** No store, so no product is found. */
    public void getProducts(List<String> productIds, Callback<List<StoreProduct>> callback) {
        callback.onReceived(new ArrayList<>());
    }

    /** No store, so every offering is empty. */
    public void getOfferingProducts(String offeringId, Callback<List<StoreProduct>> callback) {
        callback.onReceived(new ArrayList<>());
    }

    /** The purchase is never completed: its transaction is not in the purchased state. */
    public void purchase(Activity activity, String productId, PurchaseCallback callback) {
        StoreTransaction transaction = new StoreTransaction(Collections.singletonList(productId),
                System.currentTimeMillis(), PurchaseState.UNSPECIFIED_STATE);
        callback.onCompleted(transaction, new CustomerInfo(appUserId));
    }

    public interface Callback<T> {
        void onReceived(T result);

        void onError(PurchasesError error);
    }

    public interface PurchaseCallback {
        void onCompleted(StoreTransaction transaction, CustomerInfo customerInfo);

        void onError(PurchasesError error, boolean userCancelled);
    }
}
