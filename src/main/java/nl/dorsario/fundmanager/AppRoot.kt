/*
 * Builds the app's single Compose screen and wires it to MainVM. The database config, resident and
 * apartment flows are collected as state, and residents are filtered by the search text before
 * they reach the tab contents and dialogs. The overflow menu starts system document pickers, and
 * their results run on the shared main-thread scope and report through one snackbar host. The
 * resident and payment dialogs are driven by nullable state holders, so each dialog shows exactly
 * while its holder is non-null.
 */
package nl.dorsario.fundmanager

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.Resident
import nl.dorsario.fundmanager.ui.AppTheme
import nl.dorsario.fundmanager.ui.CleanerScreen
import nl.dorsario.fundmanager.ui.DebtsScreen
import nl.dorsario.fundmanager.ui.PaymentDialog
import nl.dorsario.fundmanager.ui.PaymentDialogState
import nl.dorsario.fundmanager.ui.ResidentDialog
import nl.dorsario.fundmanager.ui.ResidentDialogState
import nl.dorsario.fundmanager.ui.ResidentsScreenContent
import nl.dorsario.fundmanager.ui.importDatabaseAndNotify

/**
 * The position of each pair is its tab value, so 0 is Residents, 1 is Debts and any other index is
 * Cleaner in the when below.
 */
private val tabs = listOf("Residents" to Icons.Default.Person, "Debts" to Icons.Default.Info, "Cleaner" to Icons.Default.Build)

/** The app's one screen: a top bar with the database menu, three tabs and the two dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot() {
    // The view model is scoped to the hosting owner, so it outlives recomposition of this
    // function, while everything else here is local UI state kept by remember.
    val vm: MainVM = viewModel()
    AppTheme {
        val resolver = LocalContext.current.contentResolver
        // The holder itself is handed to the resident tab; the text is trimmed before it is used
        // for filtering.
        val searchQuery = remember { mutableStateOf("") }
        val dialogState = remember { mutableStateOf<ResidentDialogState?>(null) }
        val paymentDialogState = remember { mutableStateOf<PaymentDialogState?>(null) }
        val snackbarHostState = remember { SnackbarHostState() }
        // The actions resume on the main thread after their database work, so the snackbars and
        // dialog states they set are written there, under a test rule's dispatcher as well.
        val scope = rememberCoroutineScope { Dispatchers.Main }
        var tab by remember { mutableIntStateOf(0) }
        var menuOpen by remember { mutableStateOf(false) }
        val config by vm.databaseConfig.collectAsState()
        // Until the flow first emits this is an empty list, so the residents tab can briefly show
        // its "No residents yet" text.
        val residents by vm.residents.collectAsState(emptyList())
        // Kept as a State rather than delegated, so the tab content receives the holder and the
        // filter and dialog read .value where they use it.
        val apartments = vm.apartments.collectAsState(emptyList())

        // Runs a file action and tells its outcome, as importDatabaseAndNotify does for imports.
        fun notify(success: String, action: suspend () -> Unit) = scope.launch {
            val message = runCatching { action(); success }
                .getOrElse { "Export failed: ${it.localizedMessage ?: "unknown error"}" }
            snackbarHostState.showSnackbar(message)
        }
        val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) scope.launch { importDatabaseAndNotify(resolver, uri, vm, snackbarHostState) }
        }
        // The current database name from the config is offered as the suggested file name.
        val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            if (uri != null) notify("Database exported") { vm.exportDatabase(uri, resolver) }
        }
        val csvPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            if (uri != null) notify("Debtors exported") { vm.exportDebtorsCsv(uri, resolver) }
        }
        val menu = listOf(
            "Import database" to { importPicker.launch(arrayOf("*/*")) },
            "Export database" to { exportPicker.launch(config.name) },
            "Export debtors CSV" to { csvPicker.launch("debtors.csv") },
            "Use bundled database" to { vm.switchToBundledDatabase() },
        )

        Scaffold(
            topBar = {
                TopAppBar(title = { Text(config.name) }, actions = {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "Menu") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The menu is closed before its action runs, so a picker opened by the
                        // action does not leave the dropdown expanded.
                        menu.forEach { (label, action) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                        }
                    }
                })
            },
            bottomBar = {
                NavigationBar {
                    tabs.forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = { Icon(icon, null) },
                            label = { Text(label) }
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                if (tab == 0) {
                    // A fresh ResidentDialogState opens the resident dialog for a new entry; the
                    // button exists only on the Residents tab.
                    ExtendedFloatingActionButton(onClick = { dialogState.value = ResidentDialogState() }) {
                        Text("Add resident")
                    }
                }
            }
        ) { innerPadding ->
            when (tab) {
                // Example: a query of " 12 " trims to "12" and keeps residents whose name contains
                // "12" or whose apartment number contains it, such as "12b"; an empty query keeps
                // everyone, because every string contains "".
                0 -> {
                    val query = searchQuery.value.trim()
                    val filtered = residents.filter { matches(it, query, apartments.value) }
                    // The "No residents yet" text is chosen only when there are no residents at
                    // all; otherwise the empty list is blamed on the query.
                    val emptyMessage = if (residents.isEmpty()) "No residents yet" else "No residents match \"$query\""
                    ResidentsScreenContent(
                        searchQuery, vm, filtered, emptyMessage, scope, apartments,
                        dialogState, snackbarHostState, paymentDialogState
                    )(innerPadding)
                }
                1 -> DebtsScreen(vm, innerPadding)
                else -> CleanerScreen(vm, scope, innerPadding)
            }
        }

        // Drawn after the Scaffold so the dialog sits above it, and only while its holder is
        // non-null.
        dialogState.value?.let { ResidentDialog(it, vm, apartments.value, scope, snackbarHostState, dialogState) }
        paymentDialogState.value?.let { PaymentDialog(it, vm, scope, snackbarHostState, paymentDialogState) }
    }
}

/** Case-insensitive match of [query] against the resident's name or apartment number. */
private fun matches(resident: Resident, query: String, apartments: List<Apartment>): Boolean {
    // A resident whose apartment id matches no apartment gets an empty number, so only the name
    // can match.
    val number = apartments.firstOrNull { it.id == resident.apartmentId }?.number.orEmpty()
    return resident.name.contains(query, ignoreCase = true) || number.contains(query, ignoreCase = true)
}
