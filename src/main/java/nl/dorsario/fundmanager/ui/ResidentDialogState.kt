package nl.dorsario.fundmanager.ui

import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.Resident

/**
 * Shared by the resident dialog and its actions; both fields are optional, so the state may hold neither.
 */
internal data class ResidentDialogState(val resident: Resident? = null, val apartment: Apartment? = null)
