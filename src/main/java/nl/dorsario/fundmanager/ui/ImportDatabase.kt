/*
 * Imports a database from a document URI through the view model, then shows the new config's name
 * or the failure reason in a snackbar.
 */
package nl.dorsario.fundmanager.ui

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import nl.dorsario.fundmanager.MainVM

suspend fun importDatabaseAndNotify(
    resolver: ContentResolver,
    uri: Uri,
    vm: MainVM,
    snackbarHostState: SnackbarHostState
) {
    try {
        // Persisting the read grant keeps the URI readable after the app restarts.
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (e: SecurityException) {
        // The grant may not be persistable; the import still proceeds.
    }

    // Any exception from importDatabase becomes the failure text instead of propagating.
    val message = runCatching {
        val config = vm.importDatabase(uri, resolver)
        "Database switched to ${config.name}"
    }.getOrElse { throwable ->
        "Import failed: ${throwable.localizedMessage ?: "unknown error"}"
    }
    // Suspends until the snackbar is dismissed.
    snackbarHostState.showSnackbar(message)
}
