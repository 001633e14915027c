package nl.dorsario.fundmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents an individual payment made by a resident.
 */
@Entity(tableName = "payments")
data class Payment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val residentId: Long,
    val payDate: String,
    val amount: Double,
    val note: String = ""
)
