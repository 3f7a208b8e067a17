/*
 * Turns the callback calls of the RevenueCat Purchases SDK into RxJava 2 Observables. Each
 * Observable.create starts its SDK call when subscribed. The shared callback helper then forwards
 * one result and completes, or turns the SDK error into an Exception carrying its message. init
 * must run before the other methods, since all of them use Purchases.getSharedInstance. Offering
 * and product queries come back as SkuDetailsWrapper lists, and purchases and restores as
 * PurchaseResponse holders.
 */
package com.garleria.vpn;

import android.app.Activity;
import android.app.Application;

import com.garleria.vpn.models.SkuDetailsWrapper;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

/**
 * RevenueCat purchases as RxJava 2 streams.
 */
public class RevenueCat {

    private static final String API_KEY = "goog_garleria_vpn";

    /**
     * Pairs the customer's entitlement state with the store transaction that produced it.
     */
    public static class PurchaseResponse {
        public CustomerInfo info;
        /** Null for a restore, which has no transaction. */
        public StoreTransaction tx;

        PurchaseResponse(CustomerInfo info, StoreTransaction tx) {
            this.info = info;
            this.tx = tx;
        }
    }

    public static void init(Application application) {
        Purchases.configure(application, API_KEY);
    }

    public static void logIn(String appUserId, String email) {
        // callback(null) drops both the result and any error, so callers learn nothing about the
        // outcome.
        Purchases.getSharedInstance().logIn(appUserId, callback(null));
    }

    /** Run once per install: brings earlier store purchases to RevenueCat. */
    public void initPurchases() {
        Purchases.getSharedInstance().syncPurchases();
    }

    /** Buys the first product of the offering. */
    public Observable<PurchaseResponse> handlePurchase(String offering, Activity activity) {
        // Two SDK calls run in sequence: fetching the offering's products, then buying the first
        // one. Any other products are ignored, and an empty offering fails with
        // IllegalStateException. Each new subscription fetches again.
        return Observable.<List<StoreProduct>>create(emitter ->
                Purchases.getSharedInstance().getOfferingProducts(offering, callback(emitter)))
                .flatMap(products -> products.isEmpty()
                        ? Observable.<PurchaseResponse>error(new IllegalStateException("No products in offering " + offering))
                        : handleProductPurchase(products.get(0).getPurchasingData().getProductId(), activity));
    }

    public Observable<PurchaseResponse> handleProductPurchase(String productId, Activity activity) {
        // Each subscription launches a new purchase flow, so subscribing twice opens two purchase
        // screens.
        return Observable.create(emitter ->
                Purchases.getSharedInstance().purchase(activity, productId, new Purchases.PurchaseCallback() {
                    @Override
                    public void onCompleted(StoreTransaction transaction, CustomerInfo customerInfo) {
                        emitter.onNext(new PurchaseResponse(customerInfo, transaction));
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(PurchasesError error, boolean userCancelled) {
                        // The userCancelled flag is not passed on, so a cancellation and a failure
                        // both arrive as a plain Exception with the SDK's message.
                        emitter.onError(new Exception(error.getMessage()));
                    }
                }));
    }

    public Observable<PurchaseResponse> restorePurchases() {
        return Observable.<CustomerInfo>create(emitter ->
                Purchases.getSharedInstance().restorePurchases(callback(emitter)))
                .map(info -> new PurchaseResponse(info, null));
    }

    public Observable<CustomerInfo> customerInfo() {
        return Observable.create(emitter -> Purchases.getSharedInstance().getCustomerInfo(callback(emitter)));
    }

    public Observable<List<SkuDetailsWrapper>> queryOffering(String offeringId) {
        return Observable.<List<StoreProduct>>create(emitter ->
                Purchases.getSharedInstance().getOfferingProducts(offeringId, callback(emitter)))
                .map(RevenueCat::toSkuDetails);
    }

    public Observable<List<SkuDetailsWrapper>> querySku(List<String> productIds) {
        return Observable.<List<StoreProduct>>create(emitter ->
                Purchases.getSharedInstance().getProducts(productIds, callback(emitter)))
                .map(RevenueCat::toSkuDetails);
    }

    private static List<SkuDetailsWrapper> toSkuDetails(List<StoreProduct> products) {
        // Keeps the SDK's product order. An empty input gives an empty list.
        List<SkuDetailsWrapper> list = new ArrayList<>();
        for (StoreProduct product : products) {
            list.add(SkuDetailsWrapper.fromStoreProduct(product));
        }
        return list;
    }

    /** Passes one result, or the error, to the emitter (none for a call nobody waits on). */
    private static <T> Purchases.Callback<T> callback(ObservableEmitter<T> emitter) {
        return new Purchases.Callback<T>() {
            @Override
            public void onReceived(T result) {
                // With a null emitter, the result is simply discarded.
                if (emitter != null) {
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            }

            @Override
            public void onError(PurchasesError error) {
                if (emitter != null) {
                    emitter.onError(new Exception(error.getMessage()));
                }
            }
        };
    }
}
