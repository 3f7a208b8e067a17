/*
 * The raw data here holds just the user id and an empty subscriptions object, not the SDK's full
 * backend response.
 */
package com.revenuecat.purchases;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * Stand-in for the RevenueCat SDK's customer: one with no subscription.
 */
public final class CustomerInfo {
    private final String originalAppUserId;

    CustomerInfo(String originalAppUserId) {
        this.originalAppUserId = originalAppUserId;
    }

    public Set<String> getActiveSubscriptions() {
        return Collections.emptySet();
    }

    /** Null: the customer never had a subscription. */
    public Date getLatestExpirationDate() {
        return null;
    }

    public String getOriginalAppUserId() {
        return originalAppUserId;
    }

    public JSONObject getRawData() {
        try {
            return new JSONObject().put("original_app_user_id", originalAppUserId)
                    .put("subscriptions", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
