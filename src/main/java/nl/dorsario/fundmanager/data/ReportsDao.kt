/*
 * Derives debt as each resident's contribution minus their summed payments, streamed per resident
 * and as one building-wide total.
 */
package nl.dorsario.fundmanager.data

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * DAO exposing aggregated queries for reporting and dashboards.
 */
@Dao
interface ReportsDao {
    /**
     * apt holds the resident id. With no payments, paid is 0, so 500 agreed gives debt 500;
     * overpaying gives negative debt.
     */
    @Query(
        "SELECT r.id AS apt, r.fullName AS name, r.contribution AS agreed, " +
            "IFNULL((SELECT SUM(p.amount) FROM payments p WHERE p.residentId=r.id),0) AS paid, " +
            "r.contribution - IFNULL((SELECT SUM(p.amount) FROM payments p WHERE p.residentId=r.id),0) AS debt " +
            "FROM residents r ORDER BY apt"
    )
    fun debtsByResident(): Flow<List<DebtRow>>

    /**
     * Negative debts offset positive ones in this sum; no residents yields 0.
     */
    @Query(
        "SELECT IFNULL(SUM(r.contribution - IFNULL((SELECT SUM(p.amount) FROM payments p WHERE p.residentId=r.id),0)),0) " +
            "FROM residents r"
    )
    fun totalDebtFlow(): Flow<Double>
}
