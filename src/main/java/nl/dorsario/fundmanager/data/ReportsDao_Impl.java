/*
 * Computes read-only debt reports from the residents, payments and apartments tables and exposes
 * each as a Flow that re-runs its query whenever a table it reads changes. totalDebtFlow yields
 * one rounded sum, debtsByResident one row per resident. Both keep their statement until the
 * flow's callable is garbage collected.
 */
package nl.dorsario.fundmanager.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReportsDao_Impl implements ReportsDao {
  private final RoomDatabase db;

  public ReportsDao_Impl(RoomDatabase __db) {
    this.db = __db;
  }

  @Override
  public Flow<Double> totalDebtFlow() {
    // Per-resident balances are clamped at zero before summing, so an overpayment does not offset
    // other residents' debts; LEFT JOIN keeps residents with no payments, whose paid_total is
    // coalesced to 0. Example: agreed 100 and paid 40 gives 60, agreed 50 and paid 70 gives 0, so
    // the result is 60.00.
    final String _sql = "\n"
            + "        WITH paid AS (\n"
            + "            SELECT resident_id, COALESCE(SUM(amount),0) AS paid_total\n"
            + "            FROM payments GROUP BY resident_id\n"
            + "        )\n"
            + "        SELECT ROUND(SUM(\n"
            + "            CASE WHEN (COALESCE(r.agreed_total,0) - COALESCE(p.paid_total,0)) > 0\n"
            + "                 THEN (COALESCE(r.agreed_total,0) - COALESCE(p.paid_total,0))\n"
            + "                 ELSE 0 END\n"
            + "        ), 2) AS debt_sum\n"
            + "        FROM residents r\n"
            + "        LEFT JOIN paid p ON p.resident_id = r.id\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing both tables makes the flow re-emit after any change to residents or payments.
    return CoroutinesRoom.createFlow(db, false, new String[] {"payments",
        "residents"}, new Callable<Double>() {
      @Override
      public Double call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Double _result;
          if (_cursor.moveToFirst()) {
            final Double _tmp;
            // With no residents, SUM yields NULL, and the flow emits 0.0 for it.
            if (_cursor.isNull(0)) {
              _tmp = 0.0;
            } else {
              _tmp = _cursor.getDouble(0);
            }
            _result = _tmp;
          } else {
            _result = 0.0;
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
  public Flow<List<DebtRow>> debtsByResident() {
    // Unlike totalDebtFlow, debt here is not clamped and goes negative for an overpayment. The
    // inner JOIN drops residents whose apartment_id matches no apartment, and CAST sorts apartment
    // numbers numerically, so 2 comes before 10, with names breaking ties.
    final String _sql = "\n"
            + "        SELECT a.number AS apt, r.name AS name,\n"
            + "               r.agreed_total AS agreed, \n"
            + "               (SELECT COALESCE(SUM(amount),0) FROM payments WHERE resident_id = r.id) AS paid,\n"
            + "               (r.agreed_total - (SELECT COALESCE(SUM(amount),0) FROM payments WHERE resident_id = r.id)) AS debt\n"
            + "        FROM residents r\n"
            + "        JOIN apartments a ON a.id = r.apartment_id\n"
            + "        ORDER BY CAST(a.number AS INTEGER), r.name\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"payments", "residents",
        "apartments"}, new Callable<List<DebtRow>>() {
      @Override
      public List<DebtRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<DebtRow> _result = new ArrayList<DebtRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DebtRow _item;
            final String _tmpApt;
            // Columns are read by position, so the SELECT list order (apt, name, agreed, paid,
            // debt) must match these indexes.
            _tmpApt = _cursor.getString(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            final double _tmpAgreed;
            _tmpAgreed = _cursor.getDouble(2);
            final double _tmpPaid;
            _tmpPaid = _cursor.getDouble(3);
            final double _tmpDebt;
            _tmpDebt = _cursor.getDouble(4);
            _item = new DebtRow(_tmpApt,_tmpName,_tmpAgreed,_tmpPaid,_tmpDebt);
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

  // Empty because the report columns map to String and double without converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
