/*
 * An empty class with no fields or methods, so nothing here runs.
 */
package com.garleria.vpn.viewPayment.presenters;

public class PaymentActivityPresenter {
}
