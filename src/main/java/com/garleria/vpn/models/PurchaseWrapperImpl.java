/*
 * Converts a Google Play Purchase or a RevenueCat purchase response into one PurchaseWrapper
 * holding SKU, order or user id, raw JSON, purchase time and an until-date; each static factory
 * fills the package-private fields once and the getters only read them back.
 */
package com.garleria.vpn.models;

import com.android.billingclient.api.Purchase;
import com.garleria.vpn.PurchaseWrapper;
import com.garleria.vpn.RevenueCat;

public class PurchaseWrapperImpl implements PurchaseWrapper {

    long untilDate;
    String sku;
    String paymentIdent;
    String originalJson;
    long purchaseTime;

    public static PurchaseWrapper fromPurchase(Purchase purchase) {
        PurchaseWrapperImpl purchaseWrapperImpl = new PurchaseWrapperImpl();
        purchaseWrapperImpl.originalJson = purchase.getOriginalJson();
        purchaseWrapperImpl.purchaseTime = purchase.getPurchaseTime();
        purchaseWrapperImpl.paymentIdent = purchase.getOrderId();
        if (purchase.getProducts().size() > 0) {
            purchaseWrapperImpl.sku = purchase.getProducts().get(0);
        } else {
            purchaseWrapperImpl.sku = "unknown";
        }
        // Here the until-date is the purchase time unchanged, in the Play library's milliseconds,
        // not the seconds that fromRVPurchase stores.
        purchaseWrapperImpl.untilDate = purchase.getPurchaseTime();
        return purchaseWrapperImpl;
    }

    public static PurchaseWrapper fromRVPurchase(RevenueCat.PurchaseResponse purchase) {
        PurchaseWrapperImpl purchaseWrapperImpl = new PurchaseWrapperImpl();
        // Latest expiration in milliseconds divided by 1000, so 1,700,000,000,000 ms becomes
        // 1,700,000,000 s.
        purchaseWrapperImpl.untilDate = (purchase.info.getLatestExpirationDate().getTime()) / 1000; //mills -> seconds
        purchaseWrapperImpl.sku = "rv_cat";

        // Without a transaction, purchaseTime stays 0, sku stays "rv_cat" and the JSON comes from
        // the customer info's raw data.
        if (purchase.tx != null) {
            purchaseWrapperImpl.purchaseTime = purchase.tx.getPurchaseTime();
            if (purchase.tx.getProductIds().size() > 0) {
                purchaseWrapperImpl.sku = purchase.tx.getProductIds().get(0);
            }
            purchaseWrapperImpl.originalJson = purchase.tx.getOriginalJson().toString();
        } else {
            purchaseWrapperImpl.originalJson = purchase.info.getRawData().toString();
        }
        // Holds the RevenueCat original app user id, not an order id as in fromPurchase.
        purchaseWrapperImpl.paymentIdent = purchase.info.getOriginalAppUserId();
        return purchaseWrapperImpl;
    }

    @Override
    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public long getPaymentDate() {
        return purchaseTime;
    }

    @Override
    public String paymentIdent() {
        return paymentIdent;
    }

    @Override
    public String getSKU() {
        return sku;
    }

    @Override
    public long getUntilDate() {
        return untilDate;
    }
}
