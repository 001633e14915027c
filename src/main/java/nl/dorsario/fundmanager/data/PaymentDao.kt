/*
 * Room DAO for a resident's payments: write operations, a stream of that resident's payments by
 * date, and their summed amount.
 */
package nl.dorsario.fundmanager.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * DAO coordinating payment CRUD operations and simple aggregations.
 */
@Dao
interface PaymentDao {
    /**
     * REPLACE means inserting a payment whose id already exists overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(payment: Payment): Long

    @Update
    suspend fun update(payment: Payment)

    @Delete
    suspend fun delete(payment: Payment)

    /**
     * payDate is compared as text, so dates sort correctly only in year-first, zero-padded form.
     */
    @Query("SELECT * FROM payments WHERE residentId=:rid ORDER BY payDate ASC")
    fun forResident(rid: Long): Flow<List<Payment>>

    /**
     * Returns 0 instead of NULL when the resident has no payments.
     */
    @Query("SELECT IFNULL(SUM(amount),0) FROM payments WHERE residentId=:rid")
    suspend fun paidTotal(rid: Long): Double
}
