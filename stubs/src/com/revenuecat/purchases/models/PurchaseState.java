package com.revenuecat.purchases.models;

/**
 * Stand-in for the RevenueCat SDK's purchase states.
 */
public enum PurchaseState {
    UNSPECIFIED_STATE,
    PURCHASED,
    PENDING
}
