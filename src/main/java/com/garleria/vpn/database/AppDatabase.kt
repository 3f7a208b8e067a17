/*
 * Declares the Room database with tables for server details, purchases and WgConfigs, and exposes
 * a DAO accessor for each; Room generates the implementing class.
 */
package com.garleria.vpn.database

import androidx.room.Database
import androidx.room.RoomDatabase

import com.garleria.vpn.api.beans.ServerDetails
import com.garleria.vpn.billing.db.PurchaseEntity
import com.garleria.vpn.billing.db.PurchasesDao
import com.garleria.vpn.database.dao.ServersDAO
import com.garleria.vpn.database.dao.WgConfigsDAO
import com.garleria.vpn.database.entity.WgConfigs

/**
 * Raising the version without a migration wipes every table, because databaseModule builds this
 * database with destructive fallback.
 */
@Database(
        entities = [
            ServerDetails::class,
            PurchaseEntity::class,
            WgConfigs::class,
            ],
        version = 1
        , exportSchema = true
)

abstract class AppDatabase : RoomDatabase() {
        abstract fun serversDao(): ServersDAO
        abstract fun purchaseDao(): PurchasesDao
        abstract fun wgConfigsDao(): WgConfigsDAO
}
