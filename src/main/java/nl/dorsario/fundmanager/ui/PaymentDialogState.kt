package nl.dorsario.fundmanager.ui

import nl.dorsario.fundmanager.data.Payment
import nl.dorsario.fundmanager.data.Resident

/**
 * File-private; resident is required, while payment may stay null.
 */
private data class PaymentDialogState(val resident: Resident, val payment: Payment? = null)
