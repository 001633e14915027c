/*
 * Two report screens that draw view-model flows collected as Compose state. Each flow starts from
 * zero or an empty list until its first value arrives, and then redraws on every change to the
 * stored data. The debt screen only reads. The cleaner screen also writes: Add and each delete
 * icon launch view-model calls in the given scope. Neither changes its list locally, so the rows
 * update only once the flow emits again.
 */
package nl.dorsario.fundmanager.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.dorsario.fundmanager.MainVM

/** The total debt and, per resident, apartment, name, agreed, paid and debt. */
@Composable
internal fun DebtsScreen(vm: MainVM, innerPadding: PaddingValues) {
    // Starts at 0.0 so the heading renders before the first total arrives; the total itself comes
    // from the view model.
    val total by vm.totalDebt.collectAsState(0.0)
    // Each row carries apartment number, name, agreed, paid and debt. Debt can be negative, as in
    // agreed 50 and paid 80 giving -30.
    val rows by vm.debtsByResident.collectAsState(emptyList())
    Column(Modifier.fillMaxSize().padding(innerPadding).padding(16.dp), Arrangement.spacedBy(8.dp)) {
        // All amounts go through formatAmount, so the heading and rows share one format, two
        // decimals as in 69.50.
        Text("Total debt: ${vm.formatAmount(total)}", style = MaterialTheme.typography.titleLarge)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // No key is given, so rows are tracked by position in the list.
            items(rows) { row ->
                Text("${row.apt}  ${row.name}  agreed ${vm.formatAmount(row.agreed)}  paid ${vm.formatAmount(row.paid)}  debt ${vm.formatAmount(row.debt)}")
            }
        }
    }
}

/** Adds cleaner payouts and lists them newest first, each with a delete button. */
@Composable
internal fun CleanerScreen(vm: MainVM, scope: CoroutineScope, innerPadding: PaddingValues) {
    // The rows are drawn in the order the flow gives them; nothing here re-sorts them.
    val payouts by vm.cleanerList.collectAsState(emptyList())
    // These remember calls have no key, and nothing clears them after Add, so the typed date,
    // amount and note stay for the next payout.
    val date = remember { mutableStateOf(today()) }
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(innerPadding).padding(16.dp), Arrangement.spacedBy(8.dp)) {
        TextFields("Date" to date, "Amount" to amount, "Note" to note)
        Button(
            enabled = amount.value.toDoubleOrNull() != null,
            onClick = { scope.launch { vm.addCleanerPayment(date.value, amount.value.toDouble(), note.value) } }
        ) { Text("Add") }
        LazyColumn {
            // Keyed by id, so deleting one payout does not shift the item state of the rows after
            // it.
            items(payouts, key = { it.id }) { payout ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${payout.payDate}  ${vm.formatAmount(payout.amount)}  ${payout.note}", Modifier.weight(1f))
                    // The whole payout object is passed to the view model, not just its id.
                    IconButton(onClick = { scope.launch { vm.deleteCleanerPayment(payout) } }) {
                        Icon(Icons.Default.Delete, "Delete payout")
                    }
                }
            }
        }
    }
}
