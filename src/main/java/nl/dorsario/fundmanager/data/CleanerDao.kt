/*
 * Room DAO for cleaner payouts: inserts overwrite rows with the same id, latest streams payouts
 * newest first, and total sums every amount.
 */
package nl.dorsario.fundmanager.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * DAO covering cleaner payments and aggregated payout totals.
 */
@Dao
interface CleanerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(cp: CleanerPayment): Long

    @Delete
    suspend fun delete(cp: CleanerPayment)

    /**
     * payDate is text, so the order is only chronological for year-first, zero-padded dates.
     */
    @Query("SELECT * FROM cleaner_payments ORDER BY payDate DESC")
    fun latest(): Flow<List<CleanerPayment>>

    /**
     * IFNULL turns an empty table's NULL sum into 0.
     */
    @Query("SELECT IFNULL(SUM(amount),0) FROM cleaner_payments")
    suspend fun total(): Double
}
