package nl.dorsario.fundmanager.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import nl.dorsario.fundmanager.MainVM
import nl.dorsario.fundmanager.data.Payment

/** Deletes a payment, shows a snackbar, and dismisses the dialog.
 *  Any failure is reported in a snackbar instead. */
internal suspend fun deletePaymentAndClose(
    vm: MainVM,
    existing: Payment,
    snackbarHostState: SnackbarHostState,
    paymentDialogState: MutableState<PaymentDialogState?>
) {
    try {
        vm.deletePayment(existing)
        // showSnackbar suspends until the snackbar is dismissed, so the dialog closes only after
        // that.
        snackbarHostState.showSnackbar("Payment removed")
        paymentDialogState.value = null
    } catch (e: Throwable) {
        // The dialog state is left set on failure, so the dialog stays open.
        snackbarHostState.showSnackbar("Failed to remove payment: ${e.message ?: "unknown error"}")
    }
}
