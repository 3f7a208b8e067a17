/*
 * Room row of the Purchases table, one per purchase token, which is its primary key.
 */
package com.garleria.vpn.billing.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Purchases")
class PurchaseEntity(
    @PrimaryKey
    var token: String,
    var metaData: String,
    var date: Long,
    var source: String,
    var uploaded: Boolean
)
