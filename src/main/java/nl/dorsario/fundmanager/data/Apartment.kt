package nl.dorsario.fundmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Apartment with its number and address.
 */
@Entity(tableName = "apartments")
data class Apartment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val number: String,
    val address: String = ""
)
