/*
 * A dialog that creates, edits or deletes a resident together with its apartment, plus the
 * scrolling column of labelled fields that every form here uses. The dialog seeds seven text
 * states from the state's resident and apartment, keyed on that state. On Save it chooses which
 * apartment the resident belongs to, builds the resident, and passes both to saveResident in the
 * caller's scope. Deletion goes through a private helper that reports success or failure in a
 * snackbar and closes the dialog only after a successful delete.
 */
package nl.dorsario.fundmanager.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.dorsario.fundmanager.MainVM
import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.Resident

/** Adds or edits a resident with its apartment; a stored resident can be deleted here. */
@Composable
internal fun ResidentDialog(
    state: ResidentDialogState,
    vm: MainVM,
    apartments: List<Apartment>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    dialogState: MutableState<ResidentDialogState?>
) {
    // Null for a new resident. This decides the title, whether Delete appears, and which Resident
    // the Save handler copies from.
    val resident = state.resident
    // Keyed on state, so each opening starts from that resident's stored values; a new resident
    // starts with every field blank.
    val number = remember(state) { mutableStateOf(state.apartment?.number.orEmpty()) }
    val address = remember(state) { mutableStateOf(state.apartment?.address.orEmpty()) }
    val name = remember(state) { mutableStateOf(resident?.name.orEmpty()) }
    val startDate = remember(state) { mutableStateOf(resident?.startDate.orEmpty()) }
    val endDate = remember(state) { mutableStateOf(resident?.endDate.orEmpty()) }
    // Edited as text, so a stored 100.0 starts as "100.0".
    val agreed = remember(state) { mutableStateOf(resident?.agreedTotal?.toString().orEmpty()) }
    val notes = remember(state) { mutableStateOf(resident?.notes.orEmpty()) }
    // Save needs a non-blank name, a non-blank apartment number and an agreed total that parses as
    // a Double, while dates and notes go through as typed, even empty. For a new resident typed
    // with number "10" when an apartment "10" is stored, that stored apartment is used as it is,
    // and the typed address is ignored. The copy never sets apartmentId, so a new resident carries
    // 0 and an edited one keeps its old value, and saveResident receives the resolved apartment
    // beside it.
    AlertDialog(
        onDismissRequest = { dialogState.value = null },
        title = { Text(if (resident == null) "New resident" else "Edit resident") },
        text = {
            TextFields(
                "Apartment number" to number, "Address" to address, "Name" to name, "Start date" to startDate,
                "End date" to endDate, "Agreed total" to agreed, "Notes" to notes
            )
        },
        confirmButton = {
            TextButton(
                enabled = name.value.isNotBlank() && number.value.isNotBlank() && agreed.value.toDoubleOrNull() != null,
                onClick = {
                    // An edited resident keeps its apartment, renumbered as typed; a new one joins
                    // the stored apartment with the typed number, or a new apartment.
                    val apartment = state.apartment?.copy(number = number.value, address = address.value)
                        ?: apartments.firstOrNull { it.number == number.value }
                        ?: Apartment(number = number.value, address = address.value)
                    val saved = (resident ?: Resident(name = "", apartmentId = 0)).copy(
                        name = name.value, startDate = startDate.value, endDate = endDate.value,
                        agreedTotal = agreed.value.toDouble(), notes = notes.value
                    )
                    scope.launch { saveResident(vm, saved, apartment, snackbarHostState, dialogState) }
                }
            ) { Text("Save") }
        },
        dismissButton = {
            Row {
                // Delete appears only for a stored resident.
                if (resident != null) {
                    TextButton(onClick = { scope.launch { deleteResidentAndClose(vm, resident, snackbarHostState, dialogState) } }) {
                        Text("Delete")
                    }
                }
                // Cancel only clears the dialog state; nothing typed is saved.
                TextButton(onClick = { dialogState.value = null }) { Text("Cancel") }
            }
        }
    )
}

/** A labelled text field for each pair, in a column that scrolls. */
@Composable
internal fun TextFields(vararg fields: Pair<String, MutableState<String>>) {
    // Scrolls so that all seven resident fields stay reachable on a short screen. Each field
    // writes straight into the caller's MutableState, so callers read the typed text without any
    // callback.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Fields appear in argument order, each labelled by the first element of its pair.
        fields.forEach { (label, value) ->
            OutlinedTextField(value.value, { value.value = it }, label = { Text(label) })
        }
    }
}

/** Deletes a resident and closes the dialog, as deletePaymentAndClose does for payments. */
private suspend fun deleteResidentAndClose(
    vm: MainVM,
    resident: Resident,
    snackbarHostState: SnackbarHostState,
    dialogState: MutableState<ResidentDialogState?>
) {
    // The dialog is cleared only after showSnackbar returns, and that call suspends while the
    // snackbar is shown, so the dialog stays visible during the message.
    try {
        vm.deleteResident(resident)
        snackbarHostState.showSnackbar("Resident removed")
        dialogState.value = null
    } catch (e: Throwable) {
        // On any failure the dialog stays open for another try or Cancel, and a failure without a
        // message reads as "unknown error".
        snackbarHostState.showSnackbar("Failed to remove resident: ${e.message ?: "unknown error"}")
    }
}
