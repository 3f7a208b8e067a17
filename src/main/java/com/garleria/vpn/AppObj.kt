package com.garleria.vpn

import android.app.Application
import android.content.Context

import com.garleria.vpn.billing.di.purchaseInjectionModule
import com.garleria.vpn.database.AppDatabase
import com.garleria.vpn.di.apiInjectionModule
import com.garleria.vpn.di.databaseModule
import com.garleria.vpn.models.BillingPresenterImpl
import com.garleria.vpn.utils.EventLogger

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/**
 * The application: holds the global context, starts Koin and the parts nothing else starts.
 */
class AppObj : Application() {

    override fun onCreate() {
        super.onCreate()
        globalContext = this
        startKoin {
            androidContext(this@AppObj)
            modules(apiInjectionModule, databaseModule, purchaseInjectionModule)
        }
        BillingPresenterImpl().init(this)
        EventLogger.init(this)
    }

    companion object {
        private lateinit var globalContext: Context

        @JvmStatic
        fun getGlobalContext(): Context = globalContext

        /**
         * The one database, as Koin's databaseModule builds it.
         */
        @JvmStatic
        fun getDefaultInstance(): AppDatabase = GlobalContext.get().get()
    }
}
