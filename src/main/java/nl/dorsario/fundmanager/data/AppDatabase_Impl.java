/*
 * Concrete Room database that holds four tables: residents, payments, apartments and
 * cleaner_payments. createOpenHelper describes how to create, drop, open and validate the schema,
 * and hands that callback to the configured SQLite open helper factory. On open it stores the raw
 * database and starts the invalidation tracker, which is what lets the DAOs' Flow queries emit
 * again after writes. The five DAOs are built on first request and then reused, and all of them
 * share this database instance. clearAllTables empties every table in one transaction and then
 * compacts the file.
 */
package nl.dorsario.fundmanager.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The DAO fields are volatile, so a DAO built under the lock by one thread is seen fully built
  // by threads that read outside the lock.
  private volatile ResidentDao _residentDao;

  private volatile PaymentDao _paymentDao;

  private volatile ReportsDao _reportsDao;

  private volatile ApartmentDao _apartmentDao;

  private volatile CleanerDao _cleanerDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 2 is the schema version that RoomOpenHelper compares with the version of the opened file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The column names and types here must agree with the TableInfo entries in
        // onValidateSchema, or an opened file fails validation; use them exactly as written, for
        // example payDate in cleaner_payments but pay_date in payments.
        db.execSQL("CREATE TABLE IF NOT EXISTS `residents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `apartment_id` INTEGER NOT NULL, `start_date` TEXT NOT NULL, `end_date` TEXT NOT NULL, `agreed_total` REAL NOT NULL, `notes` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `payments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `resident_id` INTEGER NOT NULL, `pay_date` TEXT NOT NULL, `amount` REAL NOT NULL, `note` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `apartments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `number` TEXT NOT NULL, `address` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `cleaner_payments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `payDate` TEXT NOT NULL, `amount` REAL NOT NULL, `note` TEXT NOT NULL)");
        // room_master_table stores the identity hash that is compared on open with the one passed
        // to RoomOpenHelper below, so a file written for a different schema is detected.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7365f90df23aebaeb51c0b908ada0ecd')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops all four tables and then notifies every registered callback that a destructive
        // migration took place.
        db.execSQL("DROP TABLE IF EXISTS `residents`");
        db.execSQL("DROP TABLE IF EXISTS `payments`");
        db.execSQL("DROP TABLE IF EXISTS `apartments`");
        db.execSQL("DROP TABLE IF EXISTS `cleaner_payments`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stored first, so the tracker setup and the callbacks below work on the database that has
        // just opened.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes full-text sync triggers before a migration runs; the schema has no FTS tables,
        // so normally there is nothing to drop.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each table is rebuilt as an expected TableInfo and compared with what TableInfo.read
        // finds in the file; the first mismatch returns a failure with both descriptions, so later
        // tables are not checked. Each column entry gives the name, SQL type, not-null flag,
        // position in the primary key (1 for id, 0 otherwise) and no default.
        final HashMap<String, TableInfo.Column> _columnsResidents = new HashMap<String, TableInfo.Column>(7);
        _columnsResidents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResidents.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResidents.put("apartment_id", new TableInfo.Column("apartment_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResidents.put("start_date", new TableInfo.Column("start_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResidents.put("end_date", new TableInfo.Column("end_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResidents.put("agreed_total", new TableInfo.Column("agreed_total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResidents.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysResidents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesResidents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoResidents = new TableInfo("residents", _columnsResidents, _foreignKeysResidents, _indicesResidents);
        final TableInfo _existingResidents = TableInfo.read(db, "residents");
        if (!_infoResidents.equals(_existingResidents)) {
          return new RoomOpenHelper.ValidationResult(false, "residents(nl.dorsario.fundmanager.data.Resident).\n"
                  + " Expected:\n" + _infoResidents + "\n"
                  + " Found:\n" + _existingResidents);
        }
        final HashMap<String, TableInfo.Column> _columnsPayments = new HashMap<String, TableInfo.Column>(5);
        _columnsPayments.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("resident_id", new TableInfo.Column("resident_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("pay_date", new TableInfo.Column("pay_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPayments.put("note", new TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPayments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPayments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPayments = new TableInfo("payments", _columnsPayments, _foreignKeysPayments, _indicesPayments);
        final TableInfo _existingPayments = TableInfo.read(db, "payments");
        if (!_infoPayments.equals(_existingPayments)) {
          return new RoomOpenHelper.ValidationResult(false, "payments(nl.dorsario.fundmanager.data.Payment).\n"
                  + " Expected:\n" + _infoPayments + "\n"
                  + " Found:\n" + _existingPayments);
        }
        final HashMap<String, TableInfo.Column> _columnsApartments = new HashMap<String, TableInfo.Column>(3);
        _columnsApartments.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApartments.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApartments.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApartments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApartments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApartments = new TableInfo("apartments", _columnsApartments, _foreignKeysApartments, _indicesApartments);
        final TableInfo _existingApartments = TableInfo.read(db, "apartments");
        if (!_infoApartments.equals(_existingApartments)) {
          return new RoomOpenHelper.ValidationResult(false, "apartments(nl.dorsario.fundmanager.data.Apartment).\n"
                  + " Expected:\n" + _infoApartments + "\n"
                  + " Found:\n" + _existingApartments);
        }
        final HashMap<String, TableInfo.Column> _columnsCleanerPayments = new HashMap<String, TableInfo.Column>(4);
        _columnsCleanerPayments.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCleanerPayments.put("payDate", new TableInfo.Column("payDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCleanerPayments.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCleanerPayments.put("note", new TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCleanerPayments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCleanerPayments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCleanerPayments = new TableInfo("cleaner_payments", _columnsCleanerPayments, _foreignKeysCleanerPayments, _indicesCleanerPayments);
        final TableInfo _existingCleanerPayments = TableInfo.read(db, "cleaner_payments");
        if (!_infoCleanerPayments.equals(_existingCleanerPayments)) {
          return new RoomOpenHelper.ValidationResult(false, "cleaner_payments(nl.dorsario.fundmanager.data.CleanerPayment).\n"
                  + " Expected:\n" + _infoCleanerPayments + "\n"
                  + " Found:\n" + _existingCleanerPayments);
        }
        // Reached only when all four tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7365f90df23aebaeb51c0b908ada0ecd", "7365f90df23aebaeb51c0b908ada0ecd");
    // The callback is wrapped in a configuration named after config.name, and the factory from the
    // Room configuration builds the actual helper from it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views; a write to any
    // of the four listed tables triggers Flow queries to run again.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "residents", "payments", "apartments", "cleaner_payments");
  }

  @Override
  public void clearAllTables() {
    // Throws when it is called on the main thread, because the deletes, the checkpoint and VACUUM
    // are blocking file work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The schema declares no foreign keys, so the order of these deletes carries no constraint.
      _db.execSQL("DELETE FROM `residents`");
      _db.execSQL("DELETE FROM `payments`");
      _db.execSQL("DELETE FROM `apartments`");
      _db.execSQL("DELETE FROM `cleaner_payments`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs even when a delete has failed. The checkpoint writes the write-ahead log back
      // into the file. VACUUM, which SQLite refuses inside a transaction, reclaims the freed pages
      // only when no outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converters its implementation needs; ApartmentDao_Impl and
    // CleanerDao_Impl report empty lists.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ResidentDao.class, ResidentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PaymentDao.class, PaymentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReportsDao.class, ReportsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ApartmentDao.class, ApartmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CleanerDao.class, CleanerDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto migrations are declared, so fresh empty collections are
    // returned.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public ResidentDao residentDao() {
    // Double-checked lazy creation: the read without the lock serves the common case, and the
    // second null check inside the lock keeps two threads from building two instances. The other
    // four getters follow the same pattern.
    if (_residentDao != null) {
      return _residentDao;
    } else {
      synchronized (this) {
        if (_residentDao == null) {
          _residentDao = new ResidentDao_Impl(this);
        }
        return _residentDao;
      }
    }
  }

  @Override
  public PaymentDao paymentDao() {
    if (_paymentDao != null) {
      return _paymentDao;
    } else {
      synchronized (this) {
        if (_paymentDao == null) {
          _paymentDao = new PaymentDao_Impl(this);
        }
        return _paymentDao;
      }
    }
  }

  @Override
  public ReportsDao reportsDao() {
    if (_reportsDao != null) {
      return _reportsDao;
    } else {
      synchronized (this) {
        if (_reportsDao == null) {
          _reportsDao = new ReportsDao_Impl(this);
        }
        return _reportsDao;
      }
    }
  }

  @Override
  public ApartmentDao apartmentDao() {
    if (_apartmentDao != null) {
      return _apartmentDao;
    } else {
      synchronized (this) {
        if (_apartmentDao == null) {
          _apartmentDao = new ApartmentDao_Impl(this);
        }
        return _apartmentDao;
      }
    }
  }

  @Override
  public CleanerDao cleanerDao() {
    if (_cleanerDao != null) {
      return _cleanerDao;
    } else {
      synchronized (this) {
        if (_cleanerDao == null) {
          _cleanerDao = new CleanerDao_Impl(this);
        }
        return _cleanerDao;
      }
    }
  }
}
