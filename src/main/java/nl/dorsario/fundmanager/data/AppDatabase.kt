package nl.dorsario.fundmanager.data

import android.content.Context
import android.content.res.AssetManager
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.IOException

/**
 * Core Room database supplying typed DAOs and optionally pre-seeded content.
 *
 * The database can be configured with a custom filename/asset via [Companion.Config].
 */
@Database(
    entities = [Resident::class, Apartment::class, Payment::class, CleanerPayment::class],
    version = 2,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun residentDao(): ResidentDao
    abstract fun apartmentDao(): ApartmentDao
    abstract fun paymentDao(): PaymentDao
    abstract fun cleanerDao(): CleanerDao
    abstract fun reportsDao(): ReportsDao

    companion object {
        private const val DEFAULT_DB_NAME = "fund_manager.db"

        @Volatile
        private var instance: AppDatabase? = null

        @Volatile
        private var currentConfig: Config = Config()

        data class Config(
            val name: String = DEFAULT_DB_NAME,
            val assetPath: String? = null,
        )

        /**
         * Returns the singleton database for the provided [config]. When [config]
         * differs from the active configuration, the open database is closed and a
         * replacement created so that a different asset or filename can be loaded at runtime.
         */
        fun get(context: Context, config: Config = currentConfig): AppDatabase {
            val existing = instance
            // Lock-free fast path; both fields are volatile, so a completed build is visible to
            // other threads.
            if (existing != null && currentConfig == config) return existing

            synchronized(this) {
                val refreshed = instance
                // Re-check under the lock: another thread may have built this config while this
                // one waited.
                if (refreshed != null && currentConfig == config) return refreshed
                // The replaced database is closed, so its file handles are released.
                refreshed?.close()

                return buildDatabase(context, config).also { built ->
                    instance = built
                    currentConfig = config
                }
            }
        }

        /** Forces a close and re-creation of the database with the provided [config]. */
        fun reset(context: Context, config: Config = currentConfig): AppDatabase {
            synchronized(this) {
                // Closing before nulling releases file handles; the null also forces get() to
                // rebuild even when the config is unchanged.
                instance?.close()
                instance = null
                return get(context, config)
            }
        }

        /** Returns the last configuration that was used to build the database. */
        fun activeConfig(): Config = currentConfig

        /** Closes the underlying database instance so Room can release file handles. */
        fun close() {
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }

        private fun buildDatabase(context: Context, config: Config): AppDatabase {
            // A blank name falls back to the default file rather than handing Room an empty
            // filename.
            val name = config.name.ifBlank { DEFAULT_DB_NAME }
            val builder = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                name,
            )

            val assetPath = config.assetPath?.takeIf { it.isNotBlank() }
            // A missing asset is skipped, so the database opens empty instead of failing.
            if (assetPath != null && context.assets.assetExists(assetPath)) {
                builder.createFromAsset(assetPath)
            }

            return builder
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Existence is probed by opening and closing a stream; any IOException counts as absent.
         */
        private fun AssetManager.assetExists(path: String): Boolean = try {
            open(path).use { }
            true
        } catch (_: IOException) {
            false
        }
    }
}
