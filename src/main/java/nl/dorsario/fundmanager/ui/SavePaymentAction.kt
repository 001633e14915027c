package nl.dorsario.fundmanager.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import nl.dorsario.fundmanager.MainVM
import nl.dorsario.fundmanager.data.Payment

/** Saves a payment, shows a snackbar, and dismisses the dialog.
 *  Any failure is reported in a snackbar instead. */
internal suspend fun savePaymentAndClose(
    vm: MainVM,
    payment: Payment,
    dialogState: PaymentDialogState,
    snackbarHostState: SnackbarHostState,
    paymentDialogState: MutableState<PaymentDialogState?>
) {
    try {
        vm.savePayment(payment)
        // The dialog closes before the snackbar, which suspends until it is dismissed, so the same
        // payment can't be saved twice. A null dialogState.payment marks a new entry.
        paymentDialogState.value = null
        snackbarHostState.showSnackbar(
            if (dialogState.payment == null) "Payment added" else "Payment updated"
        )
    } catch (e: Throwable) {
        // The dialog state is left set here, so the dialog stays open with its entered values.
        snackbarHostState.showSnackbar("Failed to save payment: ${e.message ?: "unknown error"}")
    }
}
