/*
 * getOriginalJson here builds JSON from the three stored fields, not from the store's original
 * purchase data that the SDK returns.
 */
package com.revenuecat.purchases.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for the RevenueCat SDK's store transaction.
 */
public final class StoreTransaction {
    private final List<String> productIds;
    private final long purchaseTime;
    private final PurchaseState purchaseState;

    public StoreTransaction(List<String> productIds, long purchaseTime, PurchaseState purchaseState) {
        this.productIds = productIds;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }

    public JSONObject getOriginalJson() {
        try {
            return new JSONObject().put("productIds", new JSONArray(productIds))
                    .put("purchaseTime", purchaseTime).put("purchaseState", purchaseState.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
