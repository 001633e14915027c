/*
 * Keeps one active AppDatabase in a state flow and gives the UI live lists, totals and write calls
 * on top of it. Each list is rebuilt with flatMapLatest, so a database swap moves every subscriber
 * to the new instance. Switching, importing and exporting database files all close the database,
 * work on the files, reopen it and then update the database state, the config state and shared
 * preferences together. The constructor restores the stored config, or falls back to the default
 * Config() when the stored file is gone. The file also writes the per-resident debt report out as
 * UTF-8 CSV.
 */
package nl.dorsario.fundmanager

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.dorsario.fundmanager.data.Apartment
import nl.dorsario.fundmanager.data.AppDatabase
import nl.dorsario.fundmanager.data.CleanerPayment
import nl.dorsario.fundmanager.data.DebtRow
import nl.dorsario.fundmanager.data.Payment
import nl.dorsario.fundmanager.data.Resident

class MainVM(app: Application) : AndroidViewModel(app) {
    private val appContext = app.applicationContext
    /**
     * This must stay declared above initialConfig: loadStoredConfig runs during construction, and
     * a lazy delegate declared later would not yet be assigned.
     */
    private val preferences by
            lazy {
                appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }

    /**
     * Read once and used to seed both databaseState and configState, so the two start out
     * describing the same database.
     */
    private val initialConfig: AppDatabase.Companion.Config = loadStoredConfig()
    /**
     * Assigning a new database here makes flatMapLatest in each flow below cancel its query on the
     * old instance and subscribe to the new one.
     */
    private val databaseState = MutableStateFlow(AppDatabase.get(appContext, initialConfig))

    private val configState = MutableStateFlow(initialConfig)
    val databaseConfig: StateFlow<AppDatabase.Companion.Config> = configState.asStateFlow()

    /**
     * This is read at call time, so each write goes to whichever database is active when its IO
     * block runs.
     */
    private val currentDatabase: AppDatabase
        get() = databaseState.value

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for five seconds after the last
     * collector leaves, so a short gap in collection does not restart it; collectors see emptyList
     * until the first result arrives.
     */
    val apartments: Flow<List<Apartment>> =
            databaseState
                    .flatMapLatest { it.apartmentDao().getAll() }
                    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val residents: Flow<List<Resident>> =
            databaseState
                    .flatMapLatest { it.residentDao().residentsSorted() }
                    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val totalDebt: Flow<Double> =
            databaseState
                    .flatMapLatest { it.reportsDao().totalDebtFlow() }
                    .map { it ?: 0.0 }
                    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    val cleanerList: Flow<List<CleanerPayment>> =
            databaseState
                    .flatMapLatest { it.cleanerDao().latest() }
                    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val debtsByResident: Flow<List<DebtRow>> =
            databaseState
                    .flatMapLatest { it.reportsDao().debtsByResident() }
                    .stateIn(
                            viewModelScope,
                            SharingStarted.WhileSubscribed(5000),
                            emptyList<DebtRow>()
                    )

    /**
     * This flow is not shared through stateIn, so every call and every collector opens its own
     * query.
     */
    fun paymentsForResident(residentId: Long): Flow<List<Payment>> =
            databaseState.flatMapLatest { it.paymentDao().forResident(residentId) }

    suspend fun savePayment(payment: Payment) {
        withContext(Dispatchers.IO) {
            val dao = currentDatabase.paymentDao()
            // An id of 0L marks a row not yet stored, so it is inserted; any other id is updated
            // in place.
            if (payment.id == 0L) dao.insert(payment) else dao.update(payment)
        }
    }

    suspend fun deletePayment(payment: Payment) {
        withContext(Dispatchers.IO) { currentDatabase.paymentDao().delete(payment) }
    }

    suspend fun addCleanerPayment(date: String, amount: Double, note: String) {
        withContext(Dispatchers.IO) {
            currentDatabase.cleanerDao().insert(CleanerPayment(payDate = date, amount = amount, note = note))
        }
    }

    suspend fun deleteCleanerPayment(payment: CleanerPayment) {
        withContext(Dispatchers.IO) { currentDatabase.cleanerDao().delete(payment) }
    }

    suspend fun upsertResident(resident: Resident, apartment: Apartment) {
        withContext(Dispatchers.IO) {
            val apartmentDao = currentDatabase.apartmentDao()
            val residentDao = currentDatabase.residentDao()
            // The apartment is saved first so its id can be put on the resident. For a new
            // apartment the value returned by insert is used as the id; for example, if insert
            // returns 7, the resident is saved with apartmentId = 7.
            val aptId =
                    if (apartment.id != 0L) {
                        apartmentDao.update(apartment)
                        apartment.id
                    } else {
                        apartmentDao.insert(apartment)
                    }
            val resWithFk = resident.copy(apartmentId = aptId)
            if (resWithFk.id == 0L) residentDao.insert(resWithFk) else residentDao.update(resWithFk)
        }
    }

    suspend fun deleteResident(resident: Resident) {
        withContext(Dispatchers.IO) { currentDatabase.residentDao().delete(resident) }
    }

    fun switchToBundledDatabase() {
        switchToDatabase(AppDatabase.Companion.Config())
    }

    fun switchToDatabase(config: AppDatabase.Companion.Config) {
        // This returns at once. The database, the config and the stored preferences are only
        // updated once reset has finished on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            val db = AppDatabase.reset(appContext, config)
            databaseState.value = db
            configState.value = config
            persistConfig(config)
        }
    }

    /**
     * Copies the provided database file into the app's database directory, switches to it
     * and returns its new configuration. On failure the previous database is reopened.
     */
    suspend fun importDatabase(
            uri: Uri,
            resolver: ContentResolver,
            targetName: String? = null
    ): AppDatabase.Companion.Config = withContext(Dispatchers.IO) {
        // Captured before anything is closed, so the catch block can reopen this database.
        val previousConfig = configState.value
        // With no targetName, the provider's display name is used. For example, "My Fund
        // (1).sqlite" becomes "My_Fund__1_.sqlite.db", and a null or blank name becomes
        // "external.db".
        val sanitizedName = sanitizeDatabaseName(targetName ?: queryDisplayName(resolver, uri))
        val targetFile = appContext.getDatabasePath(sanitizedName)
        targetFile.parentFile?.mkdirs()
        AppDatabase.close()
        // The copy goes to a file of its own first, so a failed copy leaves the target, which may be
        // the active database, untouched.
        val copiedFile = File(targetFile.path + ".import")
        try {
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(copiedFile).use { output -> input.copyTo(output) }
            }
                    ?: throw IllegalStateException("Unable to open source database")
            // Old -shm and -wal files are removed with the main file, so journal files from the
            // replaced database are not paired with the imported one.
            deleteDatabaseArtifacts(targetFile)
            if (!copiedFile.renameTo(targetFile)) throw IllegalStateException("Unable to store imported database")
            // assetPath is null, so persistConfig removes the stored asset key for this database.
            val newConfig = AppDatabase.Companion.Config(name = sanitizedName, assetPath = null)
            val reopened = AppDatabase.get(appContext, newConfig)
            databaseState.value = reopened
            configState.value = newConfig
            persistConfig(newConfig)
            newConfig
        } catch (ex: Throwable) {
            copiedFile.delete()
            val reopened = AppDatabase.get(appContext, previousConfig)
            databaseState.value = reopened
            configState.value = previousConfig
            persistConfig(previousConfig)
            throw ex
        }
    }

    /**
     * Copies the currently active database file out to the supplied destination.
     */
    suspend fun exportDatabase(uri: Uri, resolver: ContentResolver) {
        withContext(Dispatchers.IO) {
            val config = configState.value
            val dbFile = appContext.getDatabasePath(config.name)
            // This is checked before close, so a missing file leaves the current database open.
            if (!dbFile.exists()) throw IllegalArgumentException("Database file not found")
            AppDatabase.close()
            try {
                resolver.openOutputStream(uri)?.use { output ->
                    FileInputStream(dbFile).use { input -> input.copyTo(output) }
                }
                        ?: throw IllegalStateException("Unable to open destination")
            } finally {
                val reopened = AppDatabase.get(appContext, config)
                databaseState.value = reopened
                configState.value = config
                persistConfig(config)
            }
        }
    }

    suspend fun exportDebtorsCsv(uri: Uri, resolver: ContentResolver) {
        withContext(Dispatchers.IO) {
            // first() takes a single snapshot of the report instead of collecting it over time.
            val rows = currentDatabase.reportsDao().debtsByResident().first()
            resolver.openOutputStream(uri)?.use { output ->
                BufferedWriter(OutputStreamWriter(output, StandardCharsets.UTF_8)).use { writer ->
                    writer.appendLine("Apartment,Resident,Agreed,Paid,Debt")
                    // Each row's fields follow the header order, and every field goes through
                    // escapeCsv before the commas join them.
                    rows.forEach { row ->
                        val line =
                                listOf(
                                                row.apt,
                                                row.name,
                                                formatAmount(row.agreed),
                                                formatAmount(row.paid),
                                                formatAmount(row.debt)
                                        )
                                        .joinToString(separator = ",") { escapeCsv(it) }
                        writer.appendLine(line)
                    }
                }
            }
                    ?: throw IllegalStateException("Unable to open destination")
        }
    }

    /**
     * Each of the three files is deleted only if it exists.
     */
    private fun deleteDatabaseArtifacts(mainFile: File) {
        if (mainFile.exists()) mainFile.delete()
        val shm = File(mainFile.path + "-shm")
        if (shm.exists()) shm.delete()
        val wal = File(mainFile.path + "-wal")
        if (wal.exists()) wal.delete()
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become underscores, and ".db"
     * is added unless the name already ends with it, in any case.
     */
    private fun sanitizeDatabaseName(candidate: String?): String {
        val raw = candidate?.trim().orEmpty()
        val fallback = if (raw.isBlank()) "external.db" else raw
        val cleaned = fallback.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return if (cleaned.lowercase(Locale.US).endsWith(".db")) cleaned else "$cleaned.db"
    }

    /**
     * Returns column 0 of the first row, or null when the query gives no cursor or an empty one.
     */
    private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getString(0)
            }
        }
        return null
    }

    private fun escapeCsv(value: String): String {
        // A value is quoted if it holds a comma, a double quote or a newline; embedded quotes are
        // always doubled. For example, a"b becomes "a""b", and Smith, J becomes "Smith, J".
        val needsQuotes = value.contains(',') || value.contains('"') || value.contains('\n')
        val escaped = value.replace("\"", "\"\"")
        return if (needsQuotes) "\"$escaped\"" else escaped
    }

    /**
     * Locale.US forces a dot as the decimal mark, which keeps it apart from the CSV comma. For
     * example, 1234.5 becomes "1234.50", and 0.005 is rounded to two places.
     */
    internal fun formatAmount(amount: Double): String = String.format(Locale.US, "%.2f", amount)

    private fun loadStoredConfig(): AppDatabase.Companion.Config {
        // A blank stored value counts the same as a missing one.
        val storedName = preferences.getString(KEY_DB_NAME, null)?.takeIf { it.isNotBlank() }
        val storedAsset = preferences.getString(KEY_DB_ASSET, null)?.takeIf { it.isNotBlank() }
        if (storedName != null) {
            val dbPath = appContext.getDatabasePath(storedName)
            // The stored name is used only if its file still exists. Otherwise both keys are
            // removed so the next start does not check the same missing file, and the default
            // Config() is returned.
            if (dbPath.exists()) {
                return AppDatabase.Companion.Config(name = storedName, assetPath = storedAsset)
            } else {
                preferences.edit().remove(KEY_DB_NAME).remove(KEY_DB_ASSET).apply()
            }
        }
        return AppDatabase.Companion.Config()
    }

    private fun persistConfig(config: AppDatabase.Companion.Config) {
        preferences.edit {
            putString(KEY_DB_NAME, config.name)
            // A null or blank assetPath removes the key instead of storing an empty value, so
            // loadStoredConfig reads it back as null.
            if (config.assetPath.isNullOrBlank()) {
                remove(KEY_DB_ASSET)
            } else {
                putString(KEY_DB_ASSET, config.assetPath)
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "fund_manager_prefs"
        private const val KEY_DB_NAME = "db_name"
        private const val KEY_DB_ASSET = "db_asset"
    }
}
