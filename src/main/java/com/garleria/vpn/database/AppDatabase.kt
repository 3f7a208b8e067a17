package com.garleria.vpn.database

import androidx.room.Database
import androidx.room.RoomDatabase

import com.garleria.vpn.billing.db.PurchasesDao
import com.garleria.vpn.database.dao.ServersDAO
import com.garleria.vpn.database.dao.WgConfigsDAO

/**
 * Changing an entity needs a version bump; without a migration, DatabaseModule's fallback drops
 * every table.
 */
@Database(
        entities = [
            Server::class,
            NPurchase::class,
            NWgConfig::class,
            ],
        version = 1
        , exportSchema = true
)

abstract class AppDatabase : RoomDatabase() {
        abstract fun ServersDAO(): ServersDAO
        abstract fun purchaseDao(): PurchasesDao
        abstract fun wgConfigsDao(): WgConfigsDAO
}
