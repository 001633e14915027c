package nl.dorsario.fundmanager.ui

import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.Resident

/**
 * File-private; both fields are optional, so the state may hold neither.
 */
private data class ResidentDialogState(val resident: Resident? = null, val apartment: Apartment? = null)
