package nl.dorsario.fundmanager.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import nl.dorsario.fundmanager.MainVM
import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.Resident

internal suspend fun saveResident(vm: MainVM, resident: Resident, apartment: Apartment, snackbarHostState: SnackbarHostState, dialogState: MutableState<ResidentDialogState?>) {
    try {
        vm.upsertResident(resident, apartment)
        // Cleared only after a successful upsert, and before the snackbar, so the resident can't be
        // saved twice. On failure the dialog state keeps its values.
        dialogState.value = null
        snackbarHostState.showSnackbar("Resident saved")
    } catch (throwable: Throwable) {
        snackbarHostState.showSnackbar("Failed to save: ${throwable.message ?: "unknown error"}")
    }
}

/** Saves a resident changed in the list with its own stored apartment; the snackbar follows saveResident. */
internal suspend fun residentSaveCoroutine(vm: MainVM, resident: Resident, snackbarHostState: SnackbarHostState) {
    // The list shows only residents whose apartment is stored, so the wait ends once it is loaded.
    val apartment = vm.apartments.mapNotNull { list -> list.firstOrNull { it.id == resident.apartmentId } }.first()
    saveResident(vm, resident, apartment, snackbarHostState, mutableStateOf(null))
}
