package com.garleria.vpn;

/**
 * A store purchase as the backend is told of it.
 */
public interface PurchaseWrapper {
    String getOriginalJson();

    long getPaymentDate();

    String paymentIdent();

    String getSKU();

    /** The subscription's end in seconds, 0 when the store did not say. */
    long getUntilDate();
}
