/*
 * Reads and writes rows of the residents table for a Resident entity. Insert, delete and update
 * each run one prebuilt statement adapter inside its own transaction on Room's background executor
 * and resume the caller through the continuation. Two Flow queries feed live lists: all residents
 * ordered by apartment number and name, and the residents of one apartment ordered by name. Each
 * flow re-runs whenever a write invalidates a table it reads, and every method shares the single
 * RoomDatabase in db.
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
public final class ResidentDao_Impl implements ResidentDao {
  private final RoomDatabase db;

  // Compiled once from createQuery and reused; insert fills it per resident through bind.
  private final EntityInsertionAdapter<Resident> insertionAdapterOfResident;

  private final EntityDeletionOrUpdateAdapter<Resident> deletionAdapterOfResident;

  private final EntityDeletionOrUpdateAdapter<Resident> updateAdapterOfResident;

  public ResidentDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfResident = new EntityInsertionAdapter<Resident>(__db) {
      @Override
      protected String createQuery() {
        // nullif turns a bound id of 0 into NULL so the database assigns a new key. OR ABORT,
        // unlike the OR REPLACE used for payments, makes inserting a resident whose id already
        // exists throw and roll the transaction back instead of overwriting the row.
        return "INSERT OR ABORT INTO `residents` (`id`,`name`,`apartment_id`,`start_date`,`end_date`,`agreed_total`,`notes`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Resident entity) {
        // Parameter order must follow the column list above: id, name, apartment_id, start_date,
        // end_date, agreed_total, notes.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getApartmentId());
        statement.bindString(4, entity.getStartDate());
        statement.bindString(5, entity.getEndDate());
        statement.bindDouble(6, entity.getAgreedTotal());
        statement.bindString(7, entity.getNotes());
      }
    };
    this.deletionAdapterOfResident = new EntityDeletionOrUpdateAdapter<Resident>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `residents` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Resident entity) {
        // Only the id selects the row; the other fields of the passed resident are ignored, and an
        // unknown id deletes nothing without error.
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapterOfResident = new EntityDeletionOrUpdateAdapter<Resident>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `residents` SET `id` = ?,`name` = ?,`apartment_id` = ?,`start_date` = ?,`end_date` = ?,`agreed_total` = ?,`notes` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, Resident entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getApartmentId());
        statement.bindString(4, entity.getStartDate());
        statement.bindString(5, entity.getEndDate());
        statement.bindDouble(6, entity.getAgreedTotal());
        statement.bindString(7, entity.getNotes());
        // The id fills both the SET list, where it rewrites the same value, and the WHERE clause
        // at index 8 that picks the row to change.
        statement.bindLong(8, entity.getId());
      }
    };
  }

  @Override
  public Object insert(final Resident resident, final Continuation<? super Long> continuation) {
    // endTransaction in the finally commits only after setTransactionSuccessful, so an exception
    // from the insert, such as an id conflict, rolls it back.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // The returned value is the row id SQLite assigned, which is the new key when id 0 was
          // passed.
          Long _result = insertionAdapterOfResident.insertAndReturnId(resident);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final Resident resident, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          deletionAdapterOfResident.handle(resident);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final Resident resident, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The affected row count from handle is dropped, so updating a resident whose id matches
          // no row still returns Unit.
          updateAdapterOfResident.handle(resident);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<Resident>> residentsSorted() {
    // The inner JOIN leaves out residents whose apartment_id matches no apartment. CAST sorts
    // apartment numbers numerically, so 2 comes before 10; SQLite casts text with no leading
    // digits to 0, so such numbers sort as 0. Residents of one apartment are ordered by name.
    final String _sql = "\n"
            + "        SELECT r.* FROM residents r\n"
            + "        JOIN apartments a ON a.id = r.apartment_id\n"
            + "        ORDER BY CAST(a.number AS INTEGER), r.name\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // apartments is observed as well, so renumbering an apartment re-emits the list in its new
    // order.
    return CoroutinesRoom.createFlow(db, false, new String[] {"residents", "apartments"}, new Callable<List<Resident>>() {
      @Override
      public List<Resident> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are found by name once before the loop; getColumnIndexOrThrow throws if the
          // result lacks one, which keeps r.* mapped to the right fields.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfApartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "apartment_id");
          final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
          final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
          final int _cursorIndexOfAgreedTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "agreed_total");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final List<Resident> _result = new ArrayList<Resident>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Resident _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final long _tmpApartmentId;
            _tmpApartmentId = _cursor.getLong(_cursorIndexOfApartmentId);
            final String _tmpStartDate;
            _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
            final String _tmpEndDate;
            _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
            final double _tmpAgreedTotal;
            _tmpAgreedTotal = _cursor.getDouble(_cursorIndexOfAgreedTotal);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            _item = new Resident(_tmpId,_tmpName,_tmpApartmentId,_tmpStartDate,_tmpEndDate,_tmpAgreedTotal,_tmpNotes);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is reused on every re-run of the flow, so it goes back to Room's pool only
      // when this callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<Resident>> byApartment(final long apartmentId) {
    final String _sql = "\n"
            + "        SELECT * FROM residents r \n"
            + "        WHERE r.apartment_id = ?\n"
            + "        ORDER BY r.name\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, apartmentId);
    // This flow runs its read inside a transaction, through the true flag and the explicit begin
    // and end below, and observes only residents, so changes to apartments do not re-emit it.
    return CoroutinesRoom.createFlow(db, true, new String[] {"residents"}, new Callable<List<Resident>>() {
      @Override
      public List<Resident> call() throws Exception {
        db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(db, _statement, false, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfApartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "apartment_id");
            final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
            final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
            final int _cursorIndexOfAgreedTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "agreed_total");
            final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
            final List<Resident> _result = new ArrayList<Resident>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Resident _item;
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              final String _tmpName;
              _tmpName = _cursor.getString(_cursorIndexOfName);
              final long _tmpApartmentId;
              _tmpApartmentId = _cursor.getLong(_cursorIndexOfApartmentId);
              final String _tmpStartDate;
              _tmpStartDate = _cursor.getString(_cursorIndexOfStartDate);
              final String _tmpEndDate;
              _tmpEndDate = _cursor.getString(_cursorIndexOfEndDate);
              final double _tmpAgreedTotal;
              _tmpAgreedTotal = _cursor.getDouble(_cursorIndexOfAgreedTotal);
              final String _tmpNotes;
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
              _item = new Resident(_tmpId,_tmpName,_tmpApartmentId,_tmpStartDate,_tmpEndDate,_tmpAgreedTotal,_tmpNotes);
              _result.add(_item);
            }
            // Success is marked only after every row is read; the inner finally closes the cursor
            // before the outer one ends the transaction.
            db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Empty because every Resident column maps to a long, double or String without a converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
