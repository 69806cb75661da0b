/*
 * Supplies the Room database behind PopRoomDatabase: the open helper for its single UserDetails
 * table, the invalidation tracker and the DAO. createOpenHelper wraps a RoomOpenHelper delegate,
 * which creates the tables with their identity row, passes create and open events to any
 * registered callbacks, and checks the table's shape when a migration runs. The finished
 * configuration is handed to the SQLite open-helper factory from the database configuration.
 * clearAllTables empties the table, and userDetailsDao builds one UserDetailsDao2 that every
 * caller then shares.
 */
package ai.pop.talk.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Written in the form Room's annotation processor generates (no processor runs in this build).
 */
public class PopRoomDatabase_Impl extends PopRoomDatabase {
    /**
     * Volatile, so the unlocked first read in userDetailsDao sees only a DAO that another thread
     * has fully built.
     */
    private volatile UserDetailsDao _userDetailsDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // Schema version 1. The hash passed to RoomOpenHelper must equal the value that
        // createAllTables writes into room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // id is the primary key, so the DAO's INSERT OR REPLACE overwrites the row of a user
                // saved before.
                db.execSQL("CREATE TABLE IF NOT EXISTS `UserDetails` (`id` TEXT NOT NULL, `data` TEXT, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row, however
                // often this runs.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f20f258a0a3d4bcfa612e9a2c851ba07\")");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // Drops only UserDetails; room_master_table stays.
                db.execSQL("DROP TABLE IF EXISTS `UserDetails`");
            }

            @Override
            protected void onCreate(final SupportSQLiteDatabase db) {
                // Callbacks come from the database builder, and PopRoomDatabase.getInstance adds
                // none, so this loop may do nothing.
                if (PopRoomDatabase_Impl.this.mCallbacks != null) {
                    for (int _size = PopRoomDatabase_Impl.this.mCallbacks.size(), _i = 0; _i < _size; ++_i) {
                        PopRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // mDatabase is set before the invalidation tracker starts and before callbacks
                // run, so both work on the open database.
                PopRoomDatabase_Impl.this.mDatabase = db;
                PopRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (PopRoomDatabase_Impl.this.mCallbacks != null) {
                    for (int _size = PopRoomDatabase_Impl.this.mCallbacks.size(), _i = 0; _i < _size; ++_i) {
                        PopRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            protected void validateMigration(final SupportSQLiteDatabase db) {
                // In each Column, the boolean marks NOT NULL and the last number is the
                // primary-key position: 1 for id, 0 for data.
                final HashMap<String, TableInfo.Column> _columnsUserDetails = new HashMap<String, TableInfo.Column>(2);
                _columnsUserDetails.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsUserDetails.put("data", new TableInfo.Column("data", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysUserDetails = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUserDetails = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUserDetails = new TableInfo("UserDetails", _columnsUserDetails, _foreignKeysUserDetails, _indicesUserDetails);
                final TableInfo _existingUserDetails = TableInfo.read(db, "UserDetails");
                // The table on disk must match the expected one in columns, types, nullability,
                // primary key, foreign keys and indices. Otherwise opening fails with
                // IllegalStateException rather than running on a mismatched table.
                if (!_infoUserDetails.equals(_existingUserDetails)) {
                    throw new IllegalStateException("Migration didn't properly handle UserDetails(ai.pop.talk.database.UserDetailEntity).\n Expected:\n" + _infoUserDetails + "\n Found:\n" + _existingUserDetails);
                }
            }
        }, "f20f258a0a3d4bcfa612e9a2c851ba07");
        // The name here is the one given to the builder ("pop_room"), so the factory opens that
        // database file.
        final SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only UserDetails is watched, so observers are told when rows of that table change.
        return new InvalidationTracker(this, "UserDetails");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `UserDetails`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete commits, a FULL checkpoint copies the write-ahead log into the main
            // file. VACUUM then reclaims the freed space; it runs only outside a transaction
            // because SQLite refuses VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public UserDetailsDao userDetailsDao() {
        // Fast path with no lock. The second null check under the lock means two racing threads
        // still create only one UserDetailsDao2.
        if (this._userDetailsDao != null) {
            return this._userDetailsDao;
        } else {
            synchronized (this) {
                if (this._userDetailsDao == null) {
                    this._userDetailsDao = new UserDetailsDao2(this);
                }
                return this._userDetailsDao;
            }
        }
    }
}
