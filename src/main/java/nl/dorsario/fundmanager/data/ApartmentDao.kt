/*
 * Room DAO for apartments: inserts skip conflicting rows, updates match by primary key, and getAll
 * streams every apartment in numeric number order.
 */
package nl.dorsario.fundmanager.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * DAO exposing apartment inserts, updates and streams.
 */
@Dao
interface ApartmentDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(apartment: Apartment): Long

    @Update
    suspend fun update(apartment: Apartment)

    /**
     * Numbers starting with a digit sort by integer value ('2' before '10'); others sort after
     * them, then by text.
     */
    @Query("SELECT * FROM apartments ORDER BY CASE WHEN number GLOB '[0-9]*' THEN CAST(number AS INTEGER) ELSE 1000000 END, number")
    fun getAll(): Flow<List<Apartment>>
}
