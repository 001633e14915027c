/*
 * Gives Room-backed access to the cleaner_payments table. Payouts are inserted or replaced, and
 * deleted by id, each write in its own transaction started from a suspend call. latest returns a
 * Flow of all payouts, newest first, that queries again whenever the table changes. total is a
 * one-shot suspend query for the summed amount. Writes made through insert or delete therefore
 * reach any collector of latest without further calls.
 */
package nl.dorsario.fundmanager.data;

import android.database.Cursor;
import android.os.CancellationSignal;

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
public final class CleanerDao_Impl implements CleanerDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<CleanerPayment> insertionAdapterOfCleanerPayment;

  private final EntityDeletionOrUpdateAdapter<CleanerPayment> deletionAdapterOfCleanerPayment;

  public CleanerDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfCleanerPayment = new EntityInsertionAdapter<CleanerPayment>(__db) {
      @Override
      protected String createQuery() {
        // An id of 0 is bound as NULL through nullif, so a new payout gets its key from the
        // database; OR REPLACE overwrites the row of a payout whose id is already stored.
        return "INSERT OR REPLACE INTO `cleaner_payments` (`id`,`payDate`,`amount`,`note`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, CleanerPayment entity) {
        // Binds in the column order of the INSERT, with id first so that nullif can turn 0 into
        // NULL.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getPayDate());
        statement.bindDouble(3, entity.getAmount());
        statement.bindString(4, entity.getNote());
      }
    };
    this.deletionAdapterOfCleanerPayment = new EntityDeletionOrUpdateAdapter<CleanerPayment>(__db) {
      @Override
      protected String createQuery() {
        // Only the id is bound, so the other fields of the passed payout play no part in choosing
        // the row, and an id with no row deletes nothing.
        return "DELETE FROM `cleaner_payments` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, CleanerPayment entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public Object insert(final CleanerPayment cp, final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The transaction commits only when setTransactionSuccessful has run; an exception skips
        // it, so endTransaction in finally rolls the write back.
        db.beginTransaction();
        try {
          Long _result = insertionAdapterOfCleanerPayment.insertAndReturnId(cp);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final CleanerPayment cp, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle returns the number of rows removed, which is dropped here, so a missing row is
          // not reported to the caller.
          deletionAdapterOfCleanerPayment.handle(cp);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<CleanerPayment>> latest() {
    // payDate is TEXT, so DESC compares the stored strings character by character, and
    // newest-first order holds only as far as the stored date text sorts that way.
    final String _sql = "SELECT * FROM cleaner_payments ORDER BY payDate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query runs again on every change to cleaner_payments, so the list emitted after an
    // insert or delete already reflects it.
    return CoroutinesRoom.createFlow(db, false, new String[] {"cleaner_payments"}, new Callable<List<CleanerPayment>>() {
      @Override
      public List<CleanerPayment> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPayDate = CursorUtil.getColumnIndexOrThrow(_cursor, "payDate");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final List<CleanerPayment> _result = new ArrayList<CleanerPayment>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CleanerPayment _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPayDate;
            _tmpPayDate = _cursor.getString(_cursorIndexOfPayDate);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            // The constructor takes its arguments in the order id, payDate, amount, note, which
            // matches the values read above.
            _item = new CleanerPayment(_tmpId,_tmpPayDate,_tmpAmount,_tmpNote);
            _result.add(_item);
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

  @Override
  public Object total(final Continuation<? super Double> continuation) {
    // Example: payouts of 20.0 and 35.5 sum to 55.5; with no rows SUM gives NULL, and IFNULL turns
    // that into 0.
    final String _sql = "SELECT IFNULL(SUM(amount),0) FROM cleaner_payments";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets a cancelled coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Double>() {
      @Override
      public Double call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Double _result;
          // An aggregate query returns one row, so the else branch covers only an empty cursor.
          if (_cursor.moveToFirst()) {
            final double _tmp;
            _tmp = _cursor.getDouble(0);
            _result = _tmp;
          } else {
            _result = 0.0;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow queries, this statement runs once, so it goes back to the pool as soon
          // as the cursor is closed.
          _statement.release();
        }
      }
    }, continuation);
  }

  // No type converters are needed, because every field is a long, a double or a String that is
  // bound directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
