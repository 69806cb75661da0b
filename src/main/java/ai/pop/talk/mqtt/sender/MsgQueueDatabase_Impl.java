/*
 * Concrete Room database for the message queue. It creates, drops and validates the QueuedMessage
 * table through a RoomOpenHelper delegate at schema version 1, and it watches that table for
 * invalidation. It also hands out one lazily created QueuedMessageDaoImpl, and open callbacks
 * forward onCreate and onOpen to any registered RoomDatabase callbacks.
 */
package ai.pop.talk.mqtt.sender;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class MsgQueueDatabase_Impl extends MsgQueueDatabase {
    private volatile QueuedMessageDao _queuedMessageDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // Columns mirror the QueuedMessage fields. Because id is the primary key, the
                // DAO's INSERT OR REPLACE overwrites a row that has the same id.
                db.execSQL("CREATE TABLE IF NOT EXISTS `QueuedMessage` (`id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT, `json` TEXT, `topic` TEXT, PRIMARY KEY(`id`))");
                // Room's master table stores the schema identity hash, which Room checks on later
                // opens to detect a changed schema.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d775ab63aa674229243cff0970c5961b\")");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // Only the QueuedMessage table is dropped; Room uses this when it recreates the
                // schema.
                db.execSQL("DROP TABLE IF EXISTS `QueuedMessage`");
            }

            @Override
            protected void onCreate(final SupportSQLiteDatabase db) {
                if (MsgQueueDatabase_Impl.this.mCallbacks != null) {
                    for (int _size = MsgQueueDatabase_Impl.this.mCallbacks.size(), _i = 0; _i < _size; ++_i) {
                        MsgQueueDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // The database handle is stored before the invalidation tracker is initialized and
                // before the registered callbacks run, so both see an open database.
                MsgQueueDatabase_Impl.this.mDatabase = db;
                MsgQueueDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (MsgQueueDatabase_Impl.this.mCallbacks != null) {
                    for (int _size = MsgQueueDatabase_Impl.this.mCallbacks.size(), _i = 0; _i < _size; ++_i) {
                        MsgQueueDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            protected void validateMigration(final SupportSQLiteDatabase db) {
                // Builds the expected QueuedMessage shape: id is TEXT, non-null and primary-key
                // position 1; timestamp is INTEGER and non-null; the other three columns are
                // nullable TEXT; there are no foreign keys or indices.
                final HashMap<String, TableInfo.Column> _columnsQueuedMessage = new HashMap<String, TableInfo.Column>(5);
                _columnsQueuedMessage.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsQueuedMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
                _columnsQueuedMessage.put("type", new TableInfo.Column("type", "TEXT", false, 0));
                _columnsQueuedMessage.put("json", new TableInfo.Column("json", "TEXT", false, 0));
                _columnsQueuedMessage.put("topic", new TableInfo.Column("topic", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysQueuedMessage = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesQueuedMessage = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoQueuedMessage = new TableInfo("QueuedMessage", _columnsQueuedMessage, _foreignKeysQueuedMessage, _indicesQueuedMessage);
                final TableInfo _existingQueuedMessage = TableInfo.read(db, "QueuedMessage");
                // Any difference between the expected table and the one on disk fails the open
                // with an IllegalStateException that prints both shapes.
                if (!_infoQueuedMessage.equals(_existingQueuedMessage)) {
                    throw new IllegalStateException("Migration didn't properly handle QueuedMessage(ai.pop.talk.mqtt.sender.QueuedMessage).\n Expected:\n" + _infoQueuedMessage + "\n Found:\n" + _existingQueuedMessage);
                }
            }
        }, "d775ab63aa674229243cff0970c5961b", "e250401553d5fcf8e0e3ce6db924f680");
        // The open helper comes from Room's configured factory, using the database name and the
        // callback above.
        final SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(config);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the QueuedMessage table is observed for changes.
        return new InvalidationTracker(this, "QueuedMessage");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread, throwing there.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `QueuedMessage`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint is forced. VACUUM then reclaims
            // the freed space only when no outer transaction is still open, since VACUUM cannot
            // run inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public QueuedMessageDao queuedMessageDao() {
        // Double-checked lazy creation: the volatile field lets the fast path skip the lock, and
        // the synchronized block creates at most one DAO.
        if (this._queuedMessageDao != null) {
            return this._queuedMessageDao;
        } else {
            synchronized (this) {
                if (this._queuedMessageDao == null) {
                    this._queuedMessageDao = new QueuedMessageDaoImpl(this);
                }
                return this._queuedMessageDao;
            }
        }
    }
}
