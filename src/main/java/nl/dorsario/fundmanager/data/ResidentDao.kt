/*
 * Room access to the resident table: queries return Flows that re-emit on table changes, and
 * suspend calls write single rows.
 */
package nl.dorsario.fundmanager.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ResidentDao {
    @Query("SELECT * FROM resident ORDER BY name")
    fun residentsSorted(): Flow<List<Resident>>

    @Query("SELECT * FROM resident WHERE apartmentId = :apartmentId")
    fun byApartment(apartmentId: Long): Flow<List<Resident>>

    /**
     * Returns the row id Room generates for id 0.
     */
    @Insert
    suspend fun insert(resident: Resident): Long

    @Update
    suspend fun update(resident: Resident)

    @Delete
    suspend fun delete(resident: Resident)
}
