/*
 * Wires a Room database with two tables, Notifications and DeepLinkClicks, onto the AppDatabase
 * base class. The open delegate built in createOpenDelegate creates, drops and validates those
 * tables, and starts the invalidation tracker each time a connection opens. The table names appear
 * again in the invalidation tracker and in clearAllTables, so adding a table means updating every
 * one of these places together. The two repository accessors each lazily build one implementation
 * bound to this database, and both lock on the database instance while doing so.
 */
package ir.welrenex.code;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import ir.welrenex.code.persistence.DeepLinkClickRepository;
import ir.welrenex.code.persistence.DeepLinkClickRepository_Impl;
import ir.welrenex.code.persistence.NotificationRepository;
import ir.welrenex.code.persistence.NotificationRepository_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written once under the lock in notifications() and read outside it. Being volatile makes the
  // fully built repository visible to threads that take the unlocked fast path.
  private volatile NotificationRepository _notificationRepository;

  private volatile DeepLinkClickRepository _deepLinkClickRepository;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Room receives schema version 2 and the identity hash. The first hash must equal the value
    // createAllTables writes into room_master_table, because Room compares the stored hash with
    // this one on open to catch a schema change made without a version bump.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "390a396d33a8dc92ccbc7bce8536f5ec", "eafd3966ba7450b30f2740932ff5593a") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // IF NOT EXISTS keeps table creation idempotent. Topic and AnalyticsLabel are the only
        // nullable columns, and onValidateSchema expects exactly this shape.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Notifications` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `NotificationId` INTEGER NOT NULL, `NotificationSummaryId` INTEGER NOT NULL, `HeaderId` INTEGER NOT NULL, `Topic` TEXT, `AnalyticsLabel` TEXT, `IsSynced` INTEGER NOT NULL, `ReceivedAt` INTEGER NOT NULL, `ClickedAt` INTEGER NOT NULL, `SyncedAt` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `DeepLinkClicks` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ClientId` TEXT, `Link` TEXT, `ClickedAt` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Because the row id is fixed, INSERT OR REPLACE overwrites the previous hash row instead
        // of adding another, so the table keeps a single row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '390a396d33a8dc92ccbc7bce8536f5ec')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two entity tables are dropped. room_master_table stays, and createAllTables
        // later rewrites its hash row.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Notifications`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `DeepLinkClicks`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open so the tracker can set up its bookkeeping on this connection before
        // any change notifications are needed.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes FTS sync triggers before a migration runs. No FTS table is declared here, so
        // this is only Room's standard pre-migration step.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The expected schema is rebuilt from entity metadata and compared with the live table
        // that TableInfo.read loads. Each Column takes a name, a type, a not-null flag, a
        // primary-key position and a default value. For example, Id has position 1 because it is
        // the sole key column, and every other column has 0.
        final Map<String, TableInfo.Column> _columnsNotifications = new HashMap<String, TableInfo.Column>(10);
        _columnsNotifications.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("NotificationId", new TableInfo.Column("NotificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("NotificationSummaryId", new TableInfo.Column("NotificationSummaryId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("HeaderId", new TableInfo.Column("HeaderId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("Topic", new TableInfo.Column("Topic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("AnalyticsLabel", new TableInfo.Column("AnalyticsLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("IsSynced", new TableInfo.Column("IsSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("ReceivedAt", new TableInfo.Column("ReceivedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("ClickedAt", new TableInfo.Column("ClickedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("SyncedAt", new TableInfo.Column("SyncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysNotifications = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNotifications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotifications = new TableInfo("Notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications);
        final TableInfo _existingNotifications = TableInfo.read(connection, "Notifications");
        // The first mismatch returns at once with the expected and found descriptions. So when
        // Notifications differs, DeepLinkClicks is never checked.
        if (!_infoNotifications.equals(_existingNotifications)) {
          return new RoomOpenDelegate.ValidationResult(false, "Notifications(ir.welrenex.code.persistence.NotificationModel).\n"
                  + " Expected:\n" + _infoNotifications + "\n"
                  + " Found:\n" + _existingNotifications);
        }
        final Map<String, TableInfo.Column> _columnsDeepLinkClicks = new HashMap<String, TableInfo.Column>(4);
        _columnsDeepLinkClicks.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeepLinkClicks.put("ClientId", new TableInfo.Column("ClientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeepLinkClicks.put("Link", new TableInfo.Column("Link", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeepLinkClicks.put("ClickedAt", new TableInfo.Column("ClickedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDeepLinkClicks = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesDeepLinkClicks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeepLinkClicks = new TableInfo("DeepLinkClicks", _columnsDeepLinkClicks, _foreignKeysDeepLinkClicks, _indicesDeepLinkClicks);
        final TableInfo _existingDeepLinkClicks = TableInfo.read(connection, "DeepLinkClicks");
        if (!_infoDeepLinkClicks.equals(_existingDeepLinkClicks)) {
          return new RoomOpenDelegate.ValidationResult(false, "DeepLinkClicks(ir.welrenex.code.persistence.DeepLinkClickModel).\n"
                  + " Expected:\n" + _infoDeepLinkClicks + "\n"
                  + " Found:\n" + _existingDeepLinkClicks);
        }
        // Reached only when both tables match their expected shape exactly.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views. Only the two named
    // tables are observed.
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "Notifications", "DeepLinkClicks");
  }

  @Override
  public void clearAllTables() {
    // The false flag lines up with neither table declaring foreign keys, since both foreign-key
    // sets in validation are empty.
    super.performClear(false, "Notifications", "DeepLinkClicks");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each repository reports the type converters it needs, so Room can check that they were
    // supplied when the database was built.
    _typeConvertersMap.put(NotificationRepository.class, NotificationRepository_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeepLinkClickRepository.class, DeepLinkClickRepository_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because the database declares no auto-migration specs.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are generated, so none run from this list when the version changes.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public NotificationRepository notifications() {
    // Double-checked locking. The unlocked read serves the common case, and the recheck under the
    // lock stops two threads that both saw null from each constructing a repository. The second
    // thread finds the first one's instance and returns it.
    if (_notificationRepository != null) {
      return _notificationRepository;
    } else {
      synchronized(this) {
        if(_notificationRepository == null) {
          _notificationRepository = new NotificationRepository_Impl(this);
        }
        return _notificationRepository;
      }
    }
  }

  @Override
  public DeepLinkClickRepository deepLinkClicks() {
    // Follows the same pattern as notifications(). Both accessors synchronize on this, so building
    // one repository briefly blocks the first build of the other.
    if (_deepLinkClickRepository != null) {
      return _deepLinkClickRepository;
    } else {
      synchronized(this) {
        if(_deepLinkClickRepository == null) {
          _deepLinkClickRepository = new DeepLinkClickRepository_Impl(this);
        }
        return _deepLinkClickRepository;
      }
    }
  }
}
