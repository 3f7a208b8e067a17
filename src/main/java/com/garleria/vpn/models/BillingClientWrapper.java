/*
 * Defines string constants marking a product as in-app or subscription.
 */
package com.garleria.vpn.models;

public abstract class BillingClientWrapper {
  public @interface SkuType {
    String INAPP = "inapp";
    String SUBS = "subs";
  }
}
