/*
 * Only part of the SDK's product API is declared here, and SubscriptionOptions offers only its
 * base plan.
 */
package com.revenuecat.purchases.models;

/**
 * Stand-in for the RevenueCat SDK's product; the stand-in store's catalogue builds its products.
 */
public interface StoreProduct {
    PurchasingData getPurchasingData();

    Price getPrice();

    String getTitle();

    SubscriptionOptions getSubscriptionOptions();

    interface PurchasingData {
        String getProductId();
    }

    interface Price {
        String getFormatted();

        String getCurrencyCode();

        long getAmountMicros();
    }

    interface SubscriptionOptions {
        SubscriptionOption getBasePlan();
    }

    interface SubscriptionOption {
        Period getBillingPeriod();
    }

    interface Period {
        int getValue();

        Unit getUnit();

        enum Unit { DAY, WEEK, MONTH, YEAR, UNKNOWN }
    }
}
