/*
 * Nothing goes to the network and the context and key are ignored; every callback is answered at
 * once on the calling thread, unlike the SDK, which answers later from its backend.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;

import com.revenuecat.purchases.models.PurchaseState;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreProduct.Period;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the RevenueCat SDK (a billing service, not rebuilt here). Its store lists the app's
 * plans from a small catalogue, but a purchase ends unpaid and every customer has no subscription.
 */
public final class Purchases {

    /** The catalogue: product id, title, price in micros (USD), billing period. */
    private static final Map<String, StoreProduct> PRODUCTS = new LinkedHashMap<>();
    /** The offerings the app asks for, each with its products' ids. */
    private static final Map<String, List<String>> OFFERINGS = new HashMap<>();

    static {
        product("1month_new_11_99", "Monthly plan", 11_990_000L, 1, Period.Unit.MONTH);
        product("12months_new_6_67", "Yearly plan", 79_990_000L, 1, Period.Unit.YEAR);
        product("36months_new_2_75", "Three-year plan", 99_000_000L, 3, Period.Unit.YEAR);
        OFFERINGS.put("payment-screen", Arrays.asList("1month_new_11_99", "12months_new_6_67", "36months_new_2_75"));
        OFFERINGS.put("init_trial_payment", Collections.singletonList("1month_new_11_99"));
    }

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

    /**
     * Only the stored id changes in this stub; the SDK fetches that user's customer info from its
     * backend.
     */
    public void logIn(String newAppUserId, Callback<CustomerInfo> callback) {
        appUserId = newAppUserId;
        callback.onReceived(new CustomerInfo(appUserId));
    }

    /**
     * Does nothing in this stub; the SDK sends the device's store purchases to its backend.
     */
    public void syncPurchases() {
    }

    public void getCustomerInfo(Callback<CustomerInfo> callback) {
        callback.onReceived(new CustomerInfo(appUserId));
    }

    /**
     * Restoring finds nothing here, so the answer is again a customer with no subscription.
     */
    public void restorePurchases(Callback<CustomerInfo> callback) {
        callback.onReceived(new CustomerInfo(appUserId));
    }

    /** The catalogue's products of these ids; an unknown id is not found. */
    public void getProducts(List<String> productIds, Callback<List<StoreProduct>> callback) {
        List<StoreProduct> found = new ArrayList<>();
        for (String productId : productIds) {
            if (PRODUCTS.containsKey(productId)) {
                found.add(PRODUCTS.get(productId));
            }
        }
        callback.onReceived(found);
    }

    /** The offering's products; an unknown offering has none. */
    public void getOfferingProducts(String offeringId, Callback<List<StoreProduct>> callback) {
        getProducts(OFFERINGS.getOrDefault(offeringId, Collections.emptyList()), callback);
    }

    /** The purchase is never completed: its transaction is not in the purchased state. */
    public void purchase(Activity activity, String productId, PurchaseCallback callback) {
        StoreTransaction transaction = new StoreTransaction(Collections.singletonList(productId),
                System.currentTimeMillis(), PurchaseState.UNSPECIFIED_STATE);
        callback.onCompleted(transaction, new CustomerInfo(appUserId));
    }

    private static void product(String id, String title, long micros, int periods, Period.Unit unit) {
        String formatted = String.format(Locale.US, "$%.2f", micros / 1_000_000.0);
        Period period = new Period() {
            @Override
            public int getValue() {
                return periods;
            }

            @Override
            public Period.Unit getUnit() {
                return unit;
            }
        };
        StoreProduct.Price price = new StoreProduct.Price() {
            @Override
            public String getFormatted() {
                return formatted;
            }

            @Override
            public String getCurrencyCode() {
                return "USD";
            }

            @Override
            public long getAmountMicros() {
                return micros;
            }
        };
        PRODUCTS.put(id, new StoreProduct() {
            @Override
            public PurchasingData getPurchasingData() {
                return () -> id;
            }

            @Override
            public Price getPrice() {
                return price;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public SubscriptionOptions getSubscriptionOptions() {
                return () -> () -> period;
            }
        });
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
