/*
 * Renders residents as cards and supplies today's date in the yyyy-MM-dd text used for dates
 * elsewhere. The list changes no data itself: each card reads its payments from a per-resident
 * flow and turns every click into one of the caller's callbacks. The caller therefore decides
 * whether a click opens a dialog, saves or deletes. The only state kept here is each card's notes
 * draft, held until Save notes passes a copy of the resident carrying it.
 */
package nl.dorsario.fundmanager.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import nl.dorsario.fundmanager.MainVM
import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.Payment
import nl.dorsario.fundmanager.data.Resident

/** Today as yyyy-MM-dd, the form in which dates sort as text. */
internal fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** Each resident with its apartment, agreed total, payments, notes and actions. */
@Composable
internal fun ResidentList(
    vm: MainVM,
    residents: List<Resident>,
    apartments: List<Apartment>,
    emptyMessage: String,
    onEditResident: (Resident, Apartment?) -> Unit,
    onSaveResident: (Resident) -> Unit,
    onAddPayment: (Resident) -> Unit,
    onEditPayment: (Resident, Payment) -> Unit,
    onDeletePayment: (Payment) -> Unit
) {
    // An empty list shows the caller's message instead, such as one text for no residents and
    // another for a search that matches none.
    if (residents.isEmpty()) {
        Text(emptyMessage)
        return
    }
    // Cards are keyed by resident id, so a card's remembered flow and notes draft follow its
    // resident when the list is reordered or filtered.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(residents, key = { it.id }) { resident ->
            val apartment = apartments.firstOrNull { it.id == resident.apartmentId }
            // remember keeps one flow per resident, since each call builds a new one.
            val payments by remember(resident.id) { vm.paymentsForResident(resident.id) }.collectAsState(emptyList())
            // Keyed on the whole resident. When the resident comes back changed from storage, the
            // draft resets to the stored notes, and any unsaved typing in it is dropped.
            var notes by remember(resident) { mutableStateOf(resident.notes) }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(resident.name, style = MaterialTheme.typography.titleMedium)
                    // A resident whose apartment is not in the given list shows an empty number
                    // instead of failing.
                    Text("Apartment ${apartment?.number.orEmpty()} · agreed ${vm.formatAmount(resident.agreedTotal)}")
                    // Each payment row opens its editor when its text is clicked and deletes
                    // through its icon, both via the caller's callbacks.
                    payments.forEach { payment ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The weight lets the text take the remaining width, so the delete
                            // icon sits at the row's end.
                            Text(
                                "${payment.payDate}  ${vm.formatAmount(payment.amount)}  ${payment.note}",
                                Modifier.weight(1f).clickable { onEditPayment(resident, payment) }
                            )
                            IconButton(onClick = { onDeletePayment(payment) }) {
                                Icon(Icons.Default.Delete, "Delete payment")
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(notes, { notes = it }, Modifier.weight(1f), label = { Text("Notes") })
                        // Only the notes change in the copy; every other field is that of the
                        // resident as last drawn.
                        TextButton(onClick = { onSaveResident(resident.copy(notes = notes)) }) { Text("Save notes") }
                    }
                    Row {
                        // The apartment found above is passed on as it is, possibly null.
                        TextButton(onClick = { onEditResident(resident, apartment) }) { Text("Edit") }
                        TextButton(onClick = { onAddPayment(resident) }) { Text("Add payment") }
                    }
                }
            }
        }
    }
}
