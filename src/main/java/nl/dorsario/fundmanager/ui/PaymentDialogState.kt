package nl.dorsario.fundmanager.ui

import nl.dorsario.fundmanager.data.Payment
import nl.dorsario.fundmanager.data.Resident

/**
 * Shared by the payment dialog and its actions; resident is required, while payment may stay null.
 */
internal data class PaymentDialogState(val resident: Resident, val payment: Payment? = null)
