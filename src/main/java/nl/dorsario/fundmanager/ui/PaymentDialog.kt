/*
 * Shows a dialog that creates or edits one payment for the resident in the dialog state, holding
 * the date, amount and note as text states that the shared TextFields column edits in place. Save
 * builds a Payment from those texts. Save and Delete then hand it to a suspending helper launched
 * in the caller's coroutine scope, passing the same paymentDialogState that dismiss and Cancel
 * clear. Setting that state to null is what removes the dialog, so every exit path goes through
 * it.
 */
package nl.dorsario.fundmanager.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.dorsario.fundmanager.MainVM
import nl.dorsario.fundmanager.data.Payment

/** Adds or edits a payment of the state's resident; a stored payment can be deleted here. */
@Composable
internal fun PaymentDialog(
    state: PaymentDialogState,
    vm: MainVM,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    paymentDialogState: MutableState<PaymentDialogState?>
) {
    val existing = state.payment
    // Keyed on state, so opening the dialog with a new PaymentDialogState object resets all three
    // fields, while recomposition with the same object keeps what was typed.
    val date = remember(state) { mutableStateOf(existing?.payDate ?: today()) }
    // The amount is edited as text: a stored 25.0 starts as "25.0", and a new payment starts
    // empty, which keeps Save disabled until a number is typed.
    val amount = remember(state) { mutableStateOf(existing?.amount?.toString().orEmpty()) }
    val note = remember(state) { mutableStateOf(existing?.note.orEmpty()) }
    AlertDialog(
        onDismissRequest = { paymentDialogState.value = null },
        title = { Text("${if (existing == null) "New" else "Edit"} payment of ${state.resident.name}") },
        text = { TextFields("Date" to date, "Amount" to amount, "Note" to note) },
        confirmButton = {
            TextButton(
                enabled = amount.value.toDoubleOrNull() != null,
                onClick = {
                    val payment = Payment(
                        id = existing?.id ?: 0, residentId = state.resident.id,
                        payDate = date.value, amount = amount.value.toDouble(), note = note.value
                    )
                    scope.launch { savePaymentAndClose(vm, payment, state, snackbarHostState, paymentDialogState) }
                }
            ) { Text("Save") }
        },
        dismissButton = {
            Row {
                // Delete is offered only for a stored payment; a new one has nothing to remove.
                if (existing != null) {
                    TextButton(onClick = { scope.launch { deletePaymentAndClose(vm, existing, snackbarHostState, paymentDialogState) } }) {
                        Text("Delete")
                    }
                }
                // Cancel clears the dialog state just as dismissing does, and nothing typed is
                // saved.
                TextButton(onClick = { paymentDialogState.value = null }) { Text("Cancel") }
            }
        }
    )
}
