/*
 * Thin domain layer over PurchaseRepository: each method passes its argument straight through and
 * returns the repository's Rx type unchanged, so nothing runs until the caller subscribes, and
 * errors come from the repository.
 */
package com.garleria.vpn.billing.domain

import com.garleria.vpn.billing.repository.PurchaseRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe

class PurchaseInteractor(
    private val purchaseRepository: PurchaseRepository
) {
    fun getPurchaseByToken(token: String): Maybe<Purchase> {
        return purchaseRepository.getPurchaseByToken(token)
    }

    fun addPurchase(purchase: Purchase): Completable {
        return purchaseRepository.addPurchase(purchase)
    }

    fun updatePurchase(purchase: Purchase): Completable {
        return purchaseRepository.updatePurchase(purchase)
    }
}
