/*
 * Copies all five purchase fields one-to-one between the stored entity and the domain object, with
 * no checks or changes, so a round trip keeps every value.
 */
package com.garleria.vpn.billing.domain

import com.garleria.vpn.billing.db.PurchaseEntity

class PurchaseConverter {
    fun fromDatabase(purchase: PurchaseEntity): Purchase {
        return Purchase(
            date = purchase.date,
            metaData = purchase.metaData,
            source = purchase.source,
            token = purchase.token,
            uploaded = purchase.uploaded
        )
    }

    /**
     * Named arguments keep the mapping correct even if the entity's constructor order changes.
     */
    fun toDatabase(purchase: Purchase): PurchaseEntity {
        return PurchaseEntity(
            date = purchase.date,
            metaData = purchase.metaData,
            source = purchase.source,
            token = purchase.token,
            uploaded = purchase.uploaded
        )
    }
}
