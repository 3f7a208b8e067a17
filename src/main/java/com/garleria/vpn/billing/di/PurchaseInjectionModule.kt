/*
 * Registers the purchase repository, interactor and converter as Koin singletons, each built once,
 * with constructor arguments resolved by type.
 */
package com.garleria.vpn.billing.di

import com.garleria.vpn.billing.db.PurchasesDao
import com.garleria.vpn.billing.domain.PurchaseConverter
import com.garleria.vpn.billing.domain.PurchaseInteractor
import com.garleria.vpn.billing.repository.PurchaseRepository
import com.garleria.vpn.database.AppDatabase
import org.koin.dsl.module

val purchaseInjectionModule = module {
    single { PurchaseRepository(get(), get()) }
    single { PurchaseInteractor(get()) }
    single { PurchaseConverter() }

    // Resolving the DAO fails unless an AppDatabase definition is available in the container.
    single<PurchasesDao> { get<AppDatabase>().purchaseDao() }
}
