/*
 * Implements PurchasesDao on the Purchases table through a RoomDatabase. Two statement adapters
 * bind a PurchaseEntity's five columns, one for insert-or-replace and one for an update keyed on
 * token, and a prepared select maps the first matching row back into a PurchaseEntity. Each public
 * method returns an RxJava Completable or Maybe whose work runs only when subscribed; writes run
 * inside a transaction, and reads go through a cursor closed after use.
 */
package com.garleria.vpn.billing.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class PurchasesDao_Impl implements PurchasesDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<PurchaseEntity> insertionAdapterOfPurchaseEntity;

  private final EntityDeletionOrUpdateAdapter<PurchaseEntity> updateAdapterOfPurchaseEntity;

  public PurchasesDao_Impl(final RoomDatabase db) {
    this.db = db;
    // Binds parameters in the INSERT's column order: token, metaData, date, source, uploaded. Null
    // strings become SQL NULL and the boolean is stored as 1 or 0. OR REPLACE removes a row that
    // clashes on a unique key and writes this one in its place.
    this.insertionAdapterOfPurchaseEntity = new EntityInsertionAdapter<PurchaseEntity>(db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `Purchases` (`token`,`metaData`,`date`,`source`,`uploaded`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final PurchaseEntity value) {
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
        if (value.getMetaData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMetaData());
        }
        stmt.bindLong(3, value.getDate());
        if (value.getSource() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSource());
        }
        final int _tmp;
        _tmp = value.getUploaded() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    // Binds the same five SET values as the insert, then binds token again as the sixth parameter
    // for the WHERE clause. The row is therefore matched by its current token, so the token itself
    // cannot be changed through this statement.
    this.updateAdapterOfPurchaseEntity = new EntityDeletionOrUpdateAdapter<PurchaseEntity>(db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR REPLACE `Purchases` SET `token` = ?,`metaData` = ?,`date` = ?,`source` = ?,`uploaded` = ? WHERE `token` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final PurchaseEntity value) {
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
        if (value.getMetaData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMetaData());
        }
        stmt.bindLong(3, value.getDate());
        if (value.getSource() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSource());
        }
        final int _tmp;
        _tmp = value.getUploaded() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getToken() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getToken());
        }
      }
    };
  }

  @Override
  public Completable addPurchase(final PurchaseEntity purchaseEntity) {
    // Nothing touches the database until the Completable is subscribed, and each subscription
    // inserts again. If insert throws, setTransactionSuccessful is skipped, so endTransaction in
    // finally rolls back and the error reaches the subscriber.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfPurchaseEntity.insert(purchaseEntity);
          db.setTransactionSuccessful();
          return null;
        } finally {
          db.endTransaction();
        }
      }
    });
  }

  @Override
  public Completable updatePurchase(final PurchaseEntity purchaseEntity) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        db.beginTransaction();
        try {
          // handle returns the count of rows changed, which is dropped here, so an update that
          // matches no row still completes normally.
          updateAdapterOfPurchaseEntity.handle(purchaseEntity);
          db.setTransactionSuccessful();
          return null;
        } finally {
          db.endTransaction();
        }
      }
    });
  }

  @Override
  public Maybe<PurchaseEntity> getPurchaseByToken(final String token) {
    final String _sql = "SELECT * FROM Purchases WHERE token = ?";
    // The statement is bound when this method is called, not when the Maybe is subscribed. A null
    // token binds NULL, and because token = NULL is never true in SQL, the Maybe then completes
    // empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (token == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, token);
    }
    return Maybe.fromCallable(new Callable<PurchaseEntity>() {
      @Override
      public PurchaseEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Each of these throws if the named column is absent from the result.
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfMetaData = CursorUtil.getColumnIndexOrThrow(_cursor, "metaData");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
          final PurchaseEntity _result;
          // Only the first row is read. When no row matches, _result stays null, which makes
          // Maybe.fromCallable complete without a value.
          if(_cursor.moveToFirst()) {
            final String _tmpToken;
            if (_cursor.isNull(_cursorIndexOfToken)) {
              _tmpToken = null;
            } else {
              _tmpToken = _cursor.getString(_cursorIndexOfToken);
            }
            final String _tmpMetaData;
            if (_cursor.isNull(_cursorIndexOfMetaData)) {
              _tmpMetaData = null;
            } else {
              _tmpMetaData = _cursor.getString(_cursorIndexOfMetaData);
            }
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            final boolean _tmpUploaded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfUploaded);
            _tmpUploaded = _tmp != 0;
            _result = new PurchaseEntity(_tmpToken,_tmpMetaData,_tmpDate,_tmpSource,_tmpUploaded);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * No type converters are needed, because every column maps to a String, long or boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
