/*
 * Gives Room-backed access to the apartments table. insert and update are suspend calls that each
 * run in their own write transaction, and getAll returns a Flow that runs its query again whenever
 * the apartments table is invalidated. Both write adapters bind the entity's fields by position,
 * in the order the SQL lists its columns. update binds the id twice, once as the new value and
 * once for the WHERE clause.
 */
package nl.dorsario.fundmanager.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ApartmentDao_Impl implements ApartmentDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<Apartment> insertionAdapterOfApartment;

  // The id written in SET is the same one matched in WHERE, so an update never moves a row to
  // another key, and an id with no row changes nothing.
  private final EntityDeletionOrUpdateAdapter<Apartment> updateAdapterOfApartment;

  public ApartmentDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfApartment = new EntityInsertionAdapter<Apartment>(__db) {
      @Override
      protected String createQuery() {
        // An id of 0 is bound as NULL through nullif, so a new apartment gets its key from the
        // database. OR IGNORE skips a clashing row, and the returned id is then -1.
        return "INSERT OR IGNORE INTO `apartments` (`id`,`number`,`address`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Apartment entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getNumber());
        statement.bindString(3, entity.getAddress());
      }
    };
    this.updateAdapterOfApartment = new EntityDeletionOrUpdateAdapter<Apartment>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint failure throw, and update then ends its transaction without
        // marking it successful, so the change is rolled back.
        return "UPDATE OR ABORT `apartments` SET `id` = ?,`number` = ?,`address` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Apartment entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getNumber());
        statement.bindString(3, entity.getAddress());
        statement.bindLong(4, entity.getId());
      }
    };
  }

  @Override
  public Object insert(final Apartment apartment, final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The transaction commits only when setTransactionSuccessful has run; an exception skips
        // it, so endTransaction in finally rolls the insert back.
        db.beginTransaction();
        try {
          Long _result = insertionAdapterOfApartment.insertAndReturnId(apartment);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final Apartment apartment, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          updateAdapterOfApartment.handle(apartment);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<Apartment>> getAll() {
    // Example: the numbers "10", "2" and "B1" come out as 2, 10, B1, because text starting with a
    // digit is cast to its leading integer while everything else ranks at 1000000 and is then
    // ordered by the text itself.
    final String _sql = "SELECT * FROM apartments ORDER BY CASE WHEN number GLOB '[0-9]*' THEN CAST(number AS INTEGER) ELSE 1000000 END, number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false marks a read outside a transaction, and the listed table name is what the invalidation
    // tracker watches before it emits a new list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"apartments"}, new Callable<List<Apartment>>() {
      @Override
      public List<Apartment> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final List<Apartment> _result = new ArrayList<Apartment>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Apartment _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpNumber;
            _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _item = new Apartment(_tmpId,_tmpNumber,_tmpAddress);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object has to live as long as the flow's callable, which runs again on every
        // emission, so it goes back to Room's pool only when that callable is finalized.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
