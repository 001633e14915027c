/*
 * Reads and writes rows of the payments table for a Payment entity, with suspend writes and a live
 * per-resident list. Writes go through three statement adapters built once in the constructor.
 * Each suspend write runs its adapter inside its own transaction on Room's background executor,
 * then resumes the caller through the continuation. forResident returns a Flow that re-runs its
 * query whenever the payments table changes, and paidTotal runs a one-shot sum query; all of them
 * share the single RoomDatabase in db.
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
public final class PaymentDao_Impl implements PaymentDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<Payment> insertionAdapterOfPayment;

  private final EntityDeletionOrUpdateAdapter<Payment> deletionAdapterOfPayment;

  private final EntityDeletionOrUpdateAdapter<Payment> updateAdapterOfPayment;

  public PaymentDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfPayment = new EntityInsertionAdapter<Payment>(__db) {
      @Override
      protected String createQuery() {
        // An id of 0 is bound as NULL through nullif, so a new payment built with id 0 gets its
        // key from the database instead of a literal 0. OR REPLACE makes a payment with a stored
        // id overwrite that row.
        return "INSERT OR REPLACE INTO `payments` (`id`,`resident_id`,`pay_date`,`amount`,`note`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Payment entity) {
        // Parameter order must match the column list in createQuery: id, resident_id, pay_date,
        // amount, note.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getResidentId());
        statement.bindString(3, entity.getPayDate());
        statement.bindDouble(4, entity.getAmount());
        statement.bindString(5, entity.getNote());
      }
    };
    this.deletionAdapterOfPayment = new EntityDeletionOrUpdateAdapter<Payment>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `payments` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Payment entity) {
        // Only the id selects the row, so the other fields of the passed payment play no part; an
        // id matching no row deletes nothing and raises no error.
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapterOfPayment = new EntityDeletionOrUpdateAdapter<Payment>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `payments` SET `id` = ?,`resident_id` = ?,`pay_date` = ?,`amount` = ?,`note` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Payment entity) {
        // The id is bound twice: once in the SET list, where it rewrites the same value, and once
        // at index 6 for the WHERE clause that picks the row. OR ABORT makes a constraint conflict
        // throw instead of skipping the row.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getResidentId());
        statement.bindString(3, entity.getPayDate());
        statement.bindDouble(4, entity.getAmount());
        statement.bindString(5, entity.getNote());
        statement.bindLong(6, entity.getId());
      }
    };
  }

  @Override
  public Object insert(final Payment payment, final Continuation<? super Long> continuation) {
    // endTransaction in the finally commits only if setTransactionSuccessful was reached, so an
    // exception from the insert rolls it back.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // The value is the row id SQLite assigned, so a caller that passed id 0 learns the new
          // key here.
          Long _result = insertionAdapterOfPayment.insertAndReturnId(payment);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final Payment payment, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          deletionAdapterOfPayment.handle(payment);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final Payment payment, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          updateAdapterOfPayment.handle(payment);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<Payment>> forResident(final long rid) {
    // pay_date is bound and read as a string, so this sort compares text; newest-first holds only
    // for a format whose text order matches date order, such as yyyy-MM-dd. Equal dates put the
    // higher id first.
    final String _sql = "SELECT * FROM payments WHERE resident_id = ? ORDER BY pay_date DESC, id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, rid);
    // The flow re-runs call() whenever a write invalidates the payments table, so each emission is
    // a fresh list; the statement stays bound to rid for the flow's whole life.
    return CoroutinesRoom.createFlow(db, false, new String[] {"payments"}, new Callable<List<Payment>>() {
      @Override
      public List<Payment> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indexes are resolved once before the loop; a missing column makes
          // getColumnIndexOrThrow throw rather than read the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfResidentId = CursorUtil.getColumnIndexOrThrow(_cursor, "resident_id");
          final int _cursorIndexOfPayDate = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_date");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final List<Payment> _result = new ArrayList<Payment>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Payment _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpResidentId;
            _tmpResidentId = _cursor.getLong(_cursorIndexOfResidentId);
            final String _tmpPayDate;
            _tmpPayDate = _cursor.getString(_cursorIndexOfPayDate);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            _item = new Payment(_tmpId,_tmpResidentId,_tmpPayDate,_tmpAmount,_tmpNote);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is reused on every re-run, so it returns to Room's pool only when this
      // callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object paidTotal(final long rid, final Continuation<? super Double> continuation) {
    // COALESCE turns the NULL that SUM gives for a resident with no payments into 0; payments of
    // 25.5 and 10 give 35.5.
    final String _sql = "SELECT COALESCE(SUM(amount),0) FROM payments WHERE resident_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, rid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Double>() {
      @Override
      public Double call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Double _result;
          // An aggregate without GROUP BY returns one row even when nothing matches, so the else
          // branch is only a fallback.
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
          _statement.release();
        }
      }
    }, continuation);
  }

  // Empty because every column maps to a long, double or String without a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
