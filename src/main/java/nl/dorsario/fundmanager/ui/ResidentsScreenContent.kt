/*
 * Draws the residents screen as a title, a search field and a ResidentList, all inside one padded
 * column. The search field only writes the shared searchQuery, and the residents shown are the
 * already filtered list passed in. List callbacks either open a dialog by setting a caller-owned
 * dialog state or launch a save or delete in the given scope, reporting the outcome by snackbar.
 */
package nl.dorsario.fundmanager.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.dorsario.fundmanager.MainVM
import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.Payment
import nl.dorsario.fundmanager.data.Resident

/**
 * Keeps no state of its own: each mutable value is owned by the caller, so a write here is what
 * the caller's dialogs and search react to.
 */
internal class ResidentsScreenContent(
    private val searchQuery: MutableState<String>,
    private val vm: MainVM,
    private val filteredResidents: List<Resident>,
    private val emptyMessage: String,
    private val scope: CoroutineScope,
    private val apartments: State<List<Apartment>>,
    private val dialogState: MutableState<ResidentDialogState?>,
    private val snackbarHostState: SnackbarHostState,
    private val paymentDialogState: MutableState<PaymentDialogState?>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // innerPadding is applied first, so the fixed 16 dp margin is added inside it rather than
        // replacing it.
        val modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(16.dp)
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Residents", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // Reading the value during composition makes this content recompose whenever the query
            // changes.
            val searchText = searchQuery.value
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search") },
                placeholder = { Text("Name or apartment") },
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))
            // Read here for the same reason, so the list updates once apartments load or change.
            val apartmentList = apartments.value
            // Add and edit payment differ only in whether a payment is passed to
            // PaymentDialogState; a resident changed in the list is saved through
            // residentSaveCoroutine, which first waits for that resident's stored apartment.
            ResidentList(
                vm = vm,
                residents = filteredResidents,
                apartments = apartmentList,
                emptyMessage = emptyMessage,
                onEditResident = { resident, apartment ->
                    dialogState.value = ResidentDialogState(resident, apartment)
                },
                onSaveResident = { resident ->
                    scope.launch { residentSaveCoroutine(vm, resident, snackbarHostState) }
                },
                onAddPayment = { resident ->
                    paymentDialogState.value = PaymentDialogState(resident = resident)
                },
                onEditPayment = { resident, payment ->
                    paymentDialogState.value = PaymentDialogState(resident = resident, payment = payment)
                },
                onDeletePayment = { payment ->
                    scope.launch {
                        // The snackbar shows only after deletePayment returns; on any throwable it
                        // shows the message, or "unknown error" when the message is null, and
                        // nothing is rethrown.
                        try {
                            vm.deletePayment(payment)
                            snackbarHostState.showSnackbar("Payment removed")
                        } catch (throwable: Throwable) {
                            snackbarHostState.showSnackbar(
                                "Failed to remove payment: ${throwable.message ?: "unknown error"}"
                            )
                        }
                    }
                }
            )
        }
    }
}
