package nl.dorsario.fundmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A resident of an apartment. */
@Entity(tableName = "resident")
data class Resident(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val apartmentId: Long,
    val startDate: String = "",
    val endDate: String = "",
    val agreedTotal: Double = 0.0,
    val notes: String = "",
)
