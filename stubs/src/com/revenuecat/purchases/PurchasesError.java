package com.revenuecat.purchases;

/**
 * Stand-in for the RevenueCat SDK's error: a message.
 */
public final class PurchasesError {
    private final String message;

    public PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
