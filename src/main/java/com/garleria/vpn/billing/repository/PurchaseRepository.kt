/*
 * Wraps the purchases DAO so callers deal only with domain Purchase objects and RxJava 3 types.
 * Each method converts between domain and database form with PurchaseConverter, then bridges the
 * DAO's RxJava 2 result to RxJava 3.
 */
package com.garleria.vpn.billing.repository

import com.garleria.vpn.billing.db.PurchasesDao
import com.garleria.vpn.billing.domain.Purchase
import com.garleria.vpn.billing.domain.PurchaseConverter
import com.garleria.vpn.extensions.toV3Completable
import com.garleria.vpn.extensions.toV3Maybe

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe

class PurchaseRepository(
        private val purchasesDao: PurchasesDao,
        private val purchaseConverter: PurchaseConverter
) {

    /**
     * Completes empty when the DAO emits no row for the token; the converter runs only on an
     * emitted entity.
     */
    fun getPurchaseByToken(token: String): Maybe<Purchase> =
            purchasesDao.getPurchaseByToken(token)
                    .toV3Maybe()
                    .map { purchaseConverter.fromDatabase(it) }

    fun addPurchase(purchase: Purchase): Completable =
            purchasesDao.addPurchase(purchaseConverter.toDatabase(purchase))
                    .toV3Completable()

    fun updatePurchase(purchase: Purchase): Completable =
            purchasesDao.updatePurchase(purchaseConverter.toDatabase(purchase))
                    .toV3Completable()
}
