/*
 * Room data access for QueuedMessage rows. Two statement adapters bind entity fields: the
 * insertion adapter writes all five columns with INSERT OR REPLACE, and the deletion adapter binds
 * only the id. insert and delete each run in their own transaction, and getAll reads every row
 * through a cursor into new QueuedMessage objects.
 */
package ai.pop.talk.mqtt.sender;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class QueuedMessageDaoImpl implements QueuedMessageDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapterOfQueuedMessage;
    private final EntityDeletionOrUpdateAdapter deletionAdapterOfQueuedMessage;

    public QueuedMessageDaoImpl(final RoomDatabase database) {
        this.database = database;
        this.insertionAdapterOfQueuedMessage = new EntityInsertionAdapter<QueuedMessage>(database) {
            @Override
            public void bind(final SupportSQLiteStatement stmt, final QueuedMessage value) {
                // Parameters are bound in column order: id, timestamp, type, json, topic. Each
                // null string is bound as SQL NULL rather than passed to bindString.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                stmt.bindLong(2, value.getTimestamp());
                if (value.getTypeName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTypeName());
                }
                if (value.getJson() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getJson());
                }
                if (value.getTopic() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTopic());
                }
            }

            @Override
            public String createQuery() {
                // OR REPLACE overwrites a row that has the same id instead of failing the insert.
                return "INSERT OR REPLACE INTO `QueuedMessage`(`id`,`timestamp`,`type`,`json`,`topic`) VALUES (?,?,?,?,?)";
            }
        };
        this.deletionAdapterOfQueuedMessage = new EntityDeletionOrUpdateAdapter<QueuedMessage>(database) {
            @Override
            public void bind(final SupportSQLiteStatement stmt, final QueuedMessage value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
            }

            @Override
            public String createQuery() {
                // Only the id is matched, so any instance carrying the right id deletes the row,
                // whatever its other fields hold.
                return "DELETE FROM `QueuedMessage` WHERE `id` = ?";
            }
        };
    }

    @Override
    public void insert(final QueuedMessage message) {
        // setTransactionSuccessful is reached only if the insert does not throw. endTransaction in
        // finally then commits, or rolls back after a failure.
        this.database.beginTransaction();
        try {
            this.insertionAdapterOfQueuedMessage.insert(message);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void delete(final QueuedMessage message) {
        // Uses the same transaction pattern as insert. An id that is not in the table changes no
        // rows.
        this.database.beginTransaction();
        try {
            this.deletionAdapterOfQueuedMessage.handle(message);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<QueuedMessage> getAll() {
        // Acquires a pooled query object with zero bind arguments; the finally block releases it
        // after closing the cursor.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("select * from QueuedMessage", 0);
        final Cursor _cursor = this.database.query(_sql);
        try {
            // Column indexes are looked up once by name, so the loop does not depend on column
            // order. A missing column throws IllegalArgumentException.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
            final int _cursorIndexOfTopic = _cursor.getColumnIndexOrThrow("topic");
            // Sized to the row count; an empty table yields an empty list, not null.
            final List<QueuedMessage> _result = new ArrayList<QueuedMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Each row becomes a fresh instance filled through its setters, with inFlight left
                // at its default of false.
                final QueuedMessage _item = new QueuedMessage();
                _item.setId(_cursor.getString(_cursorIndexOfId));
                _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setJson(_cursor.getString(_cursorIndexOfJson));
                _item.setTopic(_cursor.getString(_cursorIndexOfTopic));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }
}
