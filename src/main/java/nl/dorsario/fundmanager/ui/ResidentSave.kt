package nl.dorsario.fundmanager.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import nl.dorsario.fundmanager.MainVM
import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.Resident

internal suspend fun saveResident(vm: MainVM, resident: Resident, apartment: Apartment, snackbarHostState: SnackbarHostState, dialogState: MutableState<ResidentDialogState?>) {
    try {
        vm.upsertResident(resident, apartment)
        snackbarHostState.showSnackbar("Resident saved")
        // Cleared only after a successful upsert and once the snackbar finishes. On failure the
        // dialog state keeps its values.
        dialogState.value = null
    } catch (throwable: Throwable) {
        snackbarHostState.showSnackbar("Failed to save: ${throwable.message ?: "unknown error"}")
    }
}
