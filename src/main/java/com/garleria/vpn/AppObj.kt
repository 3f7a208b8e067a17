/*
 * Sets up the process when Android creates the Application. It first stores itself as the global
 * context, then starts Koin with the API, database and purchase modules. After that it configures
 * Fresco and initializes billing, event logging, two VPN managers and the notification builder.
 * The helpers in Core, TinyDB and the repositories read the context through getGlobalContext, and
 * the database through Koin, so neither works before onCreate has run.
 */
package com.garleria.vpn

import android.app.Application
import android.content.Context

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.garleria.notificationmodule.NotificationBuilder
import com.garleria.vpn.billing.di.purchaseInjectionModule
import com.garleria.vpn.database.AppDatabase
import com.garleria.vpn.di.apiInjectionModule
import com.garleria.vpn.di.databaseModule
import com.garleria.vpn.models.BillingPresenterImpl
import com.garleria.vpn.utils.EventLogger
import com.garleria.vpn.viewMain.view.MainActivity
import com.garleria.vpn.vpn.VpnManager

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/**
 * The application: holds the global context, starts Koin and the parts nothing else starts.
 */
class AppObj : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before anything else, because the later init calls may reach getGlobalContext, and
        // reading the lateinit field before this throws.
        globalContext = this
        // Koin has to be running before getDefaultInstance is called, because it resolves the
        // database through GlobalContext.
        startKoin {
            androidContext(this@AppObj)
            modules(apiInjectionModule, databaseModule, purchaseInjectionModule)
        }
        // Java memory and no native code, so images decode on every device.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build(), null, false)
        // Runs after Koin has started, so any database or injected dependency the init calls need
        // is already available.
        BillingPresenterImpl().init(this)
        EventLogger.init(this)
        VpnManager.init()
        // This is a second VpnManager from another package. Unlike the one above, it is given the
        // context and an API key.
        com.garleria.streamingvpn.VpnManager.init(this, STREAMING_API_KEY)
        NotificationBuilder.getInstance(this).setNotificationActivityClass(MainActivity::class.java)
    }

    companion object {
        private const val STREAMING_API_KEY = "garleria-streaming"

        /**
         * Reading this field before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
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
