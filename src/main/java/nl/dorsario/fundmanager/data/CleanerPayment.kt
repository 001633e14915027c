package nl.dorsario.fundmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Payout recorded for the building cleaner.
 */
@Entity(tableName = "cleaner_payments")
data class CleanerPayment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val payDate: String,
    val amount: Double,
    val note: String = ""
)
