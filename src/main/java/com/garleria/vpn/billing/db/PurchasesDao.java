/*
 * Room access to the Purchases table through RxJava types, so callers subscribe instead of
 * blocking.
 */
package com.garleria.vpn.billing.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Completable;
import io.reactivex.Maybe;

@Dao
public interface PurchasesDao {

    /**
     * With REPLACE, adding a token that is already stored overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable addPurchase(PurchaseEntity purchaseEntity);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    Completable updatePurchase(PurchaseEntity purchaseEntity);

    /**
     * Completes empty when no row has this token.
     */
    @Query("SELECT * FROM Purchases WHERE token = :token")
    Maybe<PurchaseEntity> getPurchaseByToken(String token);
}
