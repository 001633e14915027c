/*
 * Pairs each resident with the apartment whose id equals its apartmentId.
 */
package nl.dorsario.fundmanager.data

import androidx.room.Embedded
import androidx.room.Relation

data class ResidentWithApt(
    @Embedded val resident: Resident,
    @Relation(parentColumn = "apartmentId", entityColumn = "id")
    val apartment: Apartment,
)
